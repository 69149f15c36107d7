/*
 * Builds push managers through PushManagerFactory with only GOOGLE allowed and checks that a
 * single GooglePushManager comes back. A second test registers RecordingCreator by class,
 * registers the manager for a token, then hands it a push bundle. The creator's listener stores
 * each PushData in the static sReceived list, read after the main looper is idled. The message
 * comes from the alert in the aps JSON, the issue id is trimmed, and content-available 1 sets the
 * flag.
 */
package com.ralvavan.store.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The push store: the factory's manager for the app's market, and a push delivered to the registered creators.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    /** The pushes the creator's listeners received. */
    static final List<PushData> sReceived = new ArrayList<PushData>();

    /** Registered by class in PushListenersManager, so it needs to be public with a no-argument constructor. */
    public static class RecordingCreator implements IPushNotificationListenerCreator {
        /**
         * Each call makes a new listener, but all of them write to the shared static list, which
         * is how the test sees pushes delivered to a creator it never constructs.
         */
        @Override
        public PushNotificationListener getPushNotificationListener(Context context) {
            return new PushNotificationListener() {
                @Override
                public void onPushNotificationReceived(PushData pushData) {
                    sReceived.add(pushData);
                }
            };
        }
    }

    /**
     * Managers reported by the factory callback; a new list for each test instance.
     */
    private final List<PushManager> _managers = new ArrayList<PushManager>();

    @After
    public void tearDown() {
        // sReceived is static, so it is cleared after each test to keep pushes from leaking into
        // the next one.
        sReceived.clear();
    }

    /**
     * Builds the managers as KioskKitController does for Google Play, the market the app boots with.
     */
    private PushManager createMarketManager() {
        // Setup guard: the booted market must be Google Play, matching the single allowed profile.
        assertEquals(ConnectionGlobals.MARKET_TYPE_GOOGLE_PLAY, ConnectionGlobals.MARKET_TYPE_ID);
        PushManagerFactory factory = new PushManagerFactory();
        factory.addAllowedStoreProfile(PushManagerFactory.PushStoreProfile.GOOGLE);
        factory.createPushManager(RuntimeEnvironment.getApplication(), new PushManagerFactory.OnPushManagerInitializedListener() {
            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                _managers.add(pushManager);
            }
        });
        return _managers.isEmpty() ? null : _managers.get(0);
    }

    @Test
    public void factoryGivesOnlyThePushManagerOfTheMarket() {
        PushManager manager = createMarketManager();

        assertEquals(1, _managers.size());
        assertTrue(manager instanceof GooglePushManager);
        assertEquals(PushManagerFactory.PushStoreProfile.GOOGLE, manager.getPushStoreProfile());
    }

    @Test
    public void sentPushIsDecodedAndReachesTheCreatorsListener() {
        Context context = RuntimeEnvironment.getApplication();
        // The creator is registered as a class, so PushListenersManager builds it itself when it
        // needs it.
        PushListenersManager.addPushNotificationListenerCreator(context, RecordingCreator.class);
        GooglePushManager manager = (GooglePushManager) createMarketManager();
        final List<String> tokens = new ArrayList<String>();
        // Registration is expected to report its token right away: tokens is checked after the
        // call without idling the looper.
        manager.requestRegister("sender", new PushManager.PushRegisterListener() {
            @Override
            public void onPushRegisterCompleted(String pushToken) {
                tokens.add(pushToken);
            }

            @Override
            public void onPushRegisterFailed(int errorCode) {
            }
        });
        // A failed registration would go to the empty failure method and leave tokens empty,
        // failing here.
        assertEquals(1, tokens.size());

        Bundle data = new Bundle();
        data.putString("aps", "{\"alert\":\"New issue\",\"content-available\":1}");
        // The spaces around 42 must be trimmed, since getIssueId is expected to return 42.
        data.putString("issueId", " 42 ");
        data.putString("titleId", "7");
        data.putString("date_sent", "1000");
        manager.sendPush(data);
        // Delivery to the listeners is posted to the main looper, so it happens here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sReceived.size());
        PushData pushData = sReceived.get(0);
        assertEquals("New issue", pushData.getMessage());
        assertEquals("42", pushData.getIssueId());
        assertEquals("7", pushData.getTitleId());
        // content-available 1 inside the aps JSON is what sets this flag.
        assertTrue(pushData.isContentAvailable());
    }
}
