/*
 * Turns the server's SourceInfo into a Source row whose issue_id column links it to an Issue, with
 * the Source row id equal to the SourceInfo id as getInternalId returns it. Two list values have a
 * column form and a transient decoded form: the parts are stored as Gson JSON and the image ids as
 * FastSerializer bytes. setParts and setImageList fill both forms at once, while getParts and
 * getImageList decode the column only when the list is not cached, which is the case after ORMLite
 * reads a row or after Java deserialization.
 */
package com.ralvavan.dp.kioskkit.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.utils.zave.ZavePart;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One downloadable form (content, preview...) of an issue: where it is, for which screens, and
 * how it is protected. The issue column is "issue_id", as the controller's raw SQL names it.
 */
@DatabaseTable(tableName = Source.DB_TABLE_NAME)
public class Source implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Source";

    public static final String ID_FIELD_NAME = "id";
    public static final String ISSUE_FIELD_NAME = "issue_id";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String FORMAT_TYPE_FIELD_NAME = "formatType";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String SCREEN_DENSITY_FIELD_NAME = "screenDensity";
    public static final String SCREEN_SIZE_FIELD_NAME = "screenSize";
    public static final String SCREEN_DIAGONAL_FIELD_NAME = "screenDiagonal";
    public static final String RESOLUTION_FIELD_NAME = "resolution";
    public static final String URL_FIELD_NAME = "url";
    public static final String DRM_FIELD_NAME = "drm";
    public static final String HASH_FIELD_NAME = "hash";
    public static final String PARTS_FIELD_NAME = "parts";
    public static final String IMAGE_LIST_FIELD_NAME = "imageList";
    public static final String VERSION_FIELD_NAME = "version";

    /**
     * One Gson shared by every Source for the parts JSON; being static, it is not part of the
     * serialized object.
     */
    private static final Gson sGson = new Gson();

    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    /**
     * As a plain foreign field, only the issue's id is stored in issue_id, so an Issue read back
     * with a Source carries just its id until it is refreshed.
     */
    @DatabaseField(columnName = ISSUE_FIELD_NAME, foreign = true, index = true)
    protected Issue _issue;

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceType _type;

    @DatabaseField(columnName = FORMAT_TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceFormatType _formatType;

    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceKind _kind;

    @DatabaseField(columnName = SCREEN_DENSITY_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceScreenDensity _screenDensity;

    @DatabaseField(columnName = SCREEN_SIZE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceScreenSize _screenSize;

    /**
     * A primitive float, so a source without a diagonal holds 0 rather than null.
     */
    @DatabaseField(columnName = SCREEN_DIAGONAL_FIELD_NAME, dataType = DataType.FLOAT)
    protected float _screenDiagonal;

    @DatabaseField(columnName = RESOLUTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _resolution;

    @DatabaseField(columnName = URL_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _url;

    @DatabaseField(columnName = DRM_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _drm;

    @DatabaseField(columnName = HASH_FIELD_NAME, dataType = DataType.STRING)
    protected String _hash;

    /**
     * The parts as JSON; decoded lazily into _partsList.
     */
    @DatabaseField(columnName = PARTS_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _partsJson;

    /**
     * Transient, so Java serialization drops it and getParts rebuilds it from _partsJson.
     */
    protected transient List<ZavePart> _partsList;

    @DatabaseField(columnName = IMAGE_LIST_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _imageListBin;

    /**
     * Transient like _partsList; getImageList rebuilds it from _imageListBin.
     */
    protected transient List<String> _imageList;

    @DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _version;

    /**
     * Needed by ORMLite and subclasses.
     */
    public Source() {
    }

    /**
     * Builds the source of an issue from the server's description of it.
     */
    public Source(Issue issue, SourceInfo sourceInfo) {
        _issue = issue;
        // A null issue only makes the issue id null, and since getInternalId ignores the issue id,
        // the row id is the SourceInfo id either way.
        _id = getInternalId(issue != null ? issue.getId() : null, sourceInfo.getId());
        _type = sourceInfo.getType();
        _formatType = sourceInfo.getFormatType();
        _kind = sourceInfo.getKind();
        _screenDensity = sourceInfo.getScreenDensity();
        _screenSize = sourceInfo.getScreenSize();
        _screenDiagonal = sourceInfo.getScreenDiagonal();
        _resolution = sourceInfo.getResolution();
        _url = sourceInfo.getUrl();
        _drm = sourceInfo.getDRM();
        _hash = sourceInfo.getHash();
        // The setters are used rather than plain assignment so the stored column and the cached
        // list are filled together.
        setParts(sourceInfo.getParts());
        setImageList(sourceInfo.getImageList());
        _version = sourceInfo.getVersion();
    }

    /**
     * The row id of a source. The server's source ids are unique over the catalogue (the
     * controller deletes stored sources by the bare SourceInfo id), so the id alone is the key;
     * the issue id is taken for the callers that look a source up by issue and source.
     */
    public static String getInternalId(String issueId, String sourceId) {
        // Returns the source id unchanged: getInternalId("i1", "s9") gives "s9", and a null source
        // id gives a null row id.
        return sourceId;
    }

    public String getId() {
        return _id;
    }

    public Issue getIssue() {
        return _issue;
    }

    public SourceInfo.SourceType getType() {
        return _type;
    }

    public SourceInfo.SourceFormatType getFormatType() {
        return _formatType;
    }

    public SourceInfo.SourceKind getKind() {
        return _kind;
    }

    public SourceInfo.SourceScreenDensity getScreenDensity() {
        return _screenDensity;
    }

    public SourceInfo.SourceScreenSize getScreenSize() {
        return _screenSize;
    }

    public float getScreenDiagonal() {
        return _screenDiagonal;
    }

    /**
     * "widthxheight" in pixels, or null.
     */
    public String getResolution() {
        return _resolution;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getDRM() {
        return _drm;
    }

    public void setDRM(String drm) {
        _drm = drm;
    }

    public String getHash() {
        return _hash;
    }

    public int getVersion() {
        return _version;
    }

    public void setParts(List<ZavePart> parts) {
        _partsList = parts;
        // Keeps column and list in step, and null clears both, so getParts returns null
        // afterwards; the caller's list is kept by reference while the JSON reflects it only as of
        // this call.
        _partsJson = parts != null ? sGson.toJson(parts) : null;
    }

    /**
     * The parts of a multi-part source, or null when there are none.
     */
    public List<ZavePart> getParts() {
        // Decodes only when no list is cached and JSON is present; after a JsonParseException the
        // trace is printed, null is returned, and the next call tries again because _partsList is
        // still null.
        if (_partsList == null && _partsJson != null) {
            try {
                // The anonymous TypeToken subclass carries the generic type ArrayList<ZavePart>,
                // so Gson builds ZavePart elements instead of generic maps.
                _partsList = sGson.fromJson(_partsJson, new TypeToken<ArrayList<ZavePart>>() { }.getType());
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return _partsList;
    }

    public void setImageList(List<String> imageList) {
        _imageList = imageList;
        // The copy in a new ArrayList is what gets serialized, so the bytes hold the list as of
        // this call; the cached _imageList is the caller's own list.
        _imageListBin = imageList != null ? FastSerializer.toByteArray(new ArrayList<String>(imageList)) : null;
    }

    /**
     * The image ids of the source, never null.
     */
    @SuppressWarnings("unchecked")
    public List<String> getImageList() {
        if (_imageList == null) {
            // When decoding yields null, the empty list below is cached and returned instead.
            _imageList = (List<String>) FastSerializer.fromByteArray(_imageListBin);
            if (_imageList == null) {
                // This empty list is cached, so later calls return the same object, and ids added
                // to it are not written to the column until setImageList is called.
                _imageList = new ArrayList<String>();
            }
        }
        return _imageList;
    }

    @Override
    public String toString() {
        return "[Source id=" + _id + ", type=" + _type + ", url=" + _url + "]";
    }
}
