package com.ralvavan.dp.reader.util;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers over the readers of a document and the links between them.
 */
public class ReaderNextgenUtil
{
    /**
     * The first reader flagged start, else the first reader; null for no readers.
     */
    public static Reader getStartReader(List<Reader> readers)
    {
        if (readers == null || readers.isEmpty())
            return null;
        for (Reader reader : readers)
        {
            if (reader.isStart())
                return reader;
        }
        return readers.get(0);
    }

    /**
     * The links of the source reader whose targets lie in a reader of the target type, by source
     * location; an empty map when there is no source reader.
     */
    public static Map<ReaderLocation, List<ReaderLocation>> getLinks(List<Reader> readers, Reader source, Constants.ReaderType targetType)
    {
        Map<ReaderLocation, List<ReaderLocation>> result = new LinkedHashMap<ReaderLocation, List<ReaderLocation>>();
        if (source == null || readers == null)
            return result;

        Set<String> targetReaderIds = new HashSet<String>();
        for (Reader reader : readers)
        {
            if (reader.getType() == targetType)
                targetReaderIds.add(reader.getId());
        }

        for (Map.Entry<ReaderLocation, List<ReaderLocation>> link : source.getLinks().entrySet())
        {
            List<ReaderLocation> targets = new ArrayList<ReaderLocation>();
            for (ReaderLocation target : link.getValue())
            {
                if (targetReaderIds.contains(target.getReaderId()))
                    targets.add(target);
            }
            if (!targets.isEmpty())
                result.put(link.getKey(), targets);
        }
        return result;
    }

    /**
     * How many distinct locations of readers of the target type the given page positions of the
     * current reader link to.
     */
    public static int getTargetLinksCount(List<Reader> readers, Reader current, List<PagePositionLocation> locations, Constants.ReaderType targetType)
    {
        Map<ReaderLocation, List<ReaderLocation>> links = getLinks(readers, current, targetType);
        Set<ReaderLocation> targets = new HashSet<ReaderLocation>();
        if (locations != null)
        {
            for (PagePositionLocation location : locations)
            {
                List<ReaderLocation> linked = location == null ? null : links.get(location);
                if (linked != null)
                    targets.addAll(linked);
            }
        }
        return targets.size();
    }
}
