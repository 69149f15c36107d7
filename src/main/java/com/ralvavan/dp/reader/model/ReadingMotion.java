package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A guided reading path over a page: its zones in reading order.
 */
public class ReadingMotion
{
    private List<ReadingZone> _readingZones = new ArrayList<ReadingZone>();

    public List<ReadingZone> getReadingZones()
    {
        return _readingZones;
    }

    public void addReadingZone(ReadingZone zone)
    {
        _readingZones.add(zone);
    }
}
