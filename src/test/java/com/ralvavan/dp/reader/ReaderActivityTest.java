package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.LocationUtils;
import com.ralvavan.utils.crypto.AESSimpleDraweeViewTest;
import com.ralvavan.utils.crypto.InputStreamFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader screen on the sample comic, plain and encrypted: the factory's intent, the toolbar and
 * its menu, the page shown, the bookmark, the table of contents, the reflow article bar and article,
 * and the reflow web server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File _comic;
    private ActivityController<ReaderPrivateActivity> _controller;

    @Before
    public void copySampleComic() throws Exception {
        File sample = new File(System.getProperty("user.dir"), "stubs/server/data/comic");
        assertTrue("sample comic missing: " + sample, sample.isDirectory());
        _comic = _tmp.newFolder("comic");
        FileUtils.copyDirectory(sample, _comic);
        // Fresco's SoLoader wants the app's native library folder, which Robolectric leaves unset.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = _tmp.newFolder("lib").getPath();
    }

    @After
    public void closeReader() {
        if (_controller != null) {
            _controller.pause().stop().destroy();
            idle();
        }
    }

    @Test
    public void factoryResolvesTheFolderIntoTheReaderIntentOrFails() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> results = new ArrayList<>();
        IReaderFactory.EventsListener<Intent> listener = new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent result) {
                results.add(result);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                results.add(e);
            }
        };
        ReaderFactory factory = new ReaderFactory(host, _comic.getPath());
        factory.putExtraIntegrityInfo("hash1", "issue1");
        factory.putExtra(ReaderConstants.EXTRA_OPTION_FIT_IN_BEST_LAYOUT, true);
        factory.start(listener);
        new ReaderFactory(host, _tmp.newFolder("empty").getPath()).start(listener);

        Intent intent = (Intent) results.get(0);
        assertEquals("com.ralvavan.dp.reader.ReaderActivity", intent.getComponent().getShortClassName());
        assertEquals(Constants.AVEDocumentType.AVEDocumentTypeMag.name(), intent.getStringExtra(ReaderConstants.EXTRA_DOCUMENT_TYPE));
        assertEquals("issue1", intent.getStringExtra(ReaderConstants.EXTRA_INTEGRITY_ISSUE_KEY));
        assertTrue(intent.getBooleanExtra(ReaderConstants.EXTRA_OPTION_FIT_IN_BEST_LAYOUT, false));
        assertTrue(results.get(1) instanceof IllegalArgumentException);

        ReaderFactoryTask task = new ReaderFactoryTask(host, _comic.getPath(), "hash1", "issue1", null);
        assertEquals("hash1", task.runInline(null).getStringExtra(ReaderConstants.EXTRA_INTEGRITY_HASH));
    }

    @Test
    public void readerShowsTitleMenuAndFirstPage() {
        ReaderActivity reader = open();
        Toolbar toolbar = find(reader.getWindow().getDecorView(), Toolbar.class);

        assertEquals("Dark Juju", toolbar.getTitle().toString());
        assertEquals("Cover", toolbar.getSubtitle().toString());
        assertNotNull(item(toolbar.getMenu(), "Contents"));
        assertNotNull(item(toolbar.getMenu(), "Bookmark"));
        assertNotNull(item(toolbar.getMenu(), "Articles"));
        assertNotNull(reader.getReaderView().getLayoutContainer().getDrawable());
        assertEquals(300, reader.getReaderView().getLayoutContainer().getDrawable().getIntrinsicWidth());
    }

    @Test
    public void nextPageUpdatesSubtitleAndSendsTheLocationEvent() {
        ReaderActivity reader = open();
        final List<EventBusService.ReaderEvent> events = new ArrayList<>();
        ((EventBusService) reader.getReaderService(AVEReaderContext.SERVICE_EVENT_BUS)).addListener(new EventBusService.BusListener() {
            @Override
            public void onBusEvent(EventBusService.ReaderEvent event) {
                events.add(event);
            }
        });

        assertTrue(reader.getReaderView().showScreen(1));
        idle();

        Toolbar toolbar = find(reader.getWindow().getDecorView(), Toolbar.class);
        assertEquals("Chapter 1: The moon", toolbar.getSubtitle().toString());
        EventBusService.LocationChangingEvent moved = (EventBusService.LocationChangingEvent) events.get(0);
        assertEquals(1041, moved.getType());
        assertEquals(LocationUtils.fromPage("mag", reader.getReaderView().getCurrentPage()), moved.getNewLocation());
    }

    @Test
    public void bookmarkFromTheMenuIsFoundByTheAnnotationService() {
        ReaderActivity reader = open();
        Toolbar toolbar = find(reader.getWindow().getDecorView(), Toolbar.class);
        AnnotationService annotations = (AnnotationService) reader.getReaderService(AVEReaderContext.SERVICE_ANNOTATION);

        toolbar.getMenu().performIdentifierAction(item(toolbar.getMenu(), "Bookmark").getItemId(), 0);
        idle();

        assertTrue(annotations.isBookmarked(LocationUtils.fromPage("mag", reader.getReaderView().getCurrentPage())));
        assertEquals(1, annotations.getAnnotationsByTypes(new int[]{4}).size());

        toolbar.getMenu().performIdentifierAction(item(toolbar.getMenu(), "Bookmark").getItemId(), 0);
        idle();
        assertTrue(annotations.getAnnotationsByTypes(new int[]{4}).isEmpty());
    }

    @Test
    public void contentsItemOpensTheTableOfContentsAndJumps() {
        ReaderActivity reader = open();
        Toolbar toolbar = find(reader.getWindow().getDecorView(), Toolbar.class);
        final List<Integer> events = new ArrayList<>();
        ((EventBusService) reader.getReaderService(AVEReaderContext.SERVICE_EVENT_BUS)).addListener(new EventBusService.BusListener() {
            @Override
            public void onBusEvent(EventBusService.ReaderEvent event) {
                events.add(event.getType());
            }
        });

        toolbar.getMenu().performIdentifierAction(item(toolbar.getMenu(), "Contents").getItemId(), 0);
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Cover", dialog.getListView().getAdapter().getItem(0));
        // a nested entry follows its parent
        assertEquals("Quiz", dialog.getListView().getAdapter().getItem(2));
        assertEquals("The end", dialog.getListView().getAdapter().getItem(3));
        shadowOf(dialog).clickOnItem(3);
        idle();
        assertEquals("4", reader.getReaderView().getCurrentPage().getName());
        assertTrue(events.contains(1033));
    }

    @Test
    public void encryptedComicShowsItsPages() throws Exception {
        for (File file : FileUtils.listFiles(_comic, null, true)) {
            FileUtils.writeByteArrayToFile(file, AESSimpleDraweeViewTest.encrypt(FileUtils.readFileToByteArray(file), file.getPath()));
        }
        InputStreamFactory.getInstance().setKey(AESSimpleDraweeViewTest.KEY);
        try {
            ReaderActivity reader = open();

            assertEquals("Dark Juju", find(reader.getWindow().getDecorView(), Toolbar.class).getTitle().toString());
            assertNotNull(reader.getReaderView().getLayoutContainer().getDrawable());
            assertEquals(300, reader.getReaderView().getLayoutContainer().getDrawable().getIntrinsicWidth());
        } finally {
            InputStreamFactory.getInstance().setKey(null);
        }
    }

    @Test
    public void reflowBarOpensTheLinkedArticleAndServerAnswersBookmarks() throws Exception {
        ReaderActivity reader = open();
        reader.getReaderView().showScreen(1);
        idle();

        RecyclerView articles = find(reader.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(1, articles.getAdapter().getItemCount());
        // the article is shown on each tap of its cell, also after going back to the pages
        Toolbar toolbar = find(reader.getWindow().getDecorView(), Toolbar.class);
        for (int open = 0; open < 2; open++) {
            toolbar.getMenu().performIdentifierAction(item(toolbar.getMenu(), "Articles").getItemId(), 0);
            idle();
            articles.getChildAt(0).performClick();
            idle();
            WebView article = find(reader.getWindow().getDecorView(), WebView.class);
            assertEquals(View.VISIBLE, article.getVisibility());
            assertEquals(1f, alphaOnceFaded(article), 0);
            reader.goToPdf("1", null, true);
            assertEquals(View.INVISIBLE, article.getVisibility());
        }

        assertEquals("{\"contents\":[]}", request("GET", "/api/bookmarks", null));
        request("POST", "/api/bookmarks/1", "{\"title\":\"Moon\"}");
        idle();
        assertEquals("{\"contents\":[{\"articleId\":\"1\"}]}", request("GET", "/api/bookmarks", null));
        assertTrue(request("GET", "/index.html", null).length() > 0);
    }

    private ReaderActivity open() {
        Intent intent = ReaderFactory.createReaderIntent(RuntimeEnvironment.getApplication(), _comic.getPath(),
                Constants.AVEDocumentType.AVEDocumentTypeMag);
        intent.setClass(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class);
        _controller = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();
        idle();
        return _controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The view's alpha once the fade it runs, if any, has ended. */
    private static float alphaOnceFaded(View view) {
        Animation fade = view.getAnimation();
        if (fade == null) {
            return view.getAlpha();
        }
        Transformation end = new Transformation();
        fade.getTransformation(0, end);
        fade.getTransformation(Long.MAX_VALUE / 2, end);
        return end.getAlpha();
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sends a request to the reflow web server, waiting for it to listen. */
    private static String request(String method, String path, String body) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 50; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
                connection.setRequestMethod(method);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(body.getBytes("UTF-8"));
                    }
                }
                assertEquals(200, connection.getResponseCode());
                return IOUtils.toString(connection.getInputStream(), "UTF-8");
            } catch (java.net.ConnectException e) {
                last = e;
                Thread.sleep(100);
            }
        }
        throw last;
    }
}
