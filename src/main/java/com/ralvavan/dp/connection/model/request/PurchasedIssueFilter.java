package com.ralvavan.dp.connection.model.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Filter of a purchased issues request: issues of some titles, by name, by kind of acquisition
 * and by availability. Two filters holding the same values have the same hash code and text, so a
 * filter can take part in a cache key.
 */
public final class PurchasedIssueFilter {

    private final String _name;
    private final Boolean _isExternalAcquisition;
    private final List<String> _availabilityNameList;
    private final List<String> _titleBundleIds;

    /**
     * @param titleBundleIds        the bundle ids of the titles whose issues are wanted, null for all
     * @param name                  the name of the issues wanted, null for any
     * @param isExternalAcquisition true for issues acquired through a subscription, false for the
     *                              others, null for both
     * @param availabilityNameList  the availabilities wanted, null for any
     */
    public PurchasedIssueFilter(List<String> titleBundleIds, String name, Boolean isExternalAcquisition, List<String> availabilityNameList) {
        _titleBundleIds = titleBundleIds != null ? new ArrayList<String>(titleBundleIds) : new ArrayList<String>();
        _name = name;
        _isExternalAcquisition = isExternalAcquisition;
        _availabilityNameList = availabilityNameList != null ? new ArrayList<String>(availabilityNameList) : null;
    }

    public String getName() {
        return _name;
    }

    public Boolean getIsExternalAcquisition() {
        return _isExternalAcquisition;
    }

    public List<String> getAvailabilityNameList() {
        return _availabilityNameList;
    }

    /**
     * @return the title bundle ids as a map whose values are the ids ("titleBundleId0",
     * "titleBundleId1"...), to be matched against the titleBundleId column
     */
    public HashMap<String, Object> getTitlesDBConditionMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < _titleBundleIds.size(); i++) {
            map.put("titleBundleId" + i, _titleBundleIds.get(i));
        }
        return map;
    }

    /**
     * @return the filter as sent to the server: "titleBundleIds", and "name", "externalAcquisition"
     * and "availabilities" when they are set
     */
    public HashMap<String, Object> convertFilterObjectToMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("titleBundleIds", new ArrayList<String>(_titleBundleIds));
        if (_name != null) {
            map.put("name", _name);
        }
        if (_isExternalAcquisition != null) {
            map.put("externalAcquisition", _isExternalAcquisition);
        }
        if (_availabilityNameList != null) {
            map.put("availabilities", new ArrayList<String>(_availabilityNameList));
        }
        return map;
    }


    @Override
    public int hashCode() {
        return convertFilterObjectToMap().hashCode();
    }

    @Override
    public String toString() {
        return "PurchasedIssueFilter" + convertFilterObjectToMap();
    }
}
