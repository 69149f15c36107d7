/*
 * Holds the parameters of a cover request, a list of cover ids plus an optional version, with
 * value equality over both fields so equal requests compare equal and hash alike.
 */
package com.ralvavan.dp.kioskwidgets.model.utils;

import java.util.ArrayList;
import java.util.List;

public class CoverParams {

    private List<String> _coverIdList;

    private String _version;

    /**
     * Wraps the single id in a new one-element list; the version stays null.
     */
    public CoverParams(String coverId) {
        _coverIdList = new ArrayList<>();
        _coverIdList.add(coverId);
    }

    public CoverParams(List<String> coverIdList) {
        // Keeps the caller's list itself, so later changes to that list show through here and
        // change the hash.
        _coverIdList = coverIdList;
    }

    public CoverParams(List<String> coverIdList, String version) {
        _coverIdList = coverIdList;
        _version = version;
    }

    public List<String> getCoverIdList() {
        return _coverIdList;
    }

    public void setCoverIdList(List<String> coverIdList) {
        _coverIdList = coverIdList;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoverParams that = (CoverParams) o;

        // Lists compare element by element through List.equals; two null fields count as equal.
        if (_coverIdList != null ? !_coverIdList.equals(that._coverIdList) : that._coverIdList != null)
            return false;
        return !(_version != null ? !_version.equals(that._version) : that._version != null);

    }

    @Override
    public int hashCode() {
        // Combines both hashes with the usual 31 multiplier, null counting as 0, matching equals.
        int result = _coverIdList != null ? _coverIdList.hashCode() : 0;
        result = 31 * result + (_version != null ? _version.hashCode() : 0);
        return result;
    }
}
