/*
 * Turns the issue-list and issue-content updates of KioskKit into one onMemoryUpdateIssue call to
 * each registered listener, and ignores the other KioskKit callbacks. One shared instance
 * registers itself with KioskKitController when its first listener is added and unregisters when
 * its last one is removed. Adding and removing are synchronized so that the listener count and
 * that registration stay in step.
 */
package com.ralvavan.dp.kioskwidgets.memory;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its {@link MemoryUpdateListener}s when KioskKit has changed the issues stored on the
 * device (issue list or issue content updated). It listens to KioskKit only while it has
 * listeners.
 */
public class MemoryController implements KioskKitControllerListener {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static MemoryController sInstance;

    private final Context _context;
    private final CopyOnWriteArrayList<MemoryUpdateListener> _memoryUpdateListeners = new CopyOnWriteArrayList<>();

    private MemoryController(Context context) {
        // Only the application context is kept, so the shared instance holds no activity after
        // that activity ends.
        _context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later callers get the same instance whatever
     * context they pass.
     */
    public static synchronized MemoryController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MemoryController(context);
        }
        return sInstance;
    }

    public synchronized void addMemoryUpdateListener(MemoryUpdateListener listener) {
        // addIfAbsent returns false for a duplicate, so adding the same listener twice neither
        // adds it again nor registers again. A size of 1 right after a real add means this is the
        // first listener, the only time registration happens.
        if (listener != null && _memoryUpdateListeners.addIfAbsent(listener) && _memoryUpdateListeners.size() == 1) {
            KioskKitController.getInstance(_context).addKioskKitControllerListener(this);
        }
    }

    public synchronized void removeMemoryUpdateListener(MemoryUpdateListener listener) {
        // Removing a listener that is not there, or null, returns false and changes nothing;
        // KioskKit is dropped only when the last real listener goes.
        if (_memoryUpdateListeners.remove(listener) && _memoryUpdateListeners.isEmpty()) {
            KioskKitController.getInstance(_context).removeKioskKitControllerListener(this);
        }
    }

    private void performMemoryUpdateIssue() {
        // The copy-on-write list is iterated over a snapshot, so a listener that removes itself
        // during its callback does not disturb this loop.
        for (MemoryUpdateListener listener : _memoryUpdateListeners) {
            listener.onMemoryUpdateIssue();
        }
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
        performMemoryUpdateIssue();
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
        performMemoryUpdateIssue();
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
    }
}
