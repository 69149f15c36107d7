package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The url and DRM a given user received for a source, so they can be put back on the shared
 * source row when the server cannot be reached.
 */
@DatabaseTable(tableName = UserSource.DB_TABLE_NAME)
public class UserSource {

    public static final String DB_TABLE_NAME = "UserSource";

    public static final String ID_FIELD_NAME = "id";
    public static final String USER_FIELD_NAME = "user";
    public static final String SOURCE_FIELD_NAME = "sourceId";
    public static final String URL_FIELD_NAME = "url";
    public static final String DRM_FIELD_NAME = "drm";

    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = USER_FIELD_NAME, dataType = DataType.STRING, index = true)
    protected String _cryptedMail;

    @DatabaseField(columnName = SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _sourceId;

    @DatabaseField(columnName = URL_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _url;

    @DatabaseField(columnName = DRM_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _drm;

    /**
     * Needed by ORMLite.
     */
    UserSource() {
    }

    /**
     * Records the url and DRM of the source as received for this user.
     */
    public UserSource(String cryptedMail, Source source) {
        String issueId = source.getIssue() != null ? source.getIssue().getId() : null;
        _id = getInternalId(cryptedMail, issueId, source.getId());
        _cryptedMail = cryptedMail;
        _sourceId = source.getId();
        _url = source.getUrl();
        _drm = source.getDRM();
    }

    /**
     * The row id for one user and one source of an issue.
     */
    public static String getInternalId(String cryptedMail, String issueId, String sourceId) {
        return cryptedMail + "_" + Source.getInternalId(issueId, sourceId);
    }

    public String getDrm() {
        return _drm;
    }

    public String getUrl() {
        return _url;
    }
}
