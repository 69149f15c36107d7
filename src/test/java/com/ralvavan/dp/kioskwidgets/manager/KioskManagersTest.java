/*
 * Builds the kiosk managers (issue, category, title, subscription) and FeaturedItemsController on
 * fresh kiosk kit services and checks them end to end. setUp clears the download and featured-item
 * singletons, starts and connects the controller, and waits for the connect answer. Tests then
 * reach issues through listIssues or retrieveIssuesForTitleId. An issue's answers arrive twice,
 * database first and then server, and are collected by the Answers proxy. The download, read,
 * delete, cancel and buy steps then act on the IssueKiosk objects from those answers and poll
 * their SourceKiosk state.
 */
package com.ralvavan.dp.kioskwidgets.manager;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitTestSupport;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.category.CategoryServiceImpl;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.subscription.SubscriptionServiceImpl;
import com.ralvavan.dp.kioskkit.service.title.TitleServiceImpl;
import com.ralvavan.dp.kioskwidgets.featureditem.FeaturedItemsController;
import com.ralvavan.dp.kioskwidgets.manager.category.CategoryManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.category.listener.CategoryManagerRequestListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.issue.listener.IssueManagerRequestListener;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerImpl;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The managers a kiosk screen builds on the kiosk kit services, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskManagersTest {

    private Context _context;
    private KioskKitController _kk;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before the controller starts, so code that checks
        // the storage state sees it as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the static instances makes the next getInstance build a new object with this
        // test's context, instead of reusing one left over from an earlier test.
        ReflectionHelpers.setStaticField(ZaveDownloadManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FeaturedItemsController.class, "sInstance", null);
        _context = RuntimeEnvironment.getApplication();
        _kk = KioskKitTestSupport.startController(false);
        // connect reports once through the callback; waiting for that makes every test start with
        // a connected controller.
        final List<ConnectionError> connected = new ArrayList<>();
        _kk.connect(connected::add);
        await(() -> !connected.isEmpty());
    }

    /** Issues of a title, as a kiosk screen gets them: a list of IssueKiosk per answer. */
    @SuppressWarnings("unchecked")
    private static class Answers {
        final List<List<IssueKiosk>> lists = new ArrayList<>();
        final List<ConnectionError> errors = new ArrayList<>();
        /**
         * The dynamic proxy implements the whole listener interface but records only the title
         * answer. Its arguments are (titleId, list, params, error), which is why indexes 1 and 3
         * are taken. Every other method does nothing and returns null.
         */
        final IssueManagerRequestListener listener = (IssueManagerRequestListener) Proxy.newProxyInstance(Answers.class.getClassLoader(),
                new Class<?>[] {IssueManagerRequestListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRequestIssueKiosksForTitleGot")) {
                        lists.add((List<IssueKiosk>) args[1]);
                        errors.add((ConnectionError) args[3]);
                    }
                    return null;
                });
    }

    /**
     * The issue service is set before initialize is called, so the manager has its service when it
     * initializes. The reader callback passed here is what read() later calls with the data path.
     */
    private IssueManagerImpl newIssueManager(IssueManagerImpl.OnReaderCalledListener reader) {
        IssueManagerImpl manager = new IssueManagerImpl(_context);
        manager.setIssueService(new IssueServiceImpl(_context));
        manager.initialize(_context, reader, null);
        return manager;
    }

    /**
     * A linear search by id; throwing AssertionError with the id makes a missing issue fail the
     * test with a readable message.
     */
    private static IssueKiosk find(List<IssueKiosk> issues, String id) {
        for (IssueKiosk issue : issues) {
            if (issue.getId().equals(id)) {
                return issue;
            }
        }
        throw new AssertionError("no issue " + id);
    }

    /** The issues of the title, once the caller has fetched the free issue with its source. */
    private Answers listIssues(IssueManagerImpl manager) throws Exception {
        // One list counts both preparatory answers: its size reaches 1 after the titles arrive and
        // 2 after the free issue and its source arrive, so each await knows which step finished.
        final List<Object> fetched = new ArrayList<>();
        _kk.requestAllTitles((titles, error) -> fetched.add(error));
        await(() -> !fetched.isEmpty());
        _kk.requestIssueAndSource("darkjuju-001", "darkjuju", null, (issue, source, error) -> fetched.add(issue));
        await(() -> fetched.size() == 2);
        final Answers answers = new Answers();
        // Exactly two answers are awaited: the local database first, then the server. Callers use
        // lists.get(1) when they need the server's IssueKiosk objects.
        manager.retrieveIssuesForTitleId("darkjuju", answers.listener);
        await(() -> answers.lists.size() == 2);
        return answers;
    }

    @Test
    public void listDownloadReadAndDeleteAnIssue() throws Exception {
        final List<String> readerPaths = new ArrayList<>();
        IssueManagerImpl manager = newIssueManager((activity, issue, sourceId, zaveId, dataPath, extras) -> readerPaths.add(dataPath));
        Answers answers = listIssues(manager);
        // The database answer has a null error and, after the fetch above, one issue. The server
        // answer has a NoError error and also lists the second issue.
        assertNull("the local database answers first", answers.errors.get(0));
        assertEquals(1, answers.lists.get(0).size());
        assertEquals(ConnectionError.ConnectionErrorType.NoError, answers.errors.get(1).getType());
        assertEquals("Dark Juju #2", find(answers.lists.get(1), "darkjuju-002").getName());
        final IssueKiosk issue = find(answers.lists.get(1), "darkjuju-001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The download runs asynchronously; polling isDownloaded on the CONTENT source, then
        // checking a global progress of 100, confirms it completed.
        manager.download(activity, issue, null);
        final SourceKiosk source = issue.getSourceKiosk(SourceInfo.SourceType.CONTENT);
        await(() -> source.isDownloaded());
        assertEquals(100, source.getGlobalDownloadProgress());

        // read hands the downloaded data path to the reader callback from newIssueManager; the
        // test expects a document.xml file inside that directory and the issue marked read.
        manager.read(activity, issue, source.getId(), null);
        await(() -> !readerPaths.isEmpty());
        assertTrue(new File(readerPaths.get(0), "document.xml").isFile());
        assertTrue(issue.isRead());

        // Deleting must remove the downloaded directory itself; the path captured by the reader
        // callback is reused to check that it no longer exists.
        manager.deleteZave(issue, source.getId(), null);
        await(() -> !source.isDownloaded());
        assertFalse(new File(readerPaths.get(0)).exists());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        IssueManagerImpl manager = newIssueManager(null);
        // The server answer (index 1) is used because its IssueKiosk carries the CONTENT source
        // that download and cancel act on.
        final IssueKiosk issue = find(listIssues(manager).lists.get(1), "darkjuju-001");
        final SourceKiosk source = issue.getSourceKiosk(SourceInfo.SourceType.CONTENT);

        manager.download(_context, issue, null);
        // Waiting for isDownloading before cancelling makes the cancel hit a download in progress
        // rather than one that has not started.
        await(() -> source.isDownloading());
        manager.cancelDownload(_context, issue, null);
        await(() -> !source.isDownloading());
        assertFalse(source.isDownloaded());
    }

    @Test
    public void buyingIsRefusedUnpaid() throws Exception {
        IssueManagerImpl manager = newIssueManager(null);
        final Answers answers = new Answers();
        manager.retrieveIssuesForTitleId("darkjuju", answers.listener);
        // Only the first answer is awaited here and searched for the second issue, with no prior
        // fetch of the free issue.
        await(() -> !answers.lists.isEmpty());
        IssueKiosk issue = find(answers.lists.get(0), "darkjuju-002");
        final List<ConnectionError> failed = new ArrayList<>();

        manager.buy(Robolectric.buildActivity(Activity.class).setup().get(), issue, SourceInfo.SourceType.CONTENT,
                SourceInfo.SourceFormatType.AVEMAG, new KioskKitPurchaseListener() {
                    @Override
                    public void onPurchaseCompleted(String requestId, String productId) {
                        // A completed purchase fails the test at once; the test only passes once
                        // onPurchaseFailed has delivered an error.
                        throw new AssertionError("bought unpaid");
                    }

                    @Override
                    public void onPurchaseFailed(String requestId, ConnectionError error, boolean shown) {
                        failed.add(error);
                    }
                });

        await(() -> !failed.isEmpty());
        // After the failure the cached IssueKiosk must still not be acquired, so a refused
        // purchase leaves no ownership behind.
        assertFalse(manager.getIssueKioskFromCache("darkjuju-002").isAcquired());
    }

    @Test
    public void categoryAndTitleManagersListTheCatalogue() throws Exception {
        CategoryManagerImpl categories = new CategoryManagerImpl(_context);
        categories.setCategoryService(new CategoryServiceImpl(_context));
        final List<String> seen = new ArrayList<>();
        // Each sub-category is recorded as parent/child, with the parent taken from args[0], for
        // example "comics/free".
        categories.retrieveSubcategoriesForCategory("comics", 0, 10, (CategoryManagerRequestListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CategoryManagerRequestListener.class}, (proxy, method, args) -> {
                    // For any other listener method the loop runs over an empty list, so only the
                    // sub-category answer adds entries.
                    for (Object category : method.getName().equals("onRequestSubCategoriesForCategoryGot") ? (List<?>) args[1] : new ArrayList<>()) {
                        seen.add(args[0] + "/" + ((Category) category).getId());
                    }
                    return null;
                }));
        TitleManagerImpl titles = new TitleManagerImpl(_context);
        titles.setTitleService(new TitleServiceImpl(_context));
        titles.retrieveTitles(Callback.REQUEST_DEFAULT, (List<Title> list, int flags, ConnectionError error) -> {
            // A null title list is treated as empty, so a callback that carries only an error adds
            // nothing instead of throwing.
            for (Title title : list == null ? new ArrayList<Title>() : list) {
                seen.add(title.getName());
            }
        });

        // Both managers run concurrently; the single await passes only once each has delivered its
        // expected entry.
        await(() -> seen.contains("comics/free") && seen.contains("Dark Juju"));
    }

    @Test
    public void subscribingIsMappedToItsPurchaseCallbackType() throws Exception {
        // initialize runs before the subscription service is set, and both run before the first
        // subscribe.
        SubscriptionManagerImpl subscriptions = new SubscriptionManagerImpl(_context);
        subscriptions.initialize(_context);
        subscriptions.setSubscriptionService(new SubscriptionServiceImpl(_context));
        final List<String> results = new ArrayList<>();

        // An unknown SKU is expected to give NO_PRODUCT with a null title id, which the string
        // concatenation prints as "null".
        subscriptions.subscribe("no.such.sku", (product, titleId, type) -> results.add(titleId + " " + type));
        await(() -> results.size() == 1);
        // The second subscribe starts only after the first answer, so results holds the two
        // outcomes in call order.
        subscriptions.subscribe("com.avecomics.darkjujuapp.subscription.month", (product, titleId, type) -> results.add(titleId + " " + type));
        await(() -> results.size() == 2);

        assertEquals("null " + PurchaseCallbackType.NO_PRODUCT, results.get(0));
        // The known monthly SKU resolves to its title, but the purchase itself is expected to end
        // with ERROR.
        assertEquals("darkjuju " + PurchaseCallbackType.ERROR, results.get(1));
    }

    @Test
    public void featuredItemsAreCachedBetweenTwoRequests() throws Exception {
        final List<List<FeaturedItem>> got = new ArrayList<>();
        FeaturedItemsController.FeaturedItemListener listener = new FeaturedItemsController.FeaturedItemListener() {
            @Override
            public void onFeaturedItemRetrieved(List<FeaturedItem> items) {
                got.add(items);
            }

            @Override
            public void onFeaturedItemRequestFailed(ConnectionError error) {
                throw new AssertionError(error.getMessage());
            }
        };
        FeaturedItemsController featured = FeaturedItemsController.getInstance();

        // The first request reaches the server and must return the one featured item whose id is
        // "feat-1".
        featured.updateFeaturedItemsFromServer(_context, null, listener);
        await(() -> got.size() == 1);
        assertEquals("feat-1", got.get(0).get(0).getId());
        featured.updateFeaturedItemsFromServer(_context, null, listener);
        await(() -> got.size() == 2);

        // assertSame checks identity: within the delay, the second request hands back the very
        // list object of the first answer.
        assertSame("the second request is answered from the cache", got.get(0), got.get(1));
        assertEquals(1, featured.getFeaturedItemsFromCache(_context, null).size());
        // A delay of 0 ms makes the next request go to the server again, which gives a new list
        // object.
        ReflectionHelpers.setStaticField(FeaturedItemsController.class, "DELAY_BETWEEN_TWO_REQUESTS_IN_MS", 0L);
        featured.updateFeaturedItemsFromServer(_context, null, listener);
        await(() -> got.size() == 3);
        assertNotSame("once the delay is over, the server is asked again", got.get(0), got.get(2));
        // Puts back 15 * 60 * 1000 = 900000 ms so later code sees the usual delay between two
        // server requests.
        ReflectionHelpers.setStaticField(FeaturedItemsController.class, "DELAY_BETWEEN_TWO_REQUESTS_IN_MS", 15 * 60 * 1000L);
    }
}
