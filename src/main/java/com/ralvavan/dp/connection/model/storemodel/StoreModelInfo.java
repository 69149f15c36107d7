package com.ralvavan.dp.connection.model.storemodel;

import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 *     StoreModelInfo, is the pure POJO used to emulate a json response about a StoreModel
 * </p>
 */
public class StoreModelInfo {

    /** Class name. */
    private static String LOG_TAG = "StoreModelInfo";

    /** The storeModel's id, is join(_key, _locale, separator = " ") */
    protected String _id;

    /** The storeModel's locale */
    protected String _locale;

    /** The storeModel's default value */
    protected boolean _default;

    /** The storeModel's displayed name on the UI. */
    protected String _displayName;

    /** Used in the internal API to describe the storeModel. */
    protected String _key;

    /** List of StoreElementInfo, contains the concrete storeElements linked to this storeModel. **/
    protected List<StoreElementInfo> _storeElementInfoList;

    /** Read from the "hasLocalizationsSwitch" flag of the metadata */
    protected boolean _hasLocalisationsSwitch;

    /**
     * Constructor of a StoreModelInfo
     *
     * @param storeModelKey The storeModelKey is used to retrieve localized contents.
     * @param storeModelLocale The language of the StoreElements to retrieve.
     */
    public StoreModelInfo(String storeModelKey, String storeModelLocale) {
        // Rejects a null or empty key, because the id is built from it.
        if (TextUtils.isEmpty(storeModelKey)) {
            throw new RuntimeException(LOG_TAG + ": StoreModelKey is null or empty");
        }
        _key = storeModelKey;
        _locale = storeModelLocale;
        // The id is key and locale joined by a space, e.g. key "home" with locale "en" gives "home
        // en".
        _id = generateStoreModelId(_key, _locale);
        _displayName = "";
        _default = false;
        _hasLocalisationsSwitch = false;
    }

    /**
     * Constructor of a StoreModelInfo.
     *
     * @param infoElementAsHash Element info, an unique item from the response value for the data key.
     */
    public StoreModelInfo(final HashMap<String, Object> infoElementAsHash) {

        // A null map leaves every field null or false, including _id.
        if (infoElementAsHash != null) {
            String metadata = CollectionsUtils.optStringFromMap(infoElementAsHash, "metadata", "");
            // metadata is a JSON string nested in the response and is parsed into its own map.
            HashMap<String, Object> metadataMap =  JSONUtils.dictionaryWithJSONString(metadata);
            _hasLocalisationsSwitch = CollectionsUtils.optBooleanFromMap(metadataMap, "hasLocalizationsSwitch", false);
            _displayName = CollectionsUtils.optStringFromMap(infoElementAsHash, "displayName", "");
            _default = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "isDefault", false);
            // A missing locale falls back to the device language at parse time, so the id can
            // differ between devices.
            _locale = CollectionsUtils.optStringFromMap(infoElementAsHash, "locale", Locale.getDefault().getLanguage());
            // Unlike the other constructor, an empty key is accepted here, which gives an id such
            // as " en".
            _key = CollectionsUtils.optStringFromMap(infoElementAsHash, "key", "");
            _id = generateStoreModelId(_key, _locale);
        }
    }

    /**
     * @return the storeModel's id.
     */
    public String getId() {
        return _id;
    }

    /**
     * @return the storeModel's locale.
     */
    public String getLocale() {
        return _locale;
    }

    /**
     * @return the storeModel default boolean state
     */
    public boolean getDefault() { return _default; }

    /**
     * @return the storeModel's displayed name on the UI.
     */
    public String getDisplayName() {
        return _displayName;
    }

    /**
     * @return the storeModel's key.
     */
    public String getKey() {
        return _key;
    }

    /**
     * Set the storeElementInfoList, list of StoreElementInfo.
     * @param storeElementInfoList New storeElementInfoList.
     */
    public void setStoreElementInfoList(final List<StoreElementInfo> storeElementInfoList) {
        _storeElementInfoList = storeElementInfoList;
    }

    /**
     * @return the storeElementInfoList, list of StoreElementInfo.
     */
    public List<StoreElementInfo> getStoreElementInfoList() {
        return _storeElementInfoList;
    }

    @Override
    public String toString() {
        return "{StoreModelInfo - id:" + _id + " displayName:" + _displayName + " default:" + _default
                + " locale:" + _locale + "}";
    }

    /**
     * Joins every argument with a single space, in argument order.
     */
    private String generateStoreModelId(Object... objs) {
        String newId = StringUtils.join(objs, " ");

        return  newId;
    }

    public boolean hasLocalisationsSwitch() {
        return _hasLocalisationsSwitch;
    }

    public void setHasLocalisationsSwitch(boolean hasLocalisationsSwitch) {
        this._hasLocalisationsSwitch = hasLocalisationsSwitch;
    }
}
