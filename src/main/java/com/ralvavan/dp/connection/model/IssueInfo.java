/*
 * Builds an issue record from a loosely typed map, such as a parsed server response. The
 * constructor reads scalar fields with fallback defaults and turns second-based timestamps into
 * Dates. It then calls parseResources, which matches each resource kind's single id with its id
 * list. Last, it calls parseSources, which turns each source map into a SourceInfo. _applicationId
 * must be assigned before parseSources runs, because that method reads the field rather than
 * taking a parameter. Only the title bundle id, title id and availability can be changed after
 * construction.
 */
package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class store Issue information.
 */
public final class IssueInfo {
    private String _id;
    private String _name;
    private String _description;
    private String _version;
    private String _type;
    private String _sku;
    private String _titleBundleId;
    private String _titleId;
    private String _number;
    private boolean _test;
    private boolean _acquired;
    private boolean _inLibrary;
    private boolean _acquirableViaSubscription;
    private boolean _restrictedAccess;
    private ConnectionGlobals.IssueAvailability _availability;

    private Date _publicationDate;
    private Date _endPublicationDate;

    private List<String> _headlines;

    private TitleInfo _titleInfo;

    private Map<String, Object> _metadata;

    private String _coverId;
    private String _thumbnailId;
    private String _summaryId;
    private String _previewId;

    private List<String> _coverIds;
    private List<String> _thumbnailIds;
    private List<String> _summaryIds;
    private List<String> _previewIds;

    private List<SourceInfo> _sourceInfos;

    private String _applicationId;


    /**
     * info must not be null, because the metadata lookup calls info.get directly. A metadata value
     * that is present but is not a HashMap makes the cast throw ClassCastException.
     */
    public IssueInfo(Map<String, Object> info, String applicationId) {
        this._id = CollectionsUtils.optStringFromMap(info, "id", null);
        this._name = CollectionsUtils.optStringFromMap(info, "name", null);
        this._description = CollectionsUtils.optStringFromMap(info, "description", null);
        this._version = CollectionsUtils.optStringFromMap(info, "version", null);
        this._type = CollectionsUtils.optStringFromMap(info, "typeId", null);
        this._sku = CollectionsUtils.optStringFromMap(info, "sku", null);
        this._titleBundleId = CollectionsUtils.optStringFromMap(info, "titleBundleId", null);
        this._titleId = CollectionsUtils.optStringFromMap(info, "titleId", null);
        this._number = CollectionsUtils.optStringFromMap(info, "number", null);

        this._test = CollectionsUtils.optBooleanFromMap(info, "test", false);
        this._acquired = CollectionsUtils.optBooleanFromMap(info, "acquired", false);
        this._inLibrary = CollectionsUtils.optBooleanFromMap(info, "inAppLibrary", false);
        this._acquirableViaSubscription = CollectionsUtils.optBooleanFromMap(info, "acquirableViaSubsciption", false);
        this._restrictedAccess = CollectionsUtils.optBooleanFromMap(info, "restrictedAccess", false);

        // A missing availability key passes an empty string to the lookup instead of null.
        this._availability = ConnectionGlobals.IssueAvailability.getIssueAvailability(CollectionsUtils.optStringFromMap(info, "availability", ""));

        // Timestamps arrive in seconds and are multiplied by 1000 for Date, so 1500000000 becomes
        // 1500000000000 ms. A missing publicationDate yields -1, which gives a Date one second
        // before the epoch rather than null.
        long pDate = CollectionsUtils.optLongFromMap(info, "publicationDate", -1L);
        this._publicationDate = new Date(pDate * 1000L);
        // An end date that is missing, zero or negative leaves _endPublicationDate null, so
        // callers must check for null.
        long endPublicationDate = CollectionsUtils.optLongFromMap(info, "endDate", 0L);
        this._endPublicationDate = endPublicationDate > 0L ? new Date(endPublicationDate * 1000L) : null;

        this._headlines = CollectionsUtils.optStringListFromMap(info, "headlines", new ArrayList<String>());

        this._metadata = (HashMap<String, Object>) info.get("metadata");

        // These defaults make the getters return "" and empty lists when resources is missing or
        // empty, because parseResources then returns without touching them.
        this._coverId = "";
        this._thumbnailId = "";
        this._summaryId = "";
        this._previewId = "";
        this._coverIds = new ArrayList<>();
        this._thumbnailIds = new ArrayList<>();
        this._summaryIds = new ArrayList<>();
        this._previewIds = new ArrayList<>();
        parseResources(CollectionsUtils.optHashMapFromMap(info, "resources", null), applicationId);
        // This assignment has to come before parseSources, since every SourceInfo is built from
        // this field.
        this._applicationId = applicationId;
        parseSources(CollectionsUtils.optHashMapListFromMap(info, "sources", null));
    }

    /**
     * Reconciles each resource kind in two passes: an empty single id takes the first list entry,
     * and then an empty list takes the single id. For example, coverId "" with coverIds ["a","b"]
     * gives coverId "a". coverId "x" with an empty coverIds gives coverIds ["x"]. When both are
     * present they are kept as given, even if the single id is not in the list.
     */
    private void parseResources(Map<String, Object> resources, String applicationId) {
        if (resources != null && resources.size() > 0) {
            this._coverId = CollectionsUtils.optStringFromMap(resources, "coverId", "");
            this._thumbnailId = CollectionsUtils.optStringFromMap(resources, "thumbnailId", "");
            this._summaryId = CollectionsUtils.optStringFromMap(resources, "summaryId", "");
            this._previewId = CollectionsUtils.optStringFromMap(resources, "previewId", "");

            this._coverIds = CollectionsUtils.optStringListFromMap(resources, "coverIds", new ArrayList<String>());
            this._thumbnailIds = CollectionsUtils.optStringListFromMap(resources, "thumbnailIds", new ArrayList<String>());
            this._summaryIds = CollectionsUtils.optStringListFromMap(resources, "summaryIds", new ArrayList<String>());
            this._previewIds = CollectionsUtils.optStringListFromMap(resources, "previewIds", new ArrayList<String>());

            // The first pass must run before the list-filling pass below, so that an id borrowed
            // from a list is not added back to that same list.
            if (TextUtils.isEmpty(_coverId) && _coverIds.size() > 0) {
                _coverId = _coverIds.get(0);
            }
            if (TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() > 0) {
                _thumbnailId = _thumbnailIds.get(0);
            }
            if (TextUtils.isEmpty(_summaryId) && _summaryIds.size() > 0) {
                _summaryId = _summaryIds.get(0);
            }
            if (TextUtils.isEmpty(_previewId) && _previewIds.size() > 0) {
                _previewId = _previewIds.get(0);
            }

            // Fill the id lists from the single ids when the lists are empty
            if(!TextUtils.isEmpty(_coverId) && _coverIds.size() == 0) {
                _coverIds.add(_coverId);
            }
            if(!TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() == 0) {
                _thumbnailIds.add(_thumbnailId);
            }
            if(!TextUtils.isEmpty(_summaryId) && _summaryIds.size() == 0) {
                _summaryIds.add(_summaryId);
            }
            if(!TextUtils.isEmpty(_previewId) && _previewIds.size() == 0) {
                _previewIds.add(_previewId);
            }
        }
    }

    /**
     * _sourceInfos is always replaced with a new list, so a null or empty input leaves an empty
     * list, never null.
     */
    private void parseSources(List<HashMap<String, Object>> infos) {
        this._sourceInfos = new ArrayList<>();
        if(infos != null && !infos.isEmpty()) {
            for(HashMap<String, Object> info : infos) {
                // Every source gets the applicationId passed to the constructor, together with
                // this issue's id.
                this._sourceInfos.add(new SourceInfo(info, this._applicationId, this._id));
            }
        }
    }

    public String getId() {
        return this._id;
    }

    public String getName() {
        return this._name;
    }

    public String getDescription() {
        return this._description;
    }

    public Date getPublicationDate() {
        return this._publicationDate;
    }

    public Date getEndPublicationDate() {
        return this._endPublicationDate;
    }

    public String getVersion() {
        return this._version;
    }

    public String getType() {
        return this._type;
    }

    public String getSku() {
        return this._sku;
    }

    public String getTitleBundleId() {
        return this._titleBundleId;
    }

    /**
     * Replaces the value parsed from the map; no check is done on the argument.
     */
    public void setTitleBundleId(String titleBundleId) {
        _titleBundleId = titleBundleId;
    }

    public String getTitleId() {
        return this._titleId;
    }

    public void setTitleId(String titleId) {
        this._titleId = titleId;
    }

    public TitleInfo getTitleInfo() {
        return this._titleInfo;
    }

    public boolean isTest() { return this._test; }

    public boolean isAcquired() {
        return this._acquired;
    }

    public boolean isInLibrary() {
        return this._inLibrary;
    }

    public boolean isAcquirableViaSubscription() {return this._acquirableViaSubscription; }

    public boolean isRestrictedAccess() { return this._restrictedAccess; }

    /**
     * Never null after construction unless the helper returns null; a missing key gives an empty
     * list.
     */
    public List<String> getHeadlines() {
        return this._headlines;
    }

    public String getNumber() {
        return this._number;
    }

    /**
     * May be null when the map had no metadata entry.
     */
    public Map<String, Object> getMetadata() {
        return this._metadata;
    }

    public ConnectionGlobals.IssueAvailability getAvailability() { return this._availability; }

    public void setAvailability(ConnectionGlobals.IssueAvailability availability)  {
        this._availability = availability;
    }

    public String getCoverId() {
        return this._coverId;
    }

    public List<String> getCoverIds() {
        return this._coverIds;
    }

    public String getThumbnailId() {
        return this._thumbnailId;
    }

    public List<String> getThumbnailIds() {
        return this._thumbnailIds;
    }

    public String getSummaryId() {
        return this._summaryId;
    }

    public List<String> getSummaryIds() {
        return this._summaryIds;
    }

    public String getPreviewId() {
        return this._previewId;
    }

    public List<String> getPreviewIds() {
        return this._previewIds;
    }

    public List<SourceInfo> getSourceInfos(){
        return this._sourceInfos;
    }

    @Override
    public String toString() {
        // The metadatasNull? flag is true both for missing metadata and for an empty map.
        return "["
                + this._name + ", type:" + this._type + ", sku:" + this._sku + ", titleInfoNull?" + (this._titleInfo == null)
                + ", aquired:" + this._acquired + ", inLibrary:" + this._inLibrary + ", metadatasNull?" + (this._metadata == null || this._metadata.size() == 0)
                + "]";
    }
}
