package com.ralvavan.dp.reader.model.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * A reading statistic: its name, the issue it concerns, when it happened, its own values and,
 * for server-given counters, the stats URL to call ("stats info").
 */
public class StatEvent
{
    private String _name;
    private String _issueId;
    private long _timestamp;
    private String _statsInfo;
    private Map<String, Object> _values = new HashMap<String, Object>();

    public StatEvent(String name, String issueId)
    {
        _name = name;
        _issueId = issueId;
        _timestamp = System.currentTimeMillis();
    }

    public String getIssueId()
    {
        return _issueId;
    }

    public String getStatsInfo()
    {
        return _statsInfo;
    }

    public void setStatsInfo(String statsInfo)
    {
        _statsInfo = statsInfo;
    }

    public void putValue(String key, Object value)
    {
        _values.put(key, value);
    }

    /**
     * The event as a fresh dictionary: "event", "issueId", "timestamp" (seconds) and its values.
     */
    public HashMap<String, Object> toDictionnary()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>(_values);
        dict.put("event", _name);
        dict.put("issueId", _issueId);
        dict.put("timestamp", _timestamp / 1000);
        return dict;
    }
}
