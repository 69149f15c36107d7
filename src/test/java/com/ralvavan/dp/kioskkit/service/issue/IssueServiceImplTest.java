/*
 * Fetches issues through IssueServiceImpl and the controller from the server process started by
 * startController, and checks both the server answers and what was stored locally. Retrieve
 * callbacks with different parameter lists all feed record, which appends a Result to _results.
 * Each test therefore waits on that list's size and reads the results by index in request order.
 * The ids helper sorts, so id comparisons ignore the order the server or database uses.
 */
package com.ralvavan.dp.kioskkit.service.issue;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.awaitNotEmpty;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.startController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.model.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Issues as a kiosk screen gets them through IssueServiceImpl and the controller: by ids and read
 * back from the database, page by page, by simple query, by search, and their image URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueServiceImplTest {

    private static final ConnectionError.ConnectionErrorType NO_ERROR = ConnectionError.ConnectionErrorType.NoError;

    /** One callback of a retrieve call. */
    private static final class Result {
        final List<Issue> issues;
        final int flags;
        final ConnectionError error;

        Result(List<Issue> issues, int flags, ConnectionError error) {
            this.issues = issues;
            this.flags = flags;
            this.error = error;
        }
    }

    /**
     * An instance field, and JUnit makes a new instance for each test method, so every test starts
     * with an empty list.
     */
    private final List<Result> _results = new CopyOnWriteArrayList<Result>();

    private void record(List<Issue> issues, int flags, ConnectionError error) {
        _results.add(new Result(issues, flags, error));
    }

    private static List<String> ids(List<Issue> issues) {
        List<String> ids = new ArrayList<String>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        // Sorted, so the result is compared as a set of ids whatever order they arrive in.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void issuesByIdsAreRequestedThenReadFromTheDatabaseWithTheirImageUrls() throws Exception {
        KioskKitController kk = startController(false);
        IssueServiceImpl issues = new IssueServiceImpl(RuntimeEnvironment.getApplication());
        List<String> wanted = Arrays.asList("darkjuju-001", "darkjuju-002");

        // The first call must reach the server; the FLAG_CACHE call below is sent only after its
        // callback, so it can be answered from what the first call stored.
        issues.retrieveIssues(wanted, Callback.FLAG_WEBSERVICE, (data, flags, idList, error) -> record(data, flags, error));
        awaitNotEmpty(_results);
        issues.retrieveIssues(wanted, Callback.FLAG_CACHE, (data, flags, idList, error) -> record(data, flags, error));
        await(() -> _results.size() >= 2);

        assertEquals(NO_ERROR, _results.get(0).error.getType());
        assertEquals(wanted, ids(_results.get(0).issues));
        // The flags handed back carry FLAG_CACHE, showing the second answer came from the
        // database.
        assertEquals(Callback.FLAG_CACHE, _results.get(1).flags);
        assertEquals(wanted, ids(_results.get(1).issues));
        // getIssue returns the stored issue directly, so it also depends on the first request
        // having been stored.
        Issue first = kk.getIssue("darkjuju-001");
        assertEquals("Dark Juju #1", first.getName());
        assertEquals("darkjuju", first.getTitleBundleId());
        assertTrue(first.isFree());
        String cover = kk.getCoverUrl(first);
        assertTrue(cover, cover.startsWith("http://127.0.0.1:8765/") && cover.contains("darkjuju-001-cover"));
    }

    @Test
    public void issuesOfATitleComePageByPage() throws Exception {
        startController(false);
        IssueServiceImpl issues = new IssueServiceImpl(RuntimeEnvironment.getApplication());

        // Limit 1 with offset 0, then offset 1: two pages of one issue each.
        issues.retrieveIssuesForTitle("darkjuju", Callback.FLAG_WEBSERVICE, 1, 0, (data, flags, limit, offset, error) -> record(data, flags, error));
        awaitNotEmpty(_results);
        issues.retrieveIssuesForTitle("darkjuju", Callback.FLAG_WEBSERVICE, 1, 1, (data, flags, limit, offset, error) -> record(data, flags, error));
        await(() -> _results.size() >= 2);

        assertEquals(1, _results.get(0).issues.size());
        // With two issues and limit 1, offset 0 leaves one more, so FLAG_MORE_TO_LOAD is set;
        // offset 1 leaves none, so it is cleared.
        assertTrue((_results.get(0).flags & Callback.FLAG_MORE_TO_LOAD) != 0);
        assertEquals(1, _results.get(1).issues.size());
        assertEquals(0, _results.get(1).flags & Callback.FLAG_MORE_TO_LOAD);
        List<Issue> both = new ArrayList<Issue>(_results.get(0).issues);
        both.addAll(_results.get(1).issues);
        // Together the two pages hold both issues, with no overlap.
        assertEquals(Arrays.asList("darkjuju-001", "darkjuju-002"), ids(both));
    }

    @Test
    public void simpleQueryAndSearchFindTheServedIssues() throws Exception {
        KioskKitController kk = startController(false);
        IssueServiceImpl issues = new IssueServiceImpl(RuntimeEnvironment.getApplication());
        final List<Map<String, List<Issue>>> byTitle = new CopyOnWriteArrayList<Map<String, List<Issue>>>();

        // One TitleQuery for darkjuju with no issue filter, limit 10, offset 0. The answer is a
        // map keyed by title id.
        kk.requestIssuesWithSimpleQuery(Collections.singletonList(new TitleQuery("darkjuju", TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone, 10, 0)),
                (map, requestInfos, error) -> byTitle.add(map));
        awaitNotEmpty(byTitle);
        // Search for "paid"; only darkjuju-002 is expected to match.
        issues.retrieveIssuesWithSearchTerm("paid", Callback.FLAG_WEBSERVICE, null, (data, flags, query, error) -> record(data, flags, error));
        awaitNotEmpty(_results);

        assertEquals(Arrays.asList("darkjuju-001", "darkjuju-002"), ids(byTitle.get(0).get("darkjuju")));
        assertEquals(NO_ERROR, _results.get(0).error.getType());
        assertEquals(Collections.singletonList("darkjuju-002"), ids(_results.get(0).issues));
    }

    @Test
    public void aFailedIssueRequestGivesTheServersError() throws Exception {
        startController(false);
        IssueServiceImpl issues = new IssueServiceImpl(RuntimeEnvironment.getApplication());

        // An unknown title id. A callback must still arrive and carry a non-success error, or
        // awaitNotEmpty times out.
        issues.retrieveIssuesForTitle("no-such-title", Callback.FLAG_WEBSERVICE, 10, 0, (data, flags, limit, offset, error) -> record(data, flags, error));
        awaitNotEmpty(_results);

        assertTrue(_results.get(0).error.getType() != NO_ERROR);
    }
}
