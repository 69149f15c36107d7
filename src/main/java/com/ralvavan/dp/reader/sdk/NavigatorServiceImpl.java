/*
 * Turns the engine's visible-page events into SDK page locations and passes them on. The
 * constructor registers this instance with the process-wide dispatch manager and seeds the current
 * location from the engine's current page. Each accepted event replaces the whole location list
 * and then notifies the listeners. onReaderContextFinish must be called to unregister from the
 * manager, since until then this instance keeps receiving events from every reader in the process.
 * getCurrentLocation reads whatever list was stored last.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the pages that the engine view shows (its {@link OnPageVisibleListener} events) and
 * tells the navigation listeners of the new locations.
 */
class NavigatorServiceImpl implements NavigatorService, OnPageVisibleListener
{
    private final ReaderActivity _container;
    /**
     * Dispatch walks a snapshot of this list, so a listener can add or remove listeners from
     * inside its callback; a listener removed during a dispatch still receives that round's call.
     */
    private final CopyOnWriteArrayList<NavigationListener> _listeners = new CopyOnWriteArrayList<NavigationListener>();
    /**
     * Replaced as a whole by each accepted event instead of being changed in place. It stays empty
     * until a page is known.
     */
    private List<Location> _current = new ArrayList<Location>();

    NavigatorServiceImpl(ReaderActivity container)
    {
        _container = container;
        // From here the shared manager holds a reference to this instance until
        // onReaderContextFinish removes it.
        DispatchListenersManager.getInstance().addListener(OnPageVisibleListener.class, this);
        ReaderView engine = container.getReaderView();
        // When no engine or no current page exists yet, _current stays empty and
        // getCurrentLocation returns null until the first accepted event.
        if (engine != null && engine.getCurrentPage() != null)
        {
            _current.add(LocationUtils.fromPage(engine.getReaderId(), engine.getCurrentPage()));
        }
    }

    @Override
    public void onPageVisible(@NonNull List<PagePositionLocation> visibleCells, @NonNull AVEDocument document)
    {
        ReaderView engine = _container.getReaderView();
        // Other readers open in the process send their pages too.
        if (engine == null || engine.getAveDocument() != document || visibleCells.isEmpty())
        {
            return;
        }
        List<Location> locations = new ArrayList<Location>();
        for (PagePositionLocation cell : visibleCells)
        {
            // Each cell is tagged with this engine's reader id: article 2, page 5, sub-page 1
            // becomes a location whose place is "2,5,1".
            locations.add(new Location.PagePositionLocation(engine.getReaderId(), cell.getArticleIndex(), cell.getIndexInArticle(), cell.getSubPageIndex()));
        }
        // Stored before notifying, so a listener that calls getCurrentLocation already sees the
        // new first location.
        _current = locations;
        for (NavigationListener listener : _listeners)
        {
            // Every listener gets the same list instance, and isUserMove is read again for each
            // call.
            listener.onNewLocations(locations, engine.isUserMove());
        }
    }

    @Override
    public void addNavigationListener(@NonNull NavigationListener listener)
    {
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeNavigationListener(@NonNull NavigationListener listener)
    {
        _listeners.remove(listener);
    }

    @Override
    @Nullable
    public Location getCurrentLocation()
    {
        List<Location> current = _current;
        // The first cell in the order the engine reported them, not necessarily the lowest page.
        return current.isEmpty() ? null : current.get(0);
    }

    @Override
    public void onReaderContextFinish()
    {
        DispatchListenersManager.getInstance().removeListener(OnPageVisibleListener.class, this);
        _listeners.clear();
    }
}
