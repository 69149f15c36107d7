/*
 * Registers listeners on the DispatchListenersManager singleton under two interface keys and
 * performs one event keyed by PageListener three times, recording each call as a string. The three
 * expected calls show what dispatch must do. It matches the exact registered class, so a subtype
 * registered under its own key is not called. A duplicate add leaves a single registration. A
 * listener that removes itself during dispatch neither stops the rest of that round nor is called
 * again.
 */
package com.ralvavan.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener dispatch by class.
 */
public class DispatchListenersManagerTest {

    public interface PageListener {
        void onPage(int page);
    }

    public interface OtherListener extends PageListener {
    }

    @Test
    public void eventReachesEachListenerOfItsClassOnceAndNoOther() {
        // The manager is process-wide, so listeners added here stay registered until removed; the
        // test removes all of them before its last perform.
        DispatchListenersManager manager = DispatchListenersManager.getInstance();
        final List<String> calls = new ArrayList<String>();
        PageListener first = new PageListener() {
            @Override
            public void onPage(int page) {
                calls.add("first " + page);
                // unregistering while called does not stop the others
                DispatchListenersManager.getInstance().removeListener(PageListener.class, this);
            }
        };
        PageListener second = new PageListener() {
            @Override
            public void onPage(int page) {
                calls.add("second " + page);
            }
        };
        OtherListener other = new OtherListener() {
            @Override
            public void onPage(int page) {
                calls.add("other " + page);
            }
        };
        manager.addListener(PageListener.class, first);
        manager.addListener(PageListener.class, second);
        // Adding second again must not make it fire twice per event: the expected list has one
        // second call per round.
        manager.addListener(PageListener.class, second);
        manager.addListener(OtherListener.class, other);

        DispatchEvent<PageListener> event = new DispatchEvent<PageListener>(PageListener.class) {
            @Override
            public void dispatch(PageListener listener) {
                listener.onPage(3);
            }
        };
        manager.perform(event);
        manager.perform(event);
        manager.removeListener(PageListener.class, second);
        manager.removeListener(OtherListener.class, other);
        // With first gone by its own hand and the other two removed above, this round adds
        // nothing, keeping the total at three.
        manager.perform(event);

        assertEquals(3, calls.size());
        assertEquals("first 3", calls.get(0));
        assertEquals("second 3", calls.get(1));
        assertEquals("second 3", calls.get(2));
    }
}
