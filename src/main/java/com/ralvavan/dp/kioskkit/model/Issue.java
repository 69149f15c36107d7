/*
 * Models a kiosk issue as an ORMLite table row that can also be Java-serialized. Scalar properties
 * map to columns named by the string constants, while the four id lists and the metadata map are
 * each held twice: as an in-memory object and as a byte-array column. The list and map setters
 * encode through FastSerializer, and the getters decode lazily on first read and cache the result.
 * Price has no column of its own and is read and written through the linked Sku.
 * getIssueFromIssueInfo builds a fresh Issue from an IssueInfo, and equality rests on the id
 * alone.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = Issue.DB_TABLE_NAME)
/**
 * An issue is a smgazine's issue from a kiosk.
 */
public class Issue implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Issue";

    /**
     * These constants are the column names used by the annotations below. Some differ from the
     * Java field names (NUMBER_FIELD_NAME is "numberState"), so database queries must use the
     * constants rather than the field names.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String SOURCES_FIELD_NAME = "sources";
    public static final String AVAILABLE_FIELD_NAME = "available";
    public static final String TEST_FIELD_NAME = "test";
    public static final String ACQUIRED_FIELD_NAME = "acquired";
    public static final String INLIBRARY_FIELD_NAME = "inLibrary";
    public static final String ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME = "acquirableViaSubscription";
    public static final String RESTRICTED_ACCESS_FIELD_NAME = "restrictedAccess";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String TITLE_BUNDLE_ID_FIELD_NAME = "titleBundleId";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String PUBLICATIONDATE_FIELD_NAME = "publicationDate";
    public static final String END_PUBLICATIONDATE_FIELD_NAME = "endPublicationDate";
    public static final String VERSION_FIELD_NAME = "version";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String MANIFEST_FIELD_NAME = "manifest";
    public static final String NAME_FIELD_NAME = "name";
    public static final String READ_FIELD_NAME = "read";
    public static final String READDATE_FIELD_NAME = "readDate";
    public static final String DOWNLOADDATE_FIELD_NAME = "downloadDate";
    public static final String NUMBER_FIELD_NAME = "numberState";
    public static final String COVER_ID_FIELD_NAME = "coverId";
    public static final String COVER_IDS_FIELD_NAME = "coverIds";
    public static final String SUMMARY_ID_FIELD_NAME = "summaryId";
    public static final String SUMMARY_IDS_FIELD_NAME = "summaryIds";
    public static final String THUMBNAIL_ID_FIELD_NAME = "thumbnailId";
    public static final String THUMBNAIL_IDS_FIELD_NAME = "thumbnailIds";
    public static final String PREVIEW_ID_FIELD_NAME = "previewId";
    public static final String PREVIEW_IDS_FIELD_NAME = "previewIds";
    public static final String BUYING_FIELD_NAME = "buuyingState";

    /**
     * Primary key of the row; equals and hashCode also depend on it, so two objects with the same
     * id stand for the same issue.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _description;

    /**
     * DATE_LONG stores the date as a millisecond long, and the index speeds queries that filter or
     * sort on publication date.
     */
    @DatabaseField(columnName = PUBLICATIONDATE_FIELD_NAME, dataType = DataType.DATE_LONG, index = true)
    protected Date _publicationDate;

    @DatabaseField(columnName = END_PUBLICATIONDATE_FIELD_NAME, dataType = DataType.DATE_LONG, index = true)
    protected Date _endPublicationDate;

    @DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.STRING)
    protected String _version;

    /**
     * Foreign key to a Sku row. foreignAutoRefresh makes ORMLite load the Sku's fields when the
     * issue is read, so getPrice works on a loaded issue without a separate query.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected Sku _sku;

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.STRING)
    protected String _type;

    @DatabaseField(columnName = MANIFEST_FIELD_NAME, dataType = DataType.STRING)
    protected String _manifest;

    @DatabaseField(columnName = NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _name;

    @DatabaseField(columnName = COVER_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _coverId;

    protected List<String> _coverIdsList;

    @DatabaseField(columnName = COVER_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _coverIdsBin;

    @DatabaseField(columnName = SUMMARY_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _summaryId;

    protected List<String> _summaryIdsList;

    @DatabaseField(columnName = SUMMARY_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _summaryIdsBin;

    @DatabaseField(columnName = THUMBNAIL_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _thumbnailId;

    protected List<String> _thumbnailIdsList;

    @DatabaseField(columnName = THUMBNAIL_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _thumbnailIdsBin;

    @DatabaseField(columnName = PREVIEW_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _previewId;

    protected List<String> _previewIdsList;

    @DatabaseField(columnName = PREVIEW_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _previewIdsBin;

    /**
     * eager = true makes ORMLite load the Source rows together with the issue instead of on first
     * iteration.
     */
    @ForeignCollectionField(columnName = SOURCES_FIELD_NAME, eager = true)
    protected ForeignCollection<Source> _sources;

    /**
     * Plain collection used when no foreign collection is present, for example for an issue built
     * in memory; it is filled by setSourcesList or overwritten by getSources.
     */
    private Collection<Source> _sourcesList;

    /**
     * Decoded cache of the metadata map; _metadata below is the form actually stored.
     */
    protected HashMap<String, Object> _metadatas;

    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _metadata;

    /**
     * Holds the IssueAvailability code rather than the enum, and stays 0 until a setter runs.
     */
    @DatabaseField(columnName = AVAILABLE_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _availability;

    @DatabaseField(columnName = TEST_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _test;

    @DatabaseField(columnName = ACQUIRED_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _acquired;

    @DatabaseField(columnName = INLIBRARY_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _inLibrary;

    @DatabaseField(columnName = ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _acquirableViaSubscription;

    @DatabaseField(columnName = RESTRICTED_ACCESS_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _restrictedAccess;

    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.STRING)
    protected String _kind;

    @DatabaseField(columnName = TITLE_BUNDLE_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _titleBundleId;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, index = true)
    protected Title _title;

    @DatabaseField(columnName = NUMBER_FIELD_NAME, dataType = DataType.STRING)
    protected String _number;

    @DatabaseField(columnName = BUYING_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _isBuying = false;

    @DatabaseField(columnName = READ_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _read;

    @DatabaseField(columnName = READDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
    protected Date _readDate;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public void setPublicationDate(Date publicationDate) {
        this._publicationDate = publicationDate;
    }

    @Nullable
    public Date getEndPublicationDate() {
        return _endPublicationDate;
    }

    public void setEndPublicationDate(@Nullable Date endPublicationDate) {
        this._endPublicationDate = endPublicationDate;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        this._version = version;
    }

    public String getType() {
        return _type;
    }

    public Sku getSku() {
        return _sku;
    }

    public void setSku(Sku sku) {
        this._sku = sku;
    }

    /**
     * Price lives on the linked Sku, so an issue without a Sku reports null.
     */
    public String getPrice() {
        return getSku() != null ? getSku().getPrice() : null ;
    }

    /**
     * Without a Sku this does nothing, so a price set before setSku is lost.
     */
    public void setPrice(String price) {
        if (getSku() != null) {
            getSku().setPrice(price);
        }
    }

    public byte[] getMetaData() {
        return _metadata;
    }

    public void setType(String type) {
        this._type = type;
    }

    public boolean isTest() {
        return _test;
    }

    public void setTest(boolean test) {
        this._test = test;
    }

    public boolean isAcquired() {
        return _acquired;
    }

    public void setAcquired(boolean acquired) {
        this._acquired = acquired;
    }

    public boolean isInLibrary() {
        return _inLibrary;
    }

    public void setInLibrary(boolean inLibrary) {
        this._inLibrary = inLibrary;
    }

    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    public void setAcquirableViaSubscription(boolean acquirableViaSubscription) {
        this._acquirableViaSubscription = acquirableViaSubscription;
    }

    public boolean isRestrictedAccess() {
        return _restrictedAccess;
    }

    public void setRestrictedAccess(boolean restrictedAccess) {
        this._restrictedAccess = restrictedAccess;
    }

    /**
     * Stores the enum's integer code, the same value the int overload takes directly.
     */
    public void setAvailability(ConnectionGlobals.IssueAvailability availability) {
        _availability = availability.getIssueAvailability();
    }

    public void setAvailability(int availability) {
        this._availability = availability;
    }

    /**
     * Converts the stored code back through IssueAvailability's lookup on each call.
     */
    public ConnectionGlobals.IssueAvailability getAvailability() {
        return ConnectionGlobals.IssueAvailability.getIssueAvailability(_availability);
    }

    /**
     * Compares raw codes, so this check does not go through the enum lookup.
     */
    public boolean isAvailable() {
        return _availability == ConnectionGlobals.IssueAvailability.ReadyForSale.getIssueAvailability();
    }

    public boolean isSoldOut() {
        return _availability == ConnectionGlobals.IssueAvailability.SoldOut.getIssueAvailability();
    }

    public boolean isRemoveFromSale() {
        return _availability == ConnectionGlobals.IssueAvailability.RemoveFromSale.getIssueAvailability();
    }

    public String getManifest() {
        return _manifest;
    }

    public void setManifest(String manifest) {
        this._manifest = manifest;
    }

    public boolean isRead() {
        return _read;
    }

    public void setRead(boolean read) {
        this._read = read;
    }

    public Date getReadDate() {
        return _readDate;
    }

    public void setReadDate(Date readDate) {
        this._readDate = readDate;
    }

    /**
     * Exposes the fixed serialVersionUID of 1 used for Java serialization of this class.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public Title getTitle() {
        return _title;
    }

    public void setTitle(Title title) {
        this._title = title;
    }

    public String getTitleBundleId() {
        return _titleBundleId;
    }

    public void setTitleBundleId(String titleBundleId) {
        this._titleBundleId = titleBundleId;
    }

    public String getNumber() {
        return _number;
    }

    public void setNumber(String number) {
        this._number = number;
    }

    /**
     * TextUtils.isEmpty is true for null or "", so an issue with no Sku, or a Sku whose price is
     * null or empty, counts as free; a price of "0.99" makes it paid.
     */
    public boolean isFree() {
        return TextUtils.isEmpty(getPrice());
    }

    /**
     * Method used to set metadata using the internal serial method
     */
    public void setMetadatas(HashMap<String, Object> metadatas) {
        // The map is cached first, and only a non-empty map is encoded into the column. A null or
        // empty map leaves the earlier bytes in place, and with null the next getMetaDatas decodes
        // those bytes again.
        this._metadatas = metadatas;
        if (metadatas != null && metadatas.isEmpty() == false) {
            this._metadata = FastSerializer.toByteArray(metadatas);
        }
    }

    /**
     * Replaces only the stored bytes and leaves _metadatas as it was, so if getMetaDatas already
     * ran it keeps returning the earlier map.
     */
    public void setMetadatas(byte[] metadatas) {
        this._metadata = metadatas;
    }

    public void setBuying(boolean isBuying) {
        this._isBuying = isBuying;
    }

    public boolean isBuying() {
        return _isBuying;
    }

    public String getCoverId() {
        return _coverId;
    }

    public void setCoverId(String coverId) {
        _coverId = coverId;
    }

    /**
     * Method used to set coverIds using the internal serial method
     */
    public void setCoverIds(List<String> coverIds) {
        // Same pattern as setMetadatas: the list is cached, and it is encoded into _coverIdsBin
        // only when non-empty.
        _coverIdsList = coverIds;
        if (coverIds != null && !coverIds.isEmpty()) {
            _coverIdsBin = FastSerializer.toByteArray(coverIds);
        }
    }

    /**
     * Byte-only setter; the cached _coverIdsList is left untouched.
     */
    public void setCoverIds(byte[] coverIdsBin) {
        _coverIdsBin = coverIdsBin;
    }

    public String getSummaryId() {
        return _summaryId;
    }

    public void setSummaryId(String summaryId) {
        _summaryId = summaryId;
    }

    /**
     * Method used to set summaryIds using the internal serial method
     */
    public void setSummaryIds(List<String> summaryIds) {
        // Caches the list and encodes it into _summaryIdsBin only when it is non-empty.
        _summaryIdsList = summaryIds;
        if (summaryIds != null && !summaryIds.isEmpty()) {
            _summaryIdsBin = FastSerializer.toByteArray(summaryIds);
        }
    }

    public void setSummaryIds(byte[] summaryIdsBin) {
        _summaryIdsBin = summaryIdsBin;
    }

    public String getThumbnailId() {
        return _thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        _thumbnailId = thumbnailId;
    }

    /**
     * Method used to set thumbnailIds using the internal serial method
     */
    public void setThumbnailIds(List<String> thumbnailIds) {
        // Caches the list and encodes it into _thumbnailIdsBin only when it is non-empty.
        _thumbnailIdsList = thumbnailIds;
        if (thumbnailIds != null && !thumbnailIds.isEmpty()) {
            _thumbnailIdsBin = FastSerializer.toByteArray(thumbnailIds);
        }
    }

    public void setThumbnailIds(byte[] thumbnailIdsBin) {
        _thumbnailIdsBin = thumbnailIdsBin;
    }

    public String getPreviewId() {
        return _previewId;
    }

    public void setPreviewId(String previewId) {
        _previewId = previewId;
    }

    /**
     * Method used to set previewIds using the internal serial method
     */
    public void setPreviewIds(List<String> previewIds) {
        // Caches the list and encodes it into _previewIdsBin only when it is non-empty.
        _previewIdsList = previewIds;
        if (previewIds != null && !previewIds.isEmpty()) {
            _previewIdsBin = FastSerializer.toByteArray(previewIds);
        }
    }

    public void setPreviewIds(byte[] previewIdsBin) {
        _previewIdsBin = previewIdsBin;
    }

    /**
     * Method used to get metadata using the internal serial method
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getMetaDatas() {

        // Decodes only while no map is cached. A null decode result is replaced by an empty map,
        // so callers always get a non-null map they can add to. The returned map is the cached
        // instance, and edits to it do not reach _metadata until setMetadatas is called with it.
        if (_metadatas == null) {
            _metadatas = (HashMap<String, Object>) FastSerializer.fromByteArray(_metadata);
            if (_metadatas == null) {
                _metadatas = new HashMap<String, Object>();
            }
        }

        return this._metadatas;
    }

    /**
     * These return the stored bytes as they are, so callers can copy the encoded lists without
     * decoding them.
     */
    public byte[] getCoverIdsDatas() {
        return _coverIdsBin;
    }

    public byte[] getThumbnailIdsDatas() {
        return _thumbnailIdsBin;
    }

    public byte[] getSummaryIdsDatas() {
        return _summaryIdsBin;
    }

    public byte[] getPreviewIdsDatas() {
        return _previewIdsBin;
    }

    /**
     * Method used to get coverIds using the internal serial method
     */
    @SuppressWarnings("unchecked")
    public List<String> getCoverIds() {

        // Lazy decode like getMetaDatas, and the result is never null. The list returned is the
        // cache itself, so adding ids to it leaves _coverIdsBin unchanged until setCoverIds is
        // called.
        if (_coverIdsList == null) {
            _coverIdsList = (List<String>) FastSerializer.fromByteArray(_coverIdsBin);
            if (_coverIdsList == null) {
                _coverIdsList = new ArrayList<String>();
            }
        }

        return _coverIdsList;
    }

    /**
     * Method used to get thumbnailIds using the internal serial method
     */
    @SuppressWarnings("unchecked")
    public List<String> getThumbnailIds() {

        // Same lazy decode as getCoverIds; never null, and edits need setThumbnailIds to reach the
        // column.
        if (_thumbnailIdsList == null) {
            _thumbnailIdsList = (List<String>) FastSerializer.fromByteArray(_thumbnailIdsBin);
            if (_thumbnailIdsList == null) {
                _thumbnailIdsList = new ArrayList<String>();
            }
        }

        return _thumbnailIdsList;
    }

    /**
     * Method used to get summaryIds using the internal serial method
     */
    @SuppressWarnings("unchecked")
    public List<String> getSummaryIds() {

        // Same lazy decode as getCoverIds; never null, and edits need setSummaryIds to reach the
        // column.
        if (_summaryIdsList == null) {
            _summaryIdsList = (List<String>) FastSerializer.fromByteArray(_summaryIdsBin);
            if (_summaryIdsList == null) {
                _summaryIdsList = new ArrayList<String>();
            }
        }

        return _summaryIdsList;
    }

    /**
     * Method used to get previewIds using the internal serial method
     */
    @SuppressWarnings("unchecked")
    public List<String> getPreviewIds() {

        // Same lazy decode as getCoverIds; never null, and edits need setPreviewIds to reach the
        // column.
        if (_previewIdsList == null) {
            _previewIdsList = (List<String>) FastSerializer.fromByteArray(_previewIdsBin);
            if (_previewIdsList == null) {
                _previewIdsList = new ArrayList<String>();
            }
        }

        return _previewIdsList;
    }

    /**
     * Raw ORMLite collection; null until ORMLite fills it or setSources is called.
     */
    public ForeignCollection<Source> getForeignSources() {
        return _sources;
    }

    public void setSources(ForeignCollection<Source> sources) {
        this._sources = sources;
    }

    /**
     * The foreign collection wins: when it is set, it also overwrites _sourcesList, replacing
     * anything given to setSourcesList. Otherwise the plain list is returned, which may be null.
     */
    public Collection<Source> getSources() {
        if (getForeignSources() != null) {
            this._sourcesList = _sources;
        }
        return this._sourcesList;
    }

    public void setSourcesList(Collection<Source> sources) {
        this._sourcesList = sources;
    }

    /**
     * Returns the plain list without consulting the foreign collection, so it can differ from
     * getSources until getSources has run.
     */
    public Collection<Source> getSourcesList() {
        return this._sourcesList;
    }

    @Override
    public String toString() {
        // Price comes through getPrice, so it prints null for an issue without a Sku.
        return "[Issue id=" + _id + ", name=" + _name + ", " + " price=" + getPrice() + ", read=" + _read + ", readDate=" + _readDate + "]";
    }

    @Override
    public int hashCode() {
        // Adds the table-name hash to the id hash. Since equals also compares only ids, equal
        // issues get equal hashes.
        return DB_TABLE_NAME.hashCode() + _id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared. A stored copy and one freshly built from IssueInfo with the same
        // id are equal even if their flags or price differ.
        return o != null && _id.equals(((Issue) o).getId());
    }

    @SuppressWarnings("unchecked")
    public static Issue getIssueFromIssueInfo(IssueInfo issueInfo) {
        // Fields not copied below (title, sources, manifest, kind, read, readDate, buying) keep
        // their defaults of null or false.
        final Issue aquaIssue = new Issue();

        // The availability code and the ownership flags come straight from the remote info.
        aquaIssue.setAvailability(issueInfo.getAvailability());
        aquaIssue.setAcquired(issueInfo.isAcquired());
        aquaIssue.setInLibrary(issueInfo.isInLibrary());
        aquaIssue.setAcquirableViaSubscription(issueInfo.isAcquirableViaSubscription());
        aquaIssue.setRestrictedAccess(issueInfo.isRestrictedAccess());


        // A new Sku is built from the info's sku, so getPrice() reflects the remote price; an issue
        // without a sku gets none (a Sku row needs its product id).
        if (!TextUtils.isEmpty(issueInfo.getSku())) {
            aquaIssue.setSku(new Sku.Builder(issueInfo.getSku()).build());
        }

        aquaIssue.setDescription(issueInfo.getDescription());
        aquaIssue.setId(issueInfo.getId());
        aquaIssue.setName(issueInfo.getName());
        aquaIssue.setPublicationDate(issueInfo.getPublicationDate());
        aquaIssue.setEndPublicationDate(issueInfo.getEndPublicationDate());
        aquaIssue.setTest(issueInfo.isTest());
        aquaIssue.setTitleBundleId(issueInfo.getTitleBundleId());

        aquaIssue.setNumber(issueInfo.getNumber());

        aquaIssue.setType(issueInfo.getType());
        aquaIssue.setVersion(issueInfo.getVersion());

        // Routed through setMetadatas, so a non-empty map is also encoded into the metadata
        // column.
        aquaIssue.setMetadatas((HashMap<String, Object>) issueInfo.getMetadata());

        aquaIssue.setCoverId(issueInfo.getCoverId());
        // Each list setter both caches its list and encodes it into its byte column, so the issue
        // is ready to store without further calls.
        aquaIssue.setCoverIds(issueInfo.getCoverIds());
        aquaIssue.setPreviewId(issueInfo.getPreviewId());
        aquaIssue.setPreviewIds(issueInfo.getPreviewIds());
        aquaIssue.setThumbnailId(issueInfo.getThumbnailId());
        aquaIssue.setThumbnailIds(issueInfo.getThumbnailIds());
        aquaIssue.setSummaryId(issueInfo.getSummaryId());
        aquaIssue.setSummaryIds(issueInfo.getSummaryIds());

        // The issue is only built here, not written to the database.
        return aquaIssue;
    }
}
