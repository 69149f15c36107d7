/*
 * Drives ConnectionHelper's account, purchase, notification, remote user data, stats and start-up
 * paths against the local kiosk server that KioskServerProcess runs, each test taking a connected
 * helper from connectedHelper(). Each asynchronous call hands its result to a callback that stores
 * it in an AtomicReference, and await(...) yields that stored value, so one step's result is
 * asserted before the next request goes out. Logins and stats markers use random UUIDs so they
 * differ between runs on the same server. The private helpers at the end poll remote user data,
 * turn it into "key metadata" strings and fetch raw server URLs.
 */
package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.ConnectionTestSupport.assertErrorType;
import static com.ralvavan.dp.connection.ConnectionTestSupport.assertNoError;
import static com.ralvavan.dp.connection.ConnectionTestSupport.await;
import static com.ralvavan.dp.connection.ConnectionTestSupport.connectedHelper;
import static com.ralvavan.dp.connection.ConnectionTestSupport.ids;
import static com.ralvavan.dp.connection.ConnectionTestSupport.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.product.ProductType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The account, purchase, push, remote user data and stats jobs of ConnectionHelper
 * against the kiosk server stand-in, and the error paths the code checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperAccountTest {

    /**
     * The steps build on each other: the account must exist before lookup, linking needs its
     * password, and the metadata is only read while the device is linked.
     */
    @Test
    public void accountCreateLookUpLinkMetadataAndUnlink() {
        ConnectionHelper helper = connectedHelper();
        // A random login makes sure the account is new, so creation succeeds instead of failing
        // with LoginAlreadeyUsedError as in accountErrorPaths.
        String email = "reader-" + UUID.randomUUID() + "@example.com";
        AtomicReference<ConnectionError> created = new AtomicReference<>();
        // The nickname set here at creation is the value read back from the account metadata after
        // linking.
        helper.createAccountWithUser(email, "secret", null, Collections.singletonMap("nickname", "juju"), true, created::set);
        assertNoError(await(created));

        AtomicReference<ConnectionError> found = new AtomicReference<>();
        helper.lookupUser(email, found::set);
        assertNoError(await(found));

        AtomicReference<ConnectionError> linked = new AtomicReference<>();
        helper.linkDeviceWithUser(email, "secret", linked::set);
        assertNoError(await(linked));
        assertTrue(helper.isLinked());
        assertEquals(email, helper.getLinkedLogin());

        AtomicReference<String> metadata = new AtomicReference<>();
        // The metadata comes back as a JSON text, so it is parsed into an object before the
        // nickname field is read.
        helper.getAccountMetadatas((error, metadatas) -> metadata.set(metadatas));
        assertEquals("juju", JsonParser.parseString(await(metadata)).getAsJsonObject().get("nickname").getAsString());

        AtomicReference<ConnectionError> unlinked = new AtomicReference<>();
        helper.unlinkDeviceWithUser(email, "secret", unlinked::set);
        assertNoError(await(unlinked));
        // Unlinking drops the user link but leaves the device session open, so the two states are
        // tracked apart.
        assertFalse(helper.isLinked());
        assertTrue(helper.hasSessionOpen());
    }

    /**
     * Each case maps one kind of refused account request to its ConnectionErrorType.
     */
    @Test
    public void accountErrorPaths() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<ConnectionError> unknown = new AtomicReference<>();
        // A random address guarantees no account is registered under it, so the lookup yields
        // UserNotFoundError.
        helper.lookupUser("nobody-" + UUID.randomUUID() + "@example.com", unknown::set);
        assertErrorType(ConnectionErrorType.UserNotFoundError, await(unknown));

        AtomicReference<ConnectionError> badMail = new AtomicReference<>();
        // A login without an at sign is refused with BadParameterError, here through the
        // four-argument overload of createAccountWithUser.
        helper.createAccountWithUser("not-a-mail", "secret", true, badMail::set);
        assertErrorType(ConnectionErrorType.BadParameterError, await(badMail));

        // newAccount registers a fresh login and returns it, so creating it a second time hits the
        // duplicate-login error.
        String email = newAccount(helper, "secret");
        AtomicReference<ConnectionError> again = new AtomicReference<>();
        helper.createAccountWithUser(email, "secret", true, again::set);
        assertErrorType(ConnectionErrorType.LoginAlreadeyUsedError, await(again));
    }

    /**
     * Order matters here: the issue voucher is first redeemed below and then reused near the end
     * to get VoucherAlreadyUsedError, and the purchased issues and subscriptions read in between
     * are the ones those vouchers granted.
     */
    @Test
    public void purchasesRestoreSubscriptionsProductsVouchersAndRights() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<Object[]> restored = new AtomicReference<>();
        // The callback packs the error and the echoed payload into one array; the restore is
        // expected to hand back the same payload that was sent.
        helper.restoreTransaction("receipt", "signature", "payload-1", null, false, (error, payload) -> restored.set(new Object[] {error, payload}));
        assertNoError((ConnectionError) await(restored)[0]);
        assertEquals("payload-1", restored.get()[1]);

        AtomicReference<ConnectionError> paid = new AtomicReference<>();
        // The receipt and signature given here don't acquire anything, so the issue purchase and
        // the subscription purchase below both report IssueNotAcquiredError.
        helper.addIssueToCurrentAccount("darkjuju-002", "receipt", "signature", null, false, (id, error, requestId) -> paid.set(error));
        assertErrorType(ConnectionErrorType.IssueNotAcquiredError, await(paid));
        AtomicReference<ConnectionError> subscription = new AtomicReference<>();
        helper.addSubscriptionToCurrentAccount("darkjuju-month", "darkjuju", "receipt", "signature", null, false,
                (titleId, productId, error, requestId) -> subscription.set(error));
        assertErrorType(ConnectionErrorType.IssueNotAcquiredError, await(subscription));

        AtomicReference<List<ProductInfo>> products = new AtomicReference<>();
        // Two SKUs are asked for but only subscription products are allowed, so one product comes
        // back: the monthly subscription, while the issue SKU is filtered out.
        helper.getProductsFromSku(Arrays.asList("com.avecomics.darkjujuapp.issue002", "com.avecomics.darkjujuapp.subscription.month"),
                Arrays.asList(ProductType.SUBSCRIPTION_PRODUCT), (infos, moreToLoad, error) -> products.set(infos));
        assertEquals(1, await(products).size());
        assertEquals("darkjuju-month", products.get().get(0).getProductId());

        AtomicReference<ConnectionError> issueVoucher = new AtomicReference<>();
        helper.useVouncherCode("JUJU-PRESS", (code, error) -> issueVoucher.set(error));
        assertNoError(await(issueVoucher));
        AtomicReference<List<IssueInfo>> purchased = new AtomicReference<>();
        helper.getPurchasedIssues((issues, error) -> purchased.set(issues));
        // After the issue voucher the account's purchased issues hold exactly the issue that
        // voucher grants.
        assertEquals(Arrays.asList("darkjuju-002"), ids(await(purchased)));
        AtomicReference<Boolean> rights = new AtomicReference<>();
        // The rights update reports success as a Boolean through its callback.
        helper.updateUserRights(rights::set);
        assertTrue(await(rights));

        AtomicReference<ConnectionError> subscriptionVoucher = new AtomicReference<>();
        helper.useVouncherCode("JUJU-MONTH", (code, error) -> subscriptionVoucher.set(error));
        assertNoError(await(subscriptionVoucher));
        AtomicReference<List<ProductInfo>> forTitle = new AtomicReference<>();
        // Once the subscription voucher is redeemed, the title's subscriptions and the
        // application's subscriptions both list that one product.
        helper.getUserSubscriptionsForTitle("darkjuju", (titleId, subscriptions, error) -> forTitle.set(subscriptions));
        assertEquals("darkjuju-month", await(forTitle).get(0).getProductId());
        AtomicReference<List<ProductInfo>> all = new AtomicReference<>();
        helper.getApplicationUserSubscriptions((subscriptions, error) -> all.set(subscriptions));
        assertEquals(1, await(all).size());

        AtomicReference<ConnectionError> reused = new AtomicReference<>();
        helper.useVouncherCode("JUJU-PRESS", (code, error) -> reused.set(error));
        // The same code used a second time is refused, while an unknown code gets its own error
        // type.
        assertErrorType(ConnectionErrorType.VoucherAlreadyUsedError, await(reused));
        AtomicReference<ConnectionError> bad = new AtomicReference<>();
        helper.useVouncherCode("NO-SUCH-CODE", (code, error) -> bad.set(error));
        assertErrorType(ConnectionErrorType.BadVoucherCodeError, await(bad));
    }

    /**
     * Runs the push lifecycle in order; once unsubscribed, a channel update is refused with
     * BadParameterError.
     */
    @Test
    public void pushSubscribeUpdateAndUnsubscribe() {
        ConnectionHelper helper = connectedHelper();
        AtomicReference<ConnectionError> subscribed = new AtomicReference<>();
        helper.subscribeToNotifications("push-token", Arrays.asList("darkjuju"), subscribed::set);
        assertNoError(await(subscribed));

        AtomicReference<ConnectionError> channels = new AtomicReference<>();
        helper.updateNotificationsChannels(Arrays.asList("news"), channels::set);
        assertNoError(await(channels));

        // The Location only needs latitude and longitude set for updateNotificationsLocation.
        Location location = new Location("test");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        AtomicReference<ConnectionError> located = new AtomicReference<>();
        helper.updateNotificationsLocation(location, located::set);
        assertNoError(await(located));

        AtomicReference<ConnectionError> unsubscribed = new AtomicReference<>();
        helper.unsubscribeToNotifications(unsubscribed::set);
        assertNoError(await(unsubscribed));

        AtomicReference<ConnectionError> afterwards = new AtomicReference<>();
        helper.updateNotificationsChannels(Arrays.asList("news"), afterwards::set);
        assertErrorType(ConnectionErrorType.BadParameterError, await(afterwards));
    }

    /**
     * The put and delete calls take no callback, so their effect is checked by polling with
     * fetchAllUntil until the expected count is seen.
     */
    @Test
    public void remoteUserDataPutGetAndDelete() {
        ConnectionHelper helper = connectedHelper();
        RemoteUserDataInfo.Types type = RemoteUserDataInfo.Types.READING_HISTORY;
        helper.putRemoteUserData(type, Arrays.asList(new RemoteUserDataInfo("darkjuju-001", "{\"page\":3}", 1000),
                new RemoteUserDataInfo("darkjuju-002", "{\"page\":1}", 2000)));
        // Each entry is compared as its key followed by its metadata, in the order the server
        // returns them.
        assertEquals(Arrays.asList("darkjuju-001 {\"page\":3}", "darkjuju-002 {\"page\":1}"), fetchAllUntil(helper, type, 2));

        AtomicReference<List<String>> byKeys = new AtomicReference<>();
        helper.getRemoteUserDataByKeys(type, Arrays.asList("darkjuju-002"), (t, offset, limit, error, result) -> byKeys.set(entries(result)));
        assertEquals(Arrays.asList("darkjuju-002 {\"page\":1}"), await(byKeys));

        AtomicReference<List<String>> since = new AtomicReference<>();
        // The two entries carry 1000 and 2000 as their third argument; asking for data since 1500
        // keeps only the one at 2000.
        helper.getRemoteUserDataSince(type, 1500, (t, offset, limit, error, result) -> since.set(entries(result)));
        assertEquals(Arrays.asList("darkjuju-002 {\"page\":1}"), await(since));

        helper.deleteRemoteUserDataByKeys(type, Arrays.asList("darkjuju-001"));
        assertEquals(Arrays.asList("darkjuju-002 {\"page\":1}"), fetchAllUntil(helper, type, 1));
    }

    /**
     * buildURLRequest yields a GET URL for the stats request; fetching it directly makes the
     * server record the data, which its /stats listing then returns.
     */
    @Test
    public void statsUrlIsRecordedByTheServer() throws Exception {
        ConnectionHelper helper = connectedHelper();
        String marker = UUID.randomUUID().toString();
        HashMap<String, Object> stats = new HashMap<>();
        // The stats payload is JSON holding a random marker, Base64-encoded into the "data" field.
        stats.put("data", Base64.getEncoder().encodeToString(("{\"event\":\"" + marker + "\"}").getBytes(StandardCharsets.UTF_8)));

        String url = helper.buildURLRequest(ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestStats, stats);

        assertTrue(url, url.startsWith("http://127.0.0.1:8765/applicationController.php?"));
        // A result status of "0" is taken as the server accepting the stats request.
        assertEquals("0", JsonParser.parseString(get(url)).getAsJsonObject().getAsJsonObject("result").get("status").getAsString());
        List<String> recorded = new ArrayList<>();
        for (JsonElement entry : JsonParser.parseString(get("http://127.0.0.1:8765/stats")).getAsJsonArray()) {
            // Each recorded entry is decoded back from Base64 to the JSON text that was sent.
            recorded.add(new String(Base64.getDecoder().decode(entry.getAsJsonObject().get("data").getAsString()), StandardCharsets.UTF_8));
        }
        // contains rather than equality, because the server may hold stats recorded by other
        // tests; the marker makes this run's entry unique.
        assertTrue(recorded.toString(), recorded.contains("{\"event\":\"" + marker + "\"}"));
    }

    /**
     * Covers three refusals or recoveries: a helper used before initialisation, an empty login,
     * and a session token the server no longer knows.
     */
    @Test
    public void requestsBeforeInitialisationWithBadParametersOrAStaleSession() {
        KioskServerProcess.ensureStarted();
        // Clearing the singleton makes getInstance build a new, uninitialised helper, so connect
        // throws ConnectionHelperNotInitializedException.
        ReflectionHelpers.setStaticField(ConnectionHelper.class, "sInstance", null);
        ConnectionHelper starting = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        assertThrows(ConnectionHelperNotInitializedException.class, () -> starting.connect(error -> { }));

        ConnectionHelper helper = connectedHelper();
        AtomicReference<ConnectionError> noUser = new AtomicReference<>();
        // The error is read with get() and not await, so the test expects the empty-login refusal
        // to reach the callback before connectWithUser returns.
        helper.connectWithUser("", "secret", noUser::set);
        assertErrorType(ConnectionErrorType.BadParameterError, noUser.get());

        // With an unknown token in place, the request still succeeds and the session id changes,
        // which shows the helper opens a new session instead of failing.
        helper.getUserData().setUserSessionToken("stale-token");
        AtomicReference<ConnectionError> added = new AtomicReference<>();
        helper.addFreeIssueToCurrentAccount("darkjuju-001", (id, error, requestId) -> added.set(error));
        assertNoError(await(added));
        assertNotEquals("stale-token", helper.getSessionId());
    }

    /** Reads all entries of the type until there are as many as expected (puts have no callback). */
    private static List<String> fetchAllUntil(ConnectionHelper helper, RemoteUserDataInfo.Types type, int expected) {
        // Returns the last list read even when the count is never reached, so a mismatch shows up
        // in the caller's assertEquals with the entries actually found.
        List<String> entries = null;
        // At most 50 reads, so a missing write ends the loop instead of hanging the test.
        for (int attempt = 0; attempt < 50; attempt++) {
            AtomicReference<List<String>> all = new AtomicReference<>();
            helper.getAllRemoteUserData(type, 0, 0, (t, offset, limit, error, result) -> all.set(entries(result)));
            entries = await(all);
            if (entries.size() == expected) {
                break;
            }
        }
        return entries;
    }

    /**
     * A null result, as on an error, gives an empty list rather than a NullPointerException.
     */
    private static List<String> entries(Collection<RemoteUserDataInfo> result) {
        List<String> entries = new ArrayList<>();
        if (result != null) {
            for (RemoteUserDataInfo info : result) {
                entries.add(info.getKey() + " " + info.getMetadata());
            }
        }
        return entries;
    }

    /**
     * Reads a URL with a plain GET, outside the helper; HttpURLConnection throws an IOException on
     * an error status, which fails the test, and the connection is released in finally.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
