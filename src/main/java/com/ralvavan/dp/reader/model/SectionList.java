package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a document, each a title and the index of its first article.
 */
public class SectionList
{
    public static class Section
    {
        private String _title;
        private int _articleIndex;

        public Section(String title, int articleIndex)
        {
            _title = title;
            _articleIndex = articleIndex;
        }

        public String getTitle()
        {
            return _title;
        }

        public int getArticleIndex()
        {
            return _articleIndex;
        }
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
