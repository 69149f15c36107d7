/*
 * Exercises PushController and PushReceiver with a started and connected controller whose titles
 * are already loaded. setUp clears the download and push singletons and sets PushReceiver's static
 * notification icon, app name and launcher class. It then initializes the controller with a sender
 * id and adds a proxy listener that logs each callback into _events. The tests opt in, or
 * subscribe directly, and send a push bundle through GooglePushManager. They then check the posted
 * notifications, the background download of the issue named in the push, and that nothing more is
 * posted after unsubscribing.
 */
package com.ralvavan.dp.kioskwidgets.push;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.avecomics.darkjujuapp.R;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitTestSupport;
import com.ralvavan.store.push.GooglePushManager;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Push notifications as a kiosk app uses them: opt in from the start-up question, subscribe and
 * unsubscribe, and a push delivered through the push service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushControllerTest {

    private Context _context;
    /**
     * Wrapped in a synchronized list because await reads it on the test thread while listener
     * callbacks add to it.
     */
    private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
    private PushController _push;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing both static instances gives each test a push controller and download manager
        // built with its own context.
        ReflectionHelpers.setStaticField(ZaveDownloadManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PushController.class, "_instance", null);
        _context = RuntimeEnvironment.getApplication();
        KioskKitController kk = KioskKitTestSupport.startController(false);
        final List<ConnectionError> connected = new ArrayList<>();
        kk.connect(connected::add);
        await(() -> !connected.isEmpty());
        // Titles are fetched before the push controller starts; the list reaches size 2 once both
        // the connect answer and the titles answer are in.
        kk.requestAllTitles((titles, error) -> connected.add(error));
        await(() -> connected.size() == 2);
        // These static notification settings are set before any push is sent, because PushReceiver
        // builds its notifications from them.
        PushReceiver.NOTIFICATION_ICON_SMALL = android.R.drawable.stat_sys_download_done;
        PushReceiver.NOTIFICATION_APP_NAME = "Dark Juju";
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = Activity.class;
        _push = PushController.getInstance(_context);
        _push.initialize("sender-1");
        // Each callback is logged as its method name plus its first argument, if any, for example
        // "onPushSubscribedToTitle [darkjuju]" or just "onPushSubscribed".
        _push.addPushControllerListener((PushController.PushControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PushController.PushControllerListener.class},
                (proxy, method, args) -> _events.add(method.getName() + (args != null && args.length > 0 ? " " + args[0] : ""))));
    }

    private static Bundle newIssuePush() {
        // A push announcing a new issue, naming its title and issue ids; the receiver uses the
        // issue id to start the download.
        Bundle push = new Bundle();
        push.putString("aps", "{\"alert\":\"Dark Juju #1 is out\",\"content-available\":true}");
        push.putString("new_content", "true");
        push.putString("issue_name", "Dark Juju #1");
        push.putString("titleId", "darkjuju");
        push.putString("issueId", "darkjuju-001");
        return push;
    }

    private int notificationCount() {
        // The main looper is idled first so notifications posted through it are counted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void optInThenAPushPostsItsNotificationAndDownloadsTheIssue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The opt-in question is shown as a dialog; idling the looper lets it appear before its
        // positive button is clicked.
        _push.displayEnableNotificationsPopup(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !_events.isEmpty());
        // Accepting the question subscribes to the loaded title, which is reported before anything
        // else.
        assertEquals("onPushSubscribedToTitle [darkjuju]", _events.get(0));
        assertTrue(_push.isSubscribedToNotifications(_context));

        new GooglePushManager(_context).sendPush(newIssuePush());

        // The push is expected to download the named issue in the background and post at least one
        // notification.
        await(() -> ZaveDownloadManager.getInstance(_context).isDownloaded("darkjuju-001"));
        assertTrue(notificationCount() > 0);
        // A push with a message ends its download with the success notification.
        String success = _context.getString(R.string.afdpkw_notif_success_txt);
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The success notification is matched by its content text, read from the same string
        // resource the app uses.
        await(() -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> success.equals(String.valueOf(shadowOf(n).getContentText()))));
    }

    @Test
    public void afterUnsubscribingNoPushArrives() throws Exception {
        _push.subscribeToNotification();
        await(() -> _events.contains("onPushSubscribed"));
        // With background downloads turned off, the push still posts exactly one notification but
        // downloads nothing.
        PushReceiver.allowDownloadInBackground(_context, false);
        new GooglePushManager(_context).sendPush(newIssuePush());
        await(() -> notificationCount() == 1);
        assertFalse("no download in background when it is not allowed",
                ZaveDownloadManager.getInstance(_context).isDownloaded("darkjuju-001"));

        _push.unsubscribeToNotification();
        await(() -> _events.contains("onPushUnsubscribed"));
        assertFalse(_push.isSubscribedToNotifications(_context));
        new GooglePushManager(_context).sendPush(newIssuePush());
        // After unsubscribing, a second push leaves the count at 1, so it posted no new
        // notification.
        assertEquals(1, notificationCount());
    }
}
