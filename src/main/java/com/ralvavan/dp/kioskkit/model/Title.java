package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A title (magazine, comic series) of the kiosk; its issues point at it through their title
 * column. Its id is the bundle id that issues carry in titleBundleId.
 */
@DatabaseTable(tableName = Title.DB_TABLE_NAME)
public class Title implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Title";

    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String LANGUAGE_CODE_FIELD_NAME = "languageCode";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String PERIODICITY_FIELD_NAME = "periodicity";
    public static final String CREATION_DATE_FIELD_NAME = "creationDate";
    public static final String ENABLE_FIELD_NAME = "enable";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String HEADER_IMAGES_FIELD_NAME = "headerImages";
    public static final String ISSUES_FIELD_NAME = "issues";

    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _name;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _description;

    @DatabaseField(columnName = LANGUAGE_CODE_FIELD_NAME, dataType = DataType.STRING)
    protected String _languageCode;

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.STRING)
    protected String _type;

    @DatabaseField(columnName = PERIODICITY_FIELD_NAME, dataType = DataType.STRING)
    protected String _periodicity;

    @DatabaseField(columnName = CREATION_DATE_FIELD_NAME, dataType = DataType.DATE_LONG, index = true)
    protected Date _creationDate;

    @DatabaseField(columnName = ENABLE_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _enable;

    /**
     * Decoded form of the metadata column, built lazily by getMetaDatas().
     */
    protected transient HashMap<String, Object> _metadatas;

    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _metadata;

    @DatabaseField(columnName = HEADER_IMAGES_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _headerImagesBin;

    /**
     * The issues whose title column holds this title, loaded on access.
     */
    @ForeignCollectionField(columnName = ISSUES_FIELD_NAME, eager = false)
    protected ForeignCollection<Issue> _issues;

    public Title() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getLanguageCode() {
        return _languageCode;
    }

    public Date getCreationDate() {
        return _creationDate;
    }

    /**
     * Stores the metadata map; a null map clears the column.
     */
    public void setMetadatas(Map<String, Object> metadatas) {
        _metadatas = metadatas != null ? new HashMap<String, Object>(metadatas) : null;
        _metadata = _metadatas != null ? FastSerializer.toByteArray(_metadatas) : null;
    }

    /**
     * The metadata map, never null; an absent or undecodable column gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMetaDatas() {
        if (_metadatas == null) {
            _metadatas = (HashMap<String, Object>) FastSerializer.fromByteArray(_metadata);
            if (_metadatas == null) {
                _metadatas = new HashMap<String, Object>();
            }
        }
        return _metadatas;
    }

    public void setHeaderImages(List<String> headerImages) {
        _headerImagesBin = headerImages != null ? FastSerializer.toByteArray(new ArrayList<String>(headerImages)) : null;
    }

    /**
     * The stored issues of this title, as a new list; empty for a title that was not read from the
     * database.
     */
    public List<Issue> getIssues() {
        List<Issue> issues = new ArrayList<Issue>();
        if (_issues != null) {
            issues.addAll(_issues);
        }
        return issues;
    }

    /**
     * Builds an unpersisted title from the connection model. Its products and issues are not
     * copied; the controller links and saves those itself.
     */
    public static Title getTitleFromTitleInfo(TitleInfo titleInfo) {
        Title title = new Title();
        title._id = titleInfo.getId();
        title._name = titleInfo.getName();
        title._description = titleInfo.getDescription();
        title._languageCode = titleInfo.getLanguageCode();
        title._type = titleInfo.getType();
        title._periodicity = titleInfo.getPeriodicity();
        title._creationDate = titleInfo.getCreationDate();
        title._enable = titleInfo.isEnable();
        title.setMetadatas(titleInfo.getMetadata());
        title.setHeaderImages(titleInfo.getHeaderImages());
        return title;
    }

    @Override
    public String toString() {
        return "[Title id=" + _id + ", name=" + _name + "]";
    }

    /**
     * Titles are equal when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Title)) {
            return false;
        }
        return _id != null && _id.equals(((Title) o)._id);
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
