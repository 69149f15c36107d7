/*
 * Holds one table-of-contents entry and its subtree. The title and reader location are what a
 * reader jumps to, the other text fields are filled through setters, and child entries are
 * appended in order, so a tree is built by calling addChildToc on each parent.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the table of contents with its child entries.
 */
public class TocContent
{
    private String _title;
    private String _subTitle;
    private String _author;
    private String _preview;
    private ReaderLocation _readerLocation;
    /**
     * Children keep the order in which addChildToc added them, and getChildren returns this list
     * itself, not a copy.
     */
    private List<TocContent> _children = new ArrayList<TocContent>();

    /**
     * @param documentPath the document folder
     */
    public TocContent(String documentPath)
    {
    }

    /**
     * True for an entry that shows nothing: no title and no children.
     */
    public boolean isNull()
    {
        // A title of only spaces, such as "  ", trims to length 0 and counts as missing. An entry
        // with such a title but one child is still not null.
        return (_title == null || _title.trim().length() == 0) && _children.isEmpty();
    }

    public void addChildToc(TocContent child)
    {
        _children.add(child);
    }

    public List<TocContent> getChildren()
    {
        return _children;
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public void setSubTitle(String subTitle)
    {
        _subTitle = subTitle;
    }

    public void setAuthor(String author)
    {
        _author = author;
    }

    public void setPreview(String preview)
    {
        _preview = preview;
    }

    public ReaderLocation getReaderLocation()
    {
        return _readerLocation;
    }

    public void setReaderLocation(ReaderLocation readerLocation)
    {
        _readerLocation = readerLocation;
    }
}
