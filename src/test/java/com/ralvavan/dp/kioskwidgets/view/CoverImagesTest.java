package com.ralvavan.dp.kioskwidgets.view;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitTestSupport;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.cellview.ImageCellViewModel;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.dp.kioskwidgets.view.cellview.ImageCellView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cover URLs per size from the certificate's media URL (cached and reused), and the image cell of
 * the featured items, shown through Fresco.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverImagesTest {

    private Context _context;
    private KioskKitController _kk;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(CoverManager.class, "sInstance", null);
        _context = RuntimeEnvironment.getApplication();
        _kk = KioskKitTestSupport.startController(false);
        final List<ConnectionError> connected = new ArrayList<>();
        _kk.connect(connected::add);
        await(() -> !connected.isEmpty());
    }

    @Test
    public void coverUrlsPerSizeAreServedCachedAndReused() throws Exception {
        final List<Issue> fetched = new ArrayList<>();
        _kk.requestIssueAndSource("darkjuju-001", "darkjuju", null, (issue, source, error) -> fetched.add(issue));
        await(() -> !fetched.isEmpty());
        IssueKiosk issue = new IssueKiosk(fetched.get(0));

        CoverURL first = IssueKioskUtils.getCoverURLFromBestSource(_context, issue, new Point(300, 450));
        assertNull(first.getCacheUrl());
        assertTrue(first.getUrl(), first.getUrl().startsWith("http://127.0.0.1:8765/"));
        assertTrue(first.getUrl(), first.getUrl().contains("darkjuju-001-cover") && first.getUrl().contains("300"));
        HttpURLConnection connection = (HttpURLConnection) new URL(first.getUrl()).openConnection();
        try (InputStream image = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            assertTrue(connection.getContentType().startsWith("image/"));
            assertTrue(image.read() >= 0);
        }

        CoverURL again = IssueKioskUtils.getCoverURLFromBestSource(_context, issue, new Point(300, 450));
        assertEquals(first.getUrl(), again.getCacheUrl());
        CoverURL close = IssueKioskUtils.getCoverURLFromBestSource(_context, issue, new Point(305, 450));
        assertEquals("a close size reuses the cached URL", first.getUrl(), close.getUrl());
        CoverURL larger = IssueKioskUtils.getCoverURLFromBestSource(_context, issue, new Point(600, 900));
        assertNotEquals(first.getUrl(), larger.getUrl());
        issue.setVersion("2");
        IssueKioskUtils.getCoverURLFromBestSource(_context, issue, new Point(300, 450));
        assertNull("a new version drops the covers of the former one", CoverManager.getInstance(_context)
                .getImageURLFromCache(new Point(300, 450), Collections.singletonList("darkjuju-001-cover"), "1"));
    }

    @Test
    public void imageCellShowsItsImageThroughFrescoAndOpensItsLink() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ImageCellView cell = new ImageCellView(activity);
        List<String> images = Collections.singletonList("darkjuju-001-cover");
        cell.cellViewUpdated(new CellViewItem<>(new ImageCellViewModel(images, null, null, "<b>Dark Juju #1</b>",
                FeaturedItemInfo.FeaturedItemLinkType.url, "http://127.0.0.1:8765/darkjuju"), FeaturedItemInfo.FeaturedItemMediaType.parallax));
        activity.setContentView(cell);
        cell.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, 320, 200);

        assertTrue(CoverManager.getInstance(_context).getImageURLFromCache(new Point(320, 200), images, null).startsWith("http://127.0.0.1:8765/"));
        final View text = ((android.view.ViewGroup) cell.findViewById(R.id.container)).getChildAt(1);
        await(() -> text.getVisibility() == View.VISIBLE);

        cell.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8765/darkjuju", link.getDataString());
    }
}
