package com.ralvavan.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process wide dispatcher: listeners register under a class (usually their listener
 * interface) and receive the events performed for that class.
 */
public class DispatchListenersManager {

    private static DispatchListenersManager sInstance;

    private final HashMap<Class<?>, CopyOnWriteArrayList<Object>> _listeners = new HashMap<Class<?>, CopyOnWriteArrayList<Object>>();

    private DispatchListenersManager() {
    }

    /**
     * @return the shared instance
     */
    public static synchronized DispatchListenersManager getInstance() {
        if (sInstance == null) {
            sInstance = new DispatchListenersManager();
        }
        return sInstance;
    }

    /**
     * Registers a listener for a class; a listener registered twice is called once.
     */
    public synchronized <T> void addListener(Class<T> listenerClass, T listener) {
        if (listener == null) {
            return;
        }
        CopyOnWriteArrayList<Object> listeners = _listeners.get(listenerClass);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<Object>();
            _listeners.put(listenerClass, listeners);
        }
        listeners.addIfAbsent(listener);
    }

    /**
     * Unregisters a listener from a class.
     */
    public synchronized <T> void removeListener(Class<T> listenerClass, T listener) {
        CopyOnWriteArrayList<Object> listeners = _listeners.get(listenerClass);
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                _listeners.remove(listenerClass);
            }
        }
    }

    /**
     * Delivers the event, on the calling thread, to every listener registered for its class when
     * the call starts (a listener may unregister itself while it is called).
     */
    public <T> void perform(DispatchEvent<T> event) {
        List<Object> listeners;
        synchronized (this) {
            CopyOnWriteArrayList<Object> registered = _listeners.get(event.getListenerClass());
            listeners = registered != null ? new ArrayList<Object>(registered) : new ArrayList<Object>();
        }
        for (Object listener : listeners) {
            event.dispatch(event.getListenerClass().cast(listener));
        }
    }
}
