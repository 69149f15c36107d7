package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * One query of an issue request by title: which issues of a title are wanted, from which index
 * and how many.
 */
public final class TitleQuery {

    /**
     * Filter applied on the issues of the title.
     */
    public enum TitleQueryIssueFilter {
        /** Every issue of the title. */
        TitleQueryIssueFilterNone("none");

        private final String _value;

        TitleQueryIssueFilter(String value) {
            _value = value;
        }

        /**
         * @return the value of the filter in a request
         */
        public String getValue() {
            return _value;
        }
    }

    private String _titleId;
    private TitleQueryIssueFilter _issueFilter;
    private int _limit;
    private int _startIndex;

    /**
     * @param titleId     the title id
     * @param issueFilter the filter applied on the issues, null for none
     * @param limit       the number of issues wanted, 0 or less for all
     * @param startIndex  the index of the first issue wanted
     */
    public TitleQuery(String titleId, TitleQueryIssueFilter issueFilter, int limit, int startIndex) {
        _titleId = titleId;
        _issueFilter = issueFilter != null ? issueFilter : TitleQueryIssueFilter.TitleQueryIssueFilterNone;
        _limit = limit;
        _startIndex = startIndex;
    }

    public String getTitleId() {
        return _titleId;
    }

    public TitleQueryIssueFilter getIssueFilter() {
        return _issueFilter;
    }

    public int getLimit() {
        return _limit;
    }

    public int getStartIndex() {
        return _startIndex;
    }

    /**
     * Builds the map sent for this query: "titleId", "filter", "offset" and, when positive,
     * "limit".
     *
     * @return the query map, null when the query has no title id
     */
    public HashMap<String, Object> toHashMap() {
        if (TextUtils.isEmpty(_titleId)) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("titleId", _titleId);
        map.put("filter", _issueFilter.getValue());
        map.put("offset", Math.max(0, _startIndex));
        if (_limit > 0) {
            map.put("limit", _limit);
        }
        return map;
    }
}
