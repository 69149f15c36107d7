package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the table of contents with its child entries. The preview is a path relative to
 * the document folder.
 */
public class TocContent
{
    private String _documentPath;
    private String _title;
    private String _subTitle;
    private String _author;
    private String _preview;
    private ReaderLocation _readerLocation;
    private List<TocContent> _children = new ArrayList<TocContent>();

    public TocContent(String documentPath)
    {
        _documentPath = documentPath;
    }

    /**
     * True for an entry that shows nothing: no title and no children.
     */
    public boolean isNull()
    {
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

    public String getSubTitle()
    {
        return _subTitle;
    }

    public void setSubTitle(String subTitle)
    {
        _subTitle = subTitle;
    }

    public String getAuthor()
    {
        return _author;
    }

    public void setAuthor(String author)
    {
        _author = author;
    }

    public String getPreview()
    {
        return _preview;
    }

    public void setPreview(String preview)
    {
        _preview = preview;
    }

    /**
     * Full path of the preview image, or null when the entry has none.
     */
    public String getPreviewPath()
    {
        if (_preview == null || _preview.trim().length() == 0)
            return null;
        return _documentPath + "/" + _preview.trim();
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
