package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An {@link Issue} as the kiosk screens show it: its sources are {@link SourceKiosk}s that carry
 * the download state, it knows whether that state has been bound from the download manager, and
 * it tells its observers when it changed.
 */
public class IssueKiosk extends Issue {

    private static final long serialVersionUID = 1L;

    /**
     * Told when an issue changed (download state, purchase, read state...).
     */
    public interface IssueKioskObserver {
        void onIssueKioskUpdated(IssueKiosk issueKiosk);
    }

    /**
     * The sources by id, in the order of the issue. Replaced as a whole on update, so a reader
     * iterating the previous map is not disturbed.
     */
    private volatile Map<String, SourceKiosk> _sourcesKiosk = new LinkedHashMap<>();
    private volatile boolean _binded;
    private transient CopyOnWriteArrayList<IssueKioskObserver> _observers = new CopyOnWriteArrayList<>();

    /**
     * Wraps an issue and its sources.
     *
     * @param issue the issue whose data is copied
     */
    public IssueKiosk(Issue issue) {
        updateFromIssue(issue);
    }

    /**
     * Copies the data of the issue. The sources still present keep their download state; when the
     * issue comes without sources, the current ones are kept.
     *
     * @param issue the newer issue
     */
    public void updateFromIssue(Issue issue) {
        Collection<Source> sources = issue.getSources();
        for (Field field : Issue.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    field.set(this, field.get(issue));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Can't copy " + field.getName() + " of an issue", e);
                }
            }
        }
        // The sources are held as SourceKiosks, never as the ORM collection of the issue.
        setSources(null);

        if (sources != null) {
            Map<String, SourceKiosk> previous = _sourcesKiosk;
            Map<String, SourceKiosk> sourcesKiosk = new LinkedHashMap<>();
            for (Source source : sources) {
                SourceKiosk sourceKiosk = previous.get(source.getId());
                if (sourceKiosk == null) {
                    sourceKiosk = new SourceKiosk(this, source);
                } else if (sourceKiosk != source) {
                    sourceKiosk.updateFromSource(source);
                }
                sourcesKiosk.put(sourceKiosk.getId(), sourceKiosk);
            }
            _sourcesKiosk = sourcesKiosk;
        }
        setSourcesList(new ArrayList<Source>(_sourcesKiosk.values()));
    }

    /**
     * @param sourceId the id of a source
     * @return the source of this issue with that id, or null
     */
    public SourceKiosk getSourceKiosk(String sourceId) {
        return sourceId != null ? _sourcesKiosk.get(sourceId) : null;
    }

    /**
     * @param sourceType the type of source
     * @return the first source of this issue of that type, or null
     */
    public SourceKiosk getSourceKiosk(SourceInfo.SourceType sourceType) {
        for (SourceKiosk sourceKiosk : _sourcesKiosk.values()) {
            if (sourceKiosk.getType() == sourceType) {
                return sourceKiosk;
            }
        }
        return null;
    }

    /**
     * @return the sources of this issue by id (not to be modified)
     */
    public Map<String, SourceKiosk> getSourcesKiosk() {
        return Collections.unmodifiableMap(_sourcesKiosk);
    }

    public void setBinded(boolean binded) {
        _binded = binded;
    }

    public void addObserver(IssueKioskObserver observer) {
        if (observer != null && !observers().contains(observer)) {
            observers().add(observer);
        }
    }

    /**
     * Tells every observer that this issue changed.
     */
    public void notifyObservers() {
        for (IssueKioskObserver observer : observers()) {
            observer.onIssueKioskUpdated(this);
        }
    }

    private synchronized CopyOnWriteArrayList<IssueKioskObserver> observers() {
        // The list is not serialized: an issue read back from the reader's extras has none.
        if (_observers == null) {
            _observers = new CopyOnWriteArrayList<>();
        }
        return _observers;
    }
}
