package com.ralvavan.events;

/**
 * An event sent by {@link DispatchListenersManager#perform} to every listener registered for its
 * listener class.
 *
 * @param <T> the listener type
 */
public abstract class DispatchEvent<T> {

    private final Class<T> _listenerClass;

    /**
     * @param listenerClass the class the listeners are registered with
     */
    public DispatchEvent(Class<T> listenerClass) {
        _listenerClass = listenerClass;
    }

    /**
     * @return the class the listeners are registered with
     */
    public Class<T> getListenerClass() {
        return _listenerClass;
    }

    /**
     * Delivers the event to one listener.
     *
     * @param listener a registered listener
     */
    public abstract void dispatch(T listener);
}
