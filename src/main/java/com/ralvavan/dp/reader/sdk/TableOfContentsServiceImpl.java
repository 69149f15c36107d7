/*
 * Builds the table of contents once, at construction, as a flat list of entries taken from the
 * engine's AVE document. Each entry is wrapped with its SDK location, and an entry that names no
 * reader gets the engine's reader id. getTableOfContents returns a read-only view of the list.
 * onReaderContextFinish swaps in an empty list, so later calls return an empty list.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The table of contents of the document ({@link TocContent}), its entries leading to locations of
 * the page reader unless they name another reader.
 */
class TableOfContentsServiceImpl implements TableOfContentsService
{
    private List<TableOfContentItem> _items = new ArrayList<TableOfContentItem>();

    TableOfContentsServiceImpl(ReaderActivity container)
    {
        ReaderView engine = container.getReaderView();
        TocContent toc = engine.getAveDocument().getTocContent();
        if (toc != null)
        {
            // The root itself is not listed; only its children and everything below them are.
            addEntries(toc.getChildren(), engine.getReaderId());
        }
    }

    /** Lists the entries, each followed by its nested entries, in document order. */
    private void addEntries(List<TocContent> entries, String readerId)
    {
        for (TocContent child : entries)
        {
            _items.add(new TocItemImpl(child, readerId));
            // Depth-first and pre-order: the tree A(A1, A2), B yields A, A1, A2, B.
            addEntries(child.getChildren(), readerId);
        }
    }

    @Override
    @NonNull
    public List<TableOfContentItem> getTableOfContents()
    {
        // The view wraps the list held at the time of the call. Views taken before
        // onReaderContextFinish keep the old entries.
        return Collections.unmodifiableList(_items);
    }

    @Override
    public void onReaderContextFinish()
    {
        _items = new ArrayList<TableOfContentItem>();
    }

    static class TocItemImpl implements TableOfContentItem
    {
        private final TocContent _toc;
        private final Location _location;

        TocItemImpl(TocContent toc, String readerId)
        {
            _toc = toc;
            ReaderLocation readerLoc = toc.getReaderLocation();
            // The reader id is only filled in when missing. An entry that names another reader
            // keeps that id, and fromReaderLocation carries it into the SDK location.
            if (readerLoc != null && readerLoc.getReaderId() == null)
            {
                readerLoc.setReaderId(readerId);
            }
            // Computed once; an entry without a reader location gets a null location.
            _location = LocationUtils.fromReaderLocation(readerLoc);
        }

        @Override
        @Nullable
        public String getTitle()
        {
            return _toc.getTitle();
        }

        @Override
        @Nullable
        public Location getLocation()
        {
            return _location;
        }

        @Override
        public String toString()
        {
            return _toc.getTitle();
        }
    }
}
