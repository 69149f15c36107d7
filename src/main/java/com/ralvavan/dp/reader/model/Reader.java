package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One reader (engine) of a document: its id, its type, whether the document opens in it, the
 * folder of its content (relative to the document folder; for a reflow reader the folder served
 * to the web view) and its links from its own locations to locations of other readers.
 */
public class Reader
{
    private String _id;
    private Constants.ReaderType _type;
    private boolean _start;
    private String _path;
    private Map<ReaderLocation, List<ReaderLocation>> _links = new LinkedHashMap<ReaderLocation, List<ReaderLocation>>();

    public Reader(String id, Constants.ReaderType type, boolean start, String path)
    {
        _id = id;
        _type = type;
        _start = start;
        _path = path;
    }

    public String getId()
    {
        return _id;
    }

    public Constants.ReaderType getType()
    {
        return _type;
    }

    public boolean isStart()
    {
        return _start;
    }

    public String getPath()
    {
        return _path;
    }

    /**
     * Links from a location of this reader to locations of other readers; the targets carry the
     * id of their reader.
     */
    public Map<ReaderLocation, List<ReaderLocation>> getLinks()
    {
        return _links;
    }

    public void addLink(ReaderLocation from, ReaderLocation to)
    {
        List<ReaderLocation> targets = _links.get(from);
        if (targets == null)
        {
            targets = new ArrayList<ReaderLocation>();
            _links.put(from, targets);
        }
        if (!targets.contains(to))
            targets.add(to);
    }

    @Override
    public String toString()
    {
        return _id + " (" + _type + ")";
    }
}
