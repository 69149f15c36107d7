/*
 * Drives TitleServiceImpl after startController(false) and checks what its asynchronous callbacks
 * deliver. Each retrieve callback is stored as a Result in the shared _results list, and each test
 * polls that list with the await helpers before it asserts. One test asks the web service for
 * titles and then reads one back by id. Another makes the same default request twice: the first is
 * answered by the cache and then the web service, the second by the cache alone. The last two
 * check a failed bundle lookup and favourite toggling.
 */
package com.ralvavan.dp.kioskkit.service.title;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.awaitNotEmpty;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.startController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Titles as a kiosk screen gets them through TitleServiceImpl: requested from the stand-in,
 * read back from the database, the cache against the web request, a failed request, favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleServiceImplTest {

    /** One callback of a retrieve call. */
    private static final class Result {
        final List<Title> titles;
        /**
         * Holds the Callback FLAG_ bits telling which source answered, for example FLAG_CACHE |
         * FLAG_MORE_CALLS for a cache answer that another answer will follow.
         */
        final int flags;
        final ConnectionError error;

        Result(List<Title> titles, int flags, ConnectionError error) {
            this.titles = titles;
            this.flags = flags;
            this.error = error;
        }
    }

    /**
     * A CopyOnWriteArrayList, because callbacks add to it while the test thread polls its size and
     * reads entries. It is an instance field, so each test method starts with it empty.
     */
    private final List<Result> _results = new CopyOnWriteArrayList<Result>();

    /**
     * Appends in arrival order, so index 0 is always the first answer and index 1 the second.
     */
    private void record(List<Title> titles, int flags, ConnectionError error) {
        _results.add(new Result(titles, flags, error));
    }

    @Test
    public void titlesRequestedFromTheServerAreReadBackFromTheDatabase() throws Exception {
        startController(false);
        TitleServiceImpl titles = new TitleServiceImpl(RuntimeEnvironment.getApplication());
        final List<Title> fromDatabase = new CopyOnWriteArrayList<Title>();

        // FLAG_WEBSERVICE with NO_LIMIT and NO_OFFSET asks the web service for the whole list; the
        // lambda drops limit and offset because no assertion uses them.
        titles.retrieveTitles(Callback.FLAG_WEBSERVICE, Callback.NO_LIMIT, Callback.NO_OFFSET,
                (data, flags, limit, offset, error) -> record(data, flags, error));
        awaitNotEmpty(_results);
        // The lookup by id runs only after the web answer has arrived, since the title it should
        // find in the database is the one that answer stored.
        titles.getTitleWithId("darkjuju", new TitleServiceListener() {
            @Override
            public void onRequestTitleGot(Title title, ConnectionError error) {
                fromDatabase.add(title);
            }

            @Override
            public void onRequestTitlesGot(List<Title> list, ConnectionError error) {
            }
        });
        awaitNotEmpty(fromDatabase);

        // The error is checked by getType, not for null: a successful answer still carries a
        // ConnectionError whose type is NoError.
        assertEquals(ConnectionError.ConnectionErrorType.NoError, _results.get(0).error.getType());
        assertEquals(1, _results.get(0).titles.size());
        assertEquals("Dark Juju", _results.get(0).titles.get(0).getName());
        assertEquals("Dark Juju", fromDatabase.get(0).getName());
        assertEquals("fr", fromDatabase.get(0).getLanguageCode());
    }

    @Test
    public void anUpToDateRequestIsServedFromTheCacheWithoutAWebRequest() throws Exception {
        startController(false);
        TitleServiceImpl titles = new TitleServiceImpl(RuntimeEnvironment.getApplication());

        // A REQUEST_DEFAULT call with limit 10 and offset 0 gives two callbacks, so the wait is
        // for a size of at least 2 before the same request is repeated.
        titles.retrieveTitles(Callback.REQUEST_DEFAULT, 10, 0, (data, flags, limit, offset, error) -> record(data, flags, error));
        await(() -> _results.size() >= 2);
        // Repeating the request only after both first answers have arrived means the cache already
        // holds the web service's title when this call reads it.
        titles.retrieveTitles(Callback.REQUEST_DEFAULT, 10, 0, (data, flags, limit, offset, error) -> record(data, flags, error));
        await(() -> _results.size() >= 3);
        // Without this pause the size check below could pass before a late web answer added a
        // fourth entry.
        Thread.sleep(300); // a web request, if one were made, would answer by now

        // first call: the (empty) database, then the web service
        assertEquals(Callback.FLAG_CACHE | Callback.FLAG_MORE_CALLS, _results.get(0).flags);
        assertTrue(_results.get(0).titles.isEmpty());
        assertEquals(Callback.FLAG_WEBSERVICE, _results.get(1).flags);
        assertEquals(1, _results.get(1).titles.size());
        // second call: only the cache, holding what the web service gave
        assertEquals(3, _results.size());
        assertEquals(Callback.FLAG_CACHE, _results.get(2).flags);
        assertEquals("darkjuju", _results.get(2).titles.get(0).getId());
    }

    @Test
    public void aFailedTitleRequestGivesTheServersError() throws Exception {
        startController(false);
        TitleServiceImpl titles = new TitleServiceImpl(RuntimeEnvironment.getApplication());

        titles.retrieveTitleByBundleID("no-such-title", Callback.FLAG_WEBSERVICE,
                (data, flags, ids, error) -> record(data, flags, error));
        awaitNotEmpty(_results);

        assertEquals(ConnectionError.ConnectionErrorType.NoTitleFoundError, _results.get(0).error.getType());
        // A failed lookup still hands over a list; its first element is null rather than the list
        // being empty.
        assertNull(_results.get(0).titles.get(0));
    }

    @Test
    public void favouritesAreKeptInTheDatabase() throws Exception {
        startController(false);
        final TitleServiceImpl titles = new TitleServiceImpl(RuntimeEnvironment.getApplication());
        // setFavorite takes effect asynchronously, so each change is followed by polling
        // isFavorite instead of asserting at once.
        assertFalse(titles.isFavorite("darkjuju"));

        titles.setFavorite("darkjuju", true);
        await(() -> titles.isFavorite("darkjuju"));
        titles.setFavorite("darkjuju", false);
        await(() -> !titles.isFavorite("darkjuju"));
    }
}
