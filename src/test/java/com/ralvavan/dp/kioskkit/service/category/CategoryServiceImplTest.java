/*
 * Fetches categories, titles, issues and featured items through the service classes from the
 * server process started by startController, then reads the same data back from the local
 * database. Each request's callback appends to a thread-safe list, and the test waits on that list
 * before its next step. In the first two tests, the controller's database getters are polled until
 * rows appear, and only then is a FLAG_CACHE request sent through a new service instance, so the
 * cached read can only see what the web-service read stored.
 */
package com.ralvavan.dp.kioskkit.service.category;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.awaitNotEmpty;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.startController;
import static org.junit.Assert.assertEquals;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.featureditem.FeaturedItemServiceImpl;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.title.TitleServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Categories, their titles and issues, and the featured items, as a kiosk screen gets them
 * through the services from the stand-in's catalogue, and read back from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryServiceImplTest {

    /**
     * Keeps the list's order, so the assertions below also check the order in which categories
     * arrive.
     */
    private static List<String> categoryIds(List<Category> categories) {
        List<String> ids = new ArrayList<String>();
        for (Category category : categories) {
            ids.add(category.getId());
        }
        return ids;
    }

    @Test
    public void rootCategoriesAndSubcategoriesAreRequestedAndCached() throws Exception {
        final KioskKitController kk = startController(false);
        CategoryServiceImpl categories = new CategoryServiceImpl(RuntimeEnvironment.getApplication());
        final List<List<Category>> roots = new CopyOnWriteArrayList<List<Category>>();
        final List<List<Category>> subcategories = new CopyOnWriteArrayList<List<Category>>();
        final List<List<Category>> fromDatabase = new CopyOnWriteArrayList<List<Category>>();

        // Root categories from the server, limit 10, offset 0.
        categories.retrieveAllRootCategories(Callback.FLAG_WEBSERVICE, 10, 0, (data, flags, limit, offset, error) -> roots.add(data));
        awaitNotEmpty(roots);
        categories.retrieveSubcategoriesInCategory("comics", Callback.FLAG_WEBSERVICE, 10, 0, (data, flags, limit, offset, error) -> subcategories.add(data));
        awaitNotEmpty(subcategories);
        // the listener hears of the answer before the database is written
        await(() -> !kk.getSubcategoriesForCategoryFromDatabase("comics", 10).isEmpty());
        // A new service instance with FLAG_CACHE, so the answer must come from what was stored,
        // not from state held by the first service object.
        new CategoryServiceImpl(RuntimeEnvironment.getApplication()).retrieveSubcategoriesInCategory("comics", Callback.FLAG_CACHE, 10, 0,
                (data, flags, limit, offset, error) -> fromDatabase.add(data));
        awaitNotEmpty(fromDatabase);

        // The server lists both comics and free as roots, while getAllRootCategories gives only
        // comics once the subcategory request has run; the test pins this difference.
        assertEquals(Arrays.asList("comics", "free"), categoryIds(roots.get(0)));
        assertEquals("Comics", roots.get(0).get(0).getName());
        assertEquals(Collections.singletonList("comics"), categoryIds(kk.getAllRootCategories(10)));
        // Comics has a single subcategory, free, both in the server answer and when read from the
        // database.
        assertEquals(Collections.singletonList("free"), categoryIds(subcategories.get(0)));
        assertEquals(Collections.singletonList("free"), categoryIds(fromDatabase.get(0)));
    }

    @Test
    public void titlesAndIssuesOfACategoryComeFromTheServerAndTheDatabase() throws Exception {
        final KioskKitController kk = startController(false);
        final List<List<Title>> titles = new CopyOnWriteArrayList<List<Title>>();
        final List<List<Issue>> issues = new CopyOnWriteArrayList<List<Issue>>();
        final List<List<Issue>> issuesFromDatabase = new CopyOnWriteArrayList<List<Issue>>();

        // Titles of comics from the server. This callback gets an id list in place of limit and
        // offset.
        new TitleServiceImpl(RuntimeEnvironment.getApplication()).retrieveTitlesInCategory("comics", Callback.FLAG_WEBSERVICE,
                (data, flags, ids, error) -> titles.add(data));
        awaitNotEmpty(titles);
        new IssueServiceImpl(RuntimeEnvironment.getApplication()).retrieveIssuesForCategory("free", Callback.FLAG_WEBSERVICE, 10, 0, null,
                (data, flags, limit, offset, error) -> issues.add(data));
        awaitNotEmpty(issues);
        // the listener hears of the answer before the database is written
        await(() -> !kk.getIssuesIdsForCategoryFromDatabase("free", 10).isEmpty());
        // The same request as above except for FLAG_CACHE, so a matching id shows that the issue
        // list for free was stored.
        new IssueServiceImpl(RuntimeEnvironment.getApplication()).retrieveIssuesForCategory("free", Callback.FLAG_CACHE, 10, 0, null,
                (data, flags, limit, offset, error) -> issuesFromDatabase.add(data));
        awaitNotEmpty(issuesFromDatabase);

        assertEquals(1, titles.get(0).size());
        assertEquals("darkjuju", titles.get(0).get(0).getId());
        assertEquals(1, issues.get(0).size());
        assertEquals("darkjuju-001", issues.get(0).get(0).getId());
        assertEquals(1, issuesFromDatabase.get(0).size());
        assertEquals("darkjuju-001", issuesFromDatabase.get(0).get(0).getId());
    }

    @Test
    public void featuredItemsOfTheDeviceKeyAreRequestedThenReadFromTheDatabase() throws Exception {
        KioskKitController kk = startController(false);
        // The key comes from the controller; the assertions below check that the returned item
        // carries the same key.
        String key = kk.getDefaultFeaturedItemKey();
        final List<List<FeaturedItem>> requested = new CopyOnWriteArrayList<List<FeaturedItem>>();
        final List<ConnectionError> errors = new CopyOnWriteArrayList<ConnectionError>();
        final List<List<FeaturedItem>> fromDatabase = new CopyOnWriteArrayList<List<FeaturedItem>>();

        // The request callback also records its error, so success is checked as well as the items.
        new FeaturedItemServiceImpl(RuntimeEnvironment.getApplication()).requestFeaturedItemsWithKey(key, (items, error) -> {
            requested.add(items);
            errors.add(error);
        });
        awaitNotEmpty(requested);
        // There is no wait for the database here, so the size check below needs the items to be
        // stored before the request callback runs.
        new FeaturedItemServiceImpl(RuntimeEnvironment.getApplication()).getFeaturedItemsWithKey(key, (items, error) -> fromDatabase.add(items));
        awaitNotEmpty(fromDatabase);

        assertEquals(ConnectionError.ConnectionErrorType.NoError, errors.get(0).getType());
        assertEquals(1, requested.get(0).size());
        assertEquals("feat-1", requested.get(0).get(0).getId());
        assertEquals(key, requested.get(0).get(0).getKey());
        assertEquals(1, fromDatabase.get(0).size());
        assertEquals("feat-1", fromDatabase.get(0).get(0).getId());
    }
}
