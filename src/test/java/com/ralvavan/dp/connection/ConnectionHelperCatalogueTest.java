/*
 * Exercises ConnectionHelper's catalogue requests against the local kiosk server's fixed
 * catalogue: one title with two issues, the free one in FREE_ISSUE and the other one, two
 * categories, one featured item and one store model. Each test takes a connected helper from
 * connectedHelper(), lets the callback store its result in an AtomicReference and asserts on what
 * await(...) returns. The listeners throw on callbacks that must not be called. Issue sources are
 * read after the free issue is added to the account, since the server refuses sources of issues
 * the account has not acquired. Two cases build model objects straight from maps, with no server
 * at all.
 */
package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.ConnectionTestSupport.assertErrorType;
import static com.ralvavan.dp.connection.ConnectionTestSupport.assertNoError;
import static com.ralvavan.dp.connection.ConnectionTestSupport.await;
import static com.ralvavan.dp.connection.ConnectionTestSupport.connectedHelper;
import static com.ralvavan.dp.connection.ConnectionTestSupport.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.avecomics.darkjujuapp.R;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo.StoreElementType;
import com.ralvavan.dp.connection.model.storemodel.StoreElementListInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.utils.zave.ZavePart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The catalogue jobs of ConnectionHelper (titles, issues, sources, categories, search,
 * featured items, store model, image URLs) against the kiosk server stand-in's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperCatalogueTest {

    /**
     * The issue the server lets any account add for free; the source tests acquire it through
     * addFreeIssueToCurrentAccount before asking for its source.
     */
    private static final String FREE_ISSUE = "darkjuju-001";

    @Test
    public void titlesAndIssuesAllPaginatedLatestAndByIds() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<List<TitleInfo>> titles = new AtomicReference<>();
        // With these arguments the helper is expected to answer through onPaginatedTitlesGot; the
        // non-paginated callback throws an AssertionError.
        helper.getAllTitles(false, 1, 0, new AllTitlesPaginatedListener() {
            @Override
            public void onPaginatedTitlesGot(List<TitleInfo> result, ConnectionError error, boolean moreToLoad) {
                assertNoError(error);
                titles.set(result);
            }

            @Override
            public void onAllTitlesFinished(List<TitleInfo> result, ConnectionError error) {
                throw new AssertionError("the paginated callback is expected");
            }
        });
        assertEquals(1, await(titles).size());
        assertEquals("darkjuju", titles.get().get(0).getId());
        // The title returned in the page also carries both of its issues.
        assertEquals(2, titles.get().get(0).getIssues().size());

        AtomicReference<Object[]> page = new AtomicReference<>();
        helper.getIssuesForTitle("darkjuju", null, IssueAvailability.All, null, new AllIssuesPaginatedListener() {
            @Override
            public void onAllIssuesFinished(String titleId, List<IssueInfo> issues, boolean moreToLoad, ConnectionError error) {
                assertNoError(error);
                page.set(new Object[] {titleId, ids(issues), moreToLoad});
            }

            @Override
            public void onAllIssuesFinished(String titleId, List<IssueInfo> issues, ConnectionError error) {
                throw new AssertionError("the paginated callback is expected");
            }
        }, 1, 1);
        // The title id, the issue ids and moreToLoad are compared as one list: only the free
        // issue, and nothing more to load.
        assertEquals(Arrays.asList("darkjuju", Arrays.asList(FREE_ISSUE), false), Arrays.asList(await(page)));

        AtomicReference<List<String>> forSale = new AtomicReference<>();
        // Each availability filter is checked on its own; ComingSoon is the only one returning
        // both issues, the other issue first.
        helper.getIssuesForTitle("darkjuju", null, IssueAvailability.ReadyForSale, null, (titleId, issues, error) -> forSale.set(ids(issues)));
        assertEquals(Arrays.asList(FREE_ISSUE), await(forSale));
        AtomicReference<List<String>> comingSoon = new AtomicReference<>();
        helper.getIssuesForTitle("darkjuju", null, IssueAvailability.ComingSoon, null, (titleId, issues, error) -> comingSoon.set(ids(issues)));
        assertEquals(Arrays.asList("darkjuju-002", FREE_ISSUE), await(comingSoon));
        AtomicReference<List<String>> soldOut = new AtomicReference<>();
        helper.getIssuesForTitle("darkjuju", null, IssueAvailability.SoldOut, null, (titleId, issues, error) -> soldOut.set(ids(issues)));
        assertEquals(Arrays.asList(FREE_ISSUE), await(soldOut));

        AtomicReference<List<String>> latest = new AtomicReference<>();
        // The variable name marks this instant as lying between the release times of the two
        // issues, so the latest issue up to it is the free one.
        Date betweenTheTwoIssues = new Date(1766000000000L);
        helper.getLatestIssueForTitle("darkjuju", betweenTheTwoIssues, IssueAvailability.All, (titleId, issues, error) -> latest.set(ids(issues)));
        assertEquals(Arrays.asList(FREE_ISSUE), await(latest));

        AtomicReference<List<String>> byIds = new AtomicReference<>();
        // The ids are returned in the order they were asked for.
        helper.getIssuesById(Arrays.asList("darkjuju-002", FREE_ISSUE), null, (issues, error) -> {
            assertNoError(error);
            byIds.set(ids(issues));
        });
        assertEquals(Arrays.asList("darkjuju-002", FREE_ISSUE), await(byIds));
    }

    @Test
    public void addFreeIssueAcquiresTheAppsPublicIssue() {
        ConnectionHelper helper = connectedHelper();
        // The issue id is read from the app's string resources, so the test follows whatever issue
        // the app is configured to offer for free.
        String issueId = RuntimeEnvironment.getApplication().getString(R.string.afdptzr_public_issue_id);
        AtomicReference<ConnectionError> added = new AtomicReference<>();
        helper.addFreeIssueToCurrentAccount(issueId, (id, error, requestId) -> {
            assertEquals(issueId, id);
            added.set(error);
        });
        assertNoError(await(added));

        AtomicReference<List<IssueInfo>> purchased = new AtomicReference<>();
        helper.getPurchasedIssues((issues, error) -> purchased.set(issues));
        assertEquals(Arrays.asList(issueId), ids(await(purchased)));
        // The purchased list flags the added issue as acquired.
        assertTrue(purchased.get().get(0).isAcquired());
    }

    /**
     * The free issue is added first; without it the source is refused, as
     * sourceOfAnIssueNotAcquiredOrUnknownIsRefused shows.
     */
    @Test
    public void issueSourcesSingleAndMultiPart() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<ConnectionError> added = new AtomicReference<>();
        helper.addFreeIssueToCurrentAccount(FREE_ISSUE, (id, error, requestId) -> added.set(error));
        assertNoError(await(added));

        AtomicReference<Object[]> multi = new AtomicReference<>();
        helper.getSourceForIssue(FREE_ISSUE, ConnectionHelper.ISSUE_KIND_MULTIPART, null,
                (issueId, source, hash, kind, error, parts) -> multi.set(new Object[] {issueId, source, hash, kind, error, parts}));
        Object[] m = await(multi);
        assertNoError((ConnectionError) m[4]);
        assertEquals(FREE_ISSUE, m[0]);
        // For a multi-part source the single source URL is the first part's archive.
        assertEquals("http://127.0.0.1:8765/media/issues/darkjuju-001/part1.zip", m[1]);
        // Only the hash's length is checked, not its value.
        assertEquals(32, ((String) m[2]).length());
        assertEquals(ConnectionHelper.ISSUE_KIND_MULTIPART, m[3]);
        List<String> partUrls = new ArrayList<>();
        // The parts come as ZavePart objects; every one needs a positive size, and with all sizes
        // known ZaveState.weights shares progress by archive size rather than equally.
        for (ZavePart part : (List<ZavePart>) m[5]) {
            partUrls.add(part.getResource() + " " + part.getUrl());
            assertTrue(part.getSize() > 0);
        }
        assertEquals(Arrays.asList("part1 http://127.0.0.1:8765/media/issues/darkjuju-001/part1.zip",
                "part2 http://127.0.0.1:8765/media/issues/darkjuju-001/part2.zip"), partUrls);

        // A null kind gives ISSUE_KIND_DEFAULT with the same source URL and hash but no parts
        // list.
        AtomicReference<Object[]> single = new AtomicReference<>();
        helper.getSourceForIssue(FREE_ISSUE, null, null,
                (issueId, source, hash, kind, error, parts) -> single.set(new Object[] {source, hash, kind, error, parts}));
        Object[] s = await(single);
        assertNoError((ConnectionError) s[3]);
        assertEquals(m[1], s[0]);
        assertEquals(m[2], s[1]);
        assertEquals(ConnectionHelper.ISSUE_KIND_DEFAULT, s[2]);
        assertNull(s[4]);

        AtomicReference<SourceInfo> info = new AtomicReference<>();
        // getIssueAndSource still reports the source as MULTI_PART with both parts, although no
        // kind was asked for.
        helper.getIssueAndSource(FREE_ISSUE, null, null, null, null, (issue, source, error) -> {
            assertNoError(error);
            info.set(source);
        });
        assertEquals(SourceInfo.SourceKind.MULTI_PART, await(info).getKind());
        assertEquals(m[2], info.get().getHash());
        assertEquals(2, info.get().getParts().size());
    }

    @Test
    public void sourceOfAnIssueNotAcquiredOrUnknownIsRefused() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<ConnectionError> notAcquired = new AtomicReference<>();
        // This issue was never added to this account, so its source is refused, while adding an id
        // the catalogue lacks gives IssueNotFoundError.
        helper.getSourceForIssue("darkjuju-002", null, null, (issueId, source, hash, kind, error, parts) -> notAcquired.set(error));
        assertErrorType(ConnectionErrorType.IssueNotAcquiredError, await(notAcquired));

        AtomicReference<ConnectionError> unknown = new AtomicReference<>();
        helper.addFreeIssueToCurrentAccount("no-such-issue", (id, error, requestId) -> unknown.set(error));
        assertErrorType(ConnectionErrorType.IssueNotFoundError, await(unknown));
    }

    @Test
    public void categoriesNavigationMenuAndSearch() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<List<String>> all = new AtomicReference<>();
        helper.getAllCategories((categories, error) -> {
            assertNoError(error);
            all.set(categoryIds(categories));
        });
        // Category ids come back in the order the server sends them.
        assertEquals(Arrays.asList("comics", "free"), await(all));

        AtomicReference<CategoryInfo> comics = new AtomicReference<>();
        helper.getCategoryById("comics", (category, error) -> comics.set(category));
        // The comics category reports two items and one subcategory.
        assertEquals(2, await(comics).getItemsCount());
        assertEquals(1, comics.get().getSubcategoriesCount());

        AtomicReference<List<String>> freeIssues = new AtomicReference<>();
        // Only the issues callback is allowed; the listener throws on titles, subcategories, no
        // items or an error, so any other route fails.
        helper.getItemsForCategoryWithId("free", null, 0, 0, true, IssueAvailability.All,
                ConnectionHelper.CategoryItemsType.DEFAULT, new ItemsForCategoryListener() {
                    @Override
                    public void onIssuesForCategoryFinished(List<IssueInfo> issues, List<CategoryInfo> subcategories, HashMap<String, Object> info, ConnectionError error) {
                        freeIssues.set(ids(issues));
                    }

                    @Override
                    public void onTitlesForCategoryFinished(List<TitleInfo> titles, List<CategoryInfo> subcategories, HashMap<String, Object> info, ConnectionError error) {
                        throw new AssertionError("titles");
                    }

                    @Override
                    public void onSubcategoriesForCategoryFinished(List<CategoryInfo> subcategories, HashMap<String, Object> info, ConnectionError error) {
                        throw new AssertionError("subcategories");
                    }

                    @Override
                    public void onNoItems(HashMap<String, Object> info, ConnectionError error) {
                        throw new AssertionError("no items");
                    }

                    @Override
                    public void onError(ConnectionError error) {
                        throw new AssertionError(error.getMessage());
                    }
                });
        assertEquals(Arrays.asList(FREE_ISSUE), await(freeIssues));

        AtomicReference<List<?>> menu = new AtomicReference<>();
        helper.getNavigationMenu((items, error) -> menu.set(items));
        assertEquals(1, await(menu).size());
        // The menu items come as a List<?>; the one entry is cast to CategoryInfo to read its id.
        assertEquals("comics", ((CategoryInfo) menu.get().get(0)).getCategoryId());

        AtomicReference<List<String>> issues = new AtomicReference<>();
        // Each search finds exactly one match: the free issue, the title and the free category.
        helper.searchIssuesWithTerm("juju free", null, (result, error) -> issues.set(ids(result)));
        assertEquals(Arrays.asList(FREE_ISSUE), await(issues));
        AtomicReference<List<TitleInfo>> titles = new AtomicReference<>();
        helper.searchTitlesWithTerm("comic series", null, (result, error) -> titles.set(result));
        assertEquals("darkjuju", await(titles).get(0).getId());
        AtomicReference<List<String>> categories = new AtomicReference<>();
        helper.searchCategoriesWithTerm("free", null, (result, error) -> categories.set(categoryIds(result)));
        assertEquals(Arrays.asList("free"), await(categories));
    }

    @Test
    public void featuredItemsAndStoreModel() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<List<FeaturedItemInfo>> featured = new AtomicReference<>();
        // The featured request is made for a device type and a language, and its one item is
        // checked by id.
        helper.getFeaturedItems("phone", "fr", (applicationId, featuredId, items, error) -> {
            assertNoError(error);
            featured.set(items);
        });
        assertEquals(1, await(featured).size());
        assertEquals("feat-1", featured.get().get(0).getId());

        AtomicReference<StoreModelInfo> model = new AtomicReference<>();
        // Asking with Locale.FRENCH returns the model with its French display name and one store
        // element; the list callback throws.
        helper.getStoreModelWithKeyAndLocale("home", Locale.FRENCH, new StoreModelInfoListener() {
            @Override
            public void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> extras, ConnectionError error) {
                assertNoError(error);
                model.set(storeModelInfo);
            }

            @Override
            public void onStoreModelInfoListRetrieved(List<StoreModelInfo> storeModelInfos, HashMap<String, Object> extras, ConnectionError error) {
                throw new AssertionError("one model is expected");
            }
        });
        assertEquals("home", await(model).getKey());
        assertEquals("Accueil", model.get().getDisplayName());
        assertEquals(1, model.get().getStoreElementInfoList().size());
    }

    /**
     * These objects are built straight from maps, with no server: a title whose "enable" is false,
     * and a store element whose "type" no StoreElementType matches, which maps to UNKNOWN.
     */
    @Test
    public void aDisabledTitleAndAStoreElementOfAnUnknownTypeAreParsed() {
        HashMap<String, Object> title = new HashMap<>();
        title.put("creationDate", "0");
        title.put("enable", false);
        assertFalse(new TitleInfo(title, "darkjuju-app").isEnable());

        HashMap<String, Object> element = new HashMap<>();
        element.put("type", "view");
        element.put("render", "List");
        assertEquals(StoreElementType.UNKNOWN, new StoreElementListInfo(RuntimeEnvironment.getApplication(), element).getType());
    }

    /**
     * The image URLs are built from the media URLs the helper got when it connected.
     */
    @Test
    public void imageUrlsAreBuiltFromTheCertificatesMediaUrls() {
        ConnectionHelper helper = connectedHelper();

        // A point of 100 by 0 gives width=100 and height=100: the zero height is sent as the
        // width.
        assertEquals("http://127.0.0.1:8765/media/title/darkjuju?width=100&height=100",
                helper.getImageUrlForTitle("darkjuju", new Point(100, 0)));
        // Without a size, the cover URL carries the service and the id but no width parameter.
        String cover = helper.getImageUrl("darkjuju-001-cover");
        assertTrue(cover, cover.startsWith("http://127.0.0.1:8765/kyashu?service=KS-Stand-in&"));
        assertTrue(cover, cover.endsWith("&id=darkjuju-001-cover"));
        assertFalse(cover, cover.contains("width"));
    }

    /**
     * Keeps each category's id, in list order, so whole results can be compared with a single
     * assertEquals.
     */
    static List<String> categoryIds(List<CategoryInfo> categories) {
        List<String> ids = new ArrayList<>();
        for (CategoryInfo category : categories) {
            ids.add(category.getCategoryId());
        }
        return ids;
    }
}
