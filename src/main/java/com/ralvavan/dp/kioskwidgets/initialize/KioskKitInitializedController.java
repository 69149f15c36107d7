/*
 * Singleton that drives the start of KioskKit for the first screen. onStart registers it as a
 * controller listener and asks KioskKit once whether it is initialized; the answer reaches
 * onKioskKitInitialized, which records readiness, tells the listener, then reports a no-connection
 * error, reports success at once when already connected, or calls connect, whose outcome arrives
 * through onLoginCompleted or onLoginFailed. onResume and onPause add and remove the registration,
 * and one listener field holds whoever follows the start.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Starts KioskKit for the first screen: waits for its initialization, then connects it to the
 * server, and tells the {@link KioskKitInitializedListener} how it goes. The screen forwards its
 * onStart, onResume and onPause.
 */
public class KioskKitInitializedController implements KioskKitControllerListener, OnKioskKitInitializedListener {

    private static KioskKitInitializedController sInstance;

    private final Context _context;
    private final KioskKitController _kioskKitController;
    private KioskKitInitializedListener _kioskKitInitializedListener;
    private boolean _initializationRequested;
    /**
     * Volatile so that isReady, on any thread, sees the value written by the initialization
     * callback.
     */
    private volatile boolean _ready;

    private KioskKitInitializedController(Context context) {
        // The application context is kept because the singleton outlives any screen that asks for
        // it.
        _context = context.getApplicationContext();
        KioskKitController.initHandler();
        _kioskKitController = KioskKitController.getInstance(_context);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; later calls ignore
     * their context.
     */
    public static synchronized KioskKitInitializedController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KioskKitInitializedController(context);
        }
        return sInstance;
    }

    /**
     * @param listener told how the start goes, may be null
     */
    public void setKioskKitInitializedListener(KioskKitInitializedListener listener) {
        _kioskKitInitializedListener = listener;
    }

    /**
     * @return true once KioskKit is initialized
     */
    public boolean isReady() {
        return _ready;
    }

    public KioskKitController getKioskKitController() {
        return _kioskKitController;
    }

    /**
     * Waits for KioskKit's initialization, then connects it; when it is already connected, the
     * listener is told at once.
     */
    public void onStart() {
        _kioskKitController.addKioskKitControllerListener(this);
        // The first call asks KioskKit; a later call replays success only when ready, and does
        // nothing while a request is still pending.
        if (!_initializationRequested) {
            _initializationRequested = true;
            _kioskKitController.isInitialized(this);
        } else if (_ready) {
            onKioskKitInitialized(true);
        }
    }

    public void onResume() {
        _kioskKitController.addKioskKitControllerListener(this);
    }

    public void onPause() {
        _kioskKitController.removeKioskKitControllerListener(this);
    }

    @Override
    public void onKioskKitInitialized(boolean isInitialized) {
        _ready = isInitialized;
        // Copied to a local so a concurrent setter cannot null the field between the check and the
        // call.
        KioskKitInitializedListener listener = _kioskKitInitializedListener;
        if (listener != null) {
            listener.onKioskKitInitialized(isInitialized);
        }

        // Resetting the flag lets the next onStart ask KioskKit again instead of waiting forever.
        if (!isInitialized) {
            // Nothing can be asked of the server: the start ends here.
            _initializationRequested = false;
            performError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoConnectionError));
        } else if (_kioskKitController.isConnected()) {
            onLoginCompleted(_kioskKitController);
        } else {
            _kioskKitController.connect();
        }
    }

    private void performError(ConnectionError connectionError) {
        KioskKitInitializedListener listener = _kioskKitInitializedListener;
        if (listener != null) {
            listener.onErrorKioskKitInitializedHappened(connectionError);
        }
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
        KioskKitInitializedListener listener = _kioskKitInitializedListener;
        if (listener != null) {
            listener.onUpdateSucceed();
        }
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
        performError(error);
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
        performError(error);
    }

    /**
     * Issue list, content and removal events do not concern the start and are ignored.
     */
    @Override
    public void onIssueListUpdated(KioskKitController controller) {
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }
}
