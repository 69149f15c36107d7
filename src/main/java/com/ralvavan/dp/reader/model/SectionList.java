package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a document; the document service only asks whether there are any.
 */
public class SectionList
{
    public static class Section
    {
    }

    private List<Section> _sections = new ArrayList<Section>();

    public List<Section> getSectionList()
    {
        return _sections;
    }

    public void addSection(Section section)
    {
        _sections.add(section);
    }
}
