package com.ralvavan.dp.kioskwidgets.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * FACADE class that manages Push Notifications Subscriptions and displays according Popups
 */
public class PushController {
    /**
     * Key to the boolean indicating if the user has already been shown the push subscription first popup
     */
    private static final String SHARED_PREFS_IS_STARTUP_POPUP_QUESTION_ALREADY_ASKED = "isStartupPopupQuestionAlreadyAsked";
    /**
     * Key to the boolean indicating if the user is subscribed to the push system
     */
    public static final String SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY = "isSubscribedToPush";
    /**
     * Key to the boolean indicating if the user is subscribed to the localized push system
     */
    private static final String SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY = "isSubscribedToLocalizedPush";
    /**
     * Provides a name to the shared Preferences, linked to this Singleton
     */
    public static final String SHARED_PREFS_NAME = "KioskWidgetPushControllerSharedPrefs";

    /**
     * Unique instance dispatched to all classes of the application
     */
    private static PushController _instance;

    /**
     * The Instance can be called with the Application context
     */
    protected Context _context = null;

    /**
     * The SenderId is used with the registration to the Push system.
     */
    protected String _senderId = null;

    /**
     * The list of {@link PushControllerListener} that have been added to know the state of the push controller
     */
    private List<PushControllerListener> _pushControllerListeners;

    /**
     * Singleton access pattern
     * @param context Any kind of context is able to initialize this singleton
     * @return {@link PushController} unique instance
     */
    public static PushController getInstance(Context context) {
        // Lazy and unsynchronized. The first context passed wins, and later contexts are ignored.
        if(_instance == null){
            _instance = new PushController(context);
        }
        return _instance;
    }

    protected PushController(Context context){
        // Keeps the application context so the singleton never holds an Activity.
        _context = context.getApplicationContext();
        _pushControllerListeners = new ArrayList<>();
    }

    /**
     * @param senderId It it required to set the senderId to access the Push system
     */
    public void initialize(String senderId){
        // Used by the requestPushSubscribe calls. If this is not called first, those calls pass a
        // null senderId.
        _senderId = senderId;
    }

    /**
     * This method is used to check if the user is currently subscribed to the Push Notifications
     * @return True if the user has been subscribed at least once to the Push Notification system
     * and did not unsubscribe from it
     */
    public boolean isSubscribedToNotifications(Context context){
        return loadFromSharedPrefs(context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY);
    }

    /**
     * This method is used to check if the user is currently subscribed to the Download in Background feature
     * @return true if the push receiver is triggering the download in background
     */
    public boolean isSubscribedToDownloadInBackground(Context context) {
        return PushReceiver.isDownloadInBackgroundAllowed(context);
    }

    /**
     * This method is used to check if the user is currently subscribed to the Localized Notifications Feature
     * @return True if the user has been subscribed at least once to the Push Notifications Localization system
     * and didn't cancel this feature.
     */
    public boolean isSubscribedToLocalizedNotifications(Context context){
        return loadFromSharedPrefs(context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY);
    }

    /**
     * Subscription to the Push Notifications.
     */
    public void subscribeToNotification() {
        subscribeToNotification(null);
    }

    /**
     * Subscription to the Push Notifications.
     * @param listener Can be used to know when the subscription is done: onSuccess - onFailure
     */
    public void subscribeToNotification(@Nullable final PushControllerNotificationListener listener) {
        // A failure sets the stored push flag to false even if an earlier subscription succeeded.
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
                if(listener != null){
                    listener.onPushError(connectionError);
                }
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
                // Registers the receiver creator only on success, so pushes are routed to
                // PushReceiver once subscribed.
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                if(listener != null){
                    listener.onPushSubscribed();
                }
                performPushSubscribed();
            }
        });
    }

    /**
     * Subscription to a list of titleIds Push Notifications.
     * @param titleIds List of titleIds to subscribe to for Push Notifications.
     */
    public void subscribeToNotifications(List<String> titleIds) {
        subscribeToNotifications(titleIds, null);
    }

    /**
     * Subscription to a list of titleIds Push Notifications.
     * @param titleIds List of titleIds to subscribe to for Push Notifications.
     * @param listener Can be used to know when the subscription is done: onSuccess - onFailure
     */
    public void subscribeToNotifications(final List<String> titleIds, @Nullable final PushControllerNotificationListener listener) {
        // The flag is passed on but the three-argument overload never reads it.
        subscribeToNotifications(titleIds, listener, false);
    }

    /**
     * Subscription to a list of titleIds Push Notifications.
     * @param titleIds List of titleIds to subscribe to for Push Notifications.
     * @param listener Can be used to know when the subscription is done: onSuccess - onFailure
     * @param saveTitleInPref Currently unused.
     */
    public void subscribeToNotifications(final List<String> titleIds, @Nullable final PushControllerNotificationListener listener, boolean saveTitleInPref) {
        // Same flow as the single-subscribe overload, but the title-level listener methods receive
        // the titleIds.
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, titleIds, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
                if(listener != null){
                    listener.onPushError(connectionError);
                }
                performPushTitlesError(titleIds, connectionError);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                if(listener != null){
                    listener.onPushSubscribed();
                }
                performPushSubscribedToTitle(titleIds);
            }
        });
    }

    /***
     * Subscribes to Push channels in the kiosk
     */
    public void updateNotificationsChannels(List<String> channels) {
        updateNotificationsChannels(channels, null);
    }

    /***
     * Subscribes to Push channels in the kiosk
     */
    public void updateNotificationsChannels(final List<String> channels, @Nullable final PushControllerChannelListener listener) {
        KioskKitController.getInstance(_context).requestPushChannelUpdate(channels, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
                if(listener != null){
                    listener.onPushChannelError(channels, connectionError);
                }
                performPushChannelsError(channels, connectionError);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                // Unlike the subscribe paths, the caller listener runs before the flag is saved.
                // It therefore sees the previous preference value.
                if(listener != null){
                    listener.onPushSubscribedToChannel(channels);
                }
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
                performPushSubscribedToChannels(channels);
            }
        });
    }

    /**
     * Subscription to Push Notifications based on the Notifications About Localization Feature
     */
    public void updateNotificationsLocation() {
        KioskKitController.getInstance(_context).requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {
            @Override
            public void onPushNotificationsUpdateFailed(ConnectionError connectionError) {
                // A failed location update clears both the global and the localized flags.
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsUpdateCompleted() {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, true);
                performPushSubscribed();
            }
        });
    }

    /**
     * Unsubsciption of the Notifications About Localization Feature
     */
    public void cancelNotificationsLocation() {
        KioskKitController.getInstance(_context).requestPushLocationCancel(new KioskKitPushNotificationsUpdateListener() {
            @Override
            public void onPushNotificationsUpdateFailed(ConnectionError connectionError) {
                // Failure and success both clear the localized flag, so after a cancel attempt the
                // state always reads as not localized.
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsUpdateCompleted() {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);
            }
        });
    }


    /**
     * Unsubsciption to the Push Notifications
     */
    public void unsubscribeToNotification() {
        KioskKitController.getInstance(_context).requestPushUnsubscribe(new KioskKitPushNotificationsUnsubscriptionListener() {
            @Override
            public void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError) {
                // Even a failed unsubscribe records the user as unsubscribed locally. Background
                // download and the receiver creator are only removed on success.
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);
                performPushError(connectionError);
            }

            @Override
            public void onPushNotificationsUnsubscriptionCompleted() {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, false);
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_LOCALIZED_PUSH_KEY, false);
                PushReceiver.allowDownloadInBackground(_context, false);
                KioskKitController.getInstance(_context).removePushNotificationListenerCreator(PushReceiverCreator.class);
                performPushUnsubscribed();
            }
        });
    }

    /**
     * The Download In Background Feature is made possible by a push system.
     * The user can choose to allow it in the settings.
     * @param isAllowed Boolean indicating if the Download In Background Feature is activated
     */
    public void allowDownloadInBackground(boolean isAllowed){
        PushReceiver.allowDownloadInBackground(_context, isAllowed);
    }

    /**
     * This method will display the simple question dialog in order to enable push notifications and download in background.
     * The dialog will only be shown only once.
     * @param activity is needed to display the simple question dialog
     * @param simpleQuestionListener that can be used when the user interacts with the dialog
     */
    public void displayEnableNotificationsPopup(Activity activity, final DialogUtils.SimpleQuestionListener simpleQuestionListener){

        // The flag is saved right after the dialog is requested, not when the user answers.
        // Dismissing the dialog still counts as asked.
        if (!loadFromSharedPrefs(_context, SHARED_PREFS_IS_STARTUP_POPUP_QUESTION_ALREADY_ASKED)) {
            DialogUtils.showSimpleQuestionDial(
                    activity,
                    R.style.ThemeLightAlertDialog, 0,
                    null,
                    _context.getString(R.string.Do_you_want_to_enable_push_notifications_and_download_in_background_),
                    _context.getString(R.string.yes),
                    _context.getString(R.string.no),
                    new DialogUtils.SimpleQuestionListener() {
                        @Override
                        public void dialogResponse(boolean positive, Object tag) {
                            if (positive) {
                                // subscribe to push notifications
                                ArrayList<String> titleIds = new ArrayList<>();
                                // Subscribes to every title currently known to the kiosk
                                // controller. An empty title list subscribes with an empty list.
                                List<Title> titles = KioskKitController.getInstance(_context).getTitles();
                                for (Title title : titles) {
                                    titleIds.add(title.getId());
                                }
                                subscribeToNotifications(titleIds);
                            }
                            if (simpleQuestionListener != null) {
                                simpleQuestionListener.dialogResponse(positive, tag);
                            }
                        }

                        @Override
                        public void dialogCancelled(Object tag) {
                            if (simpleQuestionListener != null) {
                                simpleQuestionListener.dialogCancelled(tag);
                            }
                        }
                    }, null);

            saveToSharedPrefs(_context, SHARED_PREFS_IS_STARTUP_POPUP_QUESTION_ALREADY_ASKED, true);
        }
    }

    /**
     * Subscription for Download In Background Feature
     * It makes a list of subscription for titleIDs, implicitly subscribes to Push Notifications,
     * and then allows Download In Background to be triggered by Push Notifications
     * @param titleIds List of titleIds to subscribe to for Download In Background.
     */
    public void subscribeToDownloadInBackground(List<String> titleIds){
        subscribeToDownloadInBackground(titleIds, null);
    }

    /**
     * Subscription for Download In Background Feature.
     * It makes a list of subscription for titleIDs, implicitly subscribes to Push Notifications,
     * @param titleIds List of titleIds to subscribe to for Download In Background.
     * @param titleListener Allows the caller to know when subscription is done: onSuccess - onFailure
     */
    @Deprecated
    public void subscribeToDownloadInBackground(final List<String> titleIds, @Nullable final PushControllerTitleListener titleListener){

        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, titleIds, new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                // Unlike the other subscribe paths, a failure here leaves the stored push flag
                // unchanged.
                if(titleListener != null){
                    titleListener.onPushTitleError(titleIds, connectionError);
                }
                performPushTitlesError(titleIds, connectionError);
            }

            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                saveToSharedPrefs(_context, SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true);
                // Null or empty titleIds turn background download off. This is how
                // unsubscribeToDownloadInBackground works.
                boolean hasTitleIds = titleIds != null && !titleIds.isEmpty();
                PushReceiver.allowDownloadInBackground(_context, hasTitleIds);
                KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
                if(titleListener != null){
                    titleListener.onPushSubscribedToTitle(titleIds);
                }
                performPushSubscribedToTitle(titleIds);
            }
        });
    }

    /**
     * Cancellation for Download In Background Feature.
     * This method sets the Download In Background feature inactive.
     */
    @Deprecated
    public void unsubscribeToDownloadInBackground(){
        // Passes null titleIds, so on success background download is disabled, but push stays
        // marked as subscribed.
        subscribeToDownloadInBackground(null);
    }

    /**
     * @param context Preferences can be loaded for any kind of context
     * @param key The key to the saved preference
     * @return boolean value associated with the key (false is key does not exist)
     */
    private boolean loadFromSharedPrefs(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install counts as not subscribed and not yet
        // asked.
        return prefs.getBoolean(key, false);
    }

    /**
     * Generic method that checks the existence of a preference matched with a key
     * @param context Any context can potentially access preferences
     * @param key The key to the saved preference
     * @return True if the preference exist in shared prefs
     */
    public boolean containsValue(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(key);
    }

    /**
     * Generic method to save a boolean to SharedPrefs
     * @param context Preferences can be saved with any kind of context
     * @param key The key to the value you want to save.
     * @param value Primitive associated with the key
     */
    private void saveToSharedPrefs(Context context, String key, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously. Each later read in this class sees the value just saved.
        editor.commit();
    }

    /**
     * Used to add listeners to this PushController
     * @param pushListener which eventually needs to be added
     */
    public void addPushControllerListener(PushControllerListener pushListener){
        // This ArrayList is not thread-safe. A listener that adds or removes listeners while
        // perform* iterates triggers a ConcurrentModificationException.
        if(!_pushControllerListeners.contains(pushListener)){
            _pushControllerListeners.add(pushListener);
        }
    }

    /**
     * Used to remove listeners to the PushController
     * @param pushListener which doesn't want to be notified anymore
     */
    public void removePushControllerListener(PushControllerListener pushListener){
        _pushControllerListeners.remove(pushListener);
    }

    private void performPushSubscribedToTitle(List<String> subscribedTitle) {
        for(PushControllerListener listener : _pushControllerListeners){
            // Null entries can be stored via add, so each dispatcher skips them.
            if(listener != null){
                listener.onPushSubscribedToTitle(subscribedTitle);
            }
        }
    }

    private void performPushTitlesError(@Nullable List<String> unsubscribedTitle, ConnectionError connectionError) {
        for(PushControllerListener listener : _pushControllerListeners){
            if(listener != null){
                listener.onPushTitleError(unsubscribedTitle, connectionError);
            }
        }
    }

    private void performPushChannelsError(@Nullable List<String> unsubscribedChannel, ConnectionError connectionError) {
        for(PushControllerListener listener : _pushControllerListeners){
            if(listener != null){
                listener.onPushChannelError(unsubscribedChannel, connectionError);
            }
        }
    }

    private void performPushSubscribed() {
        for(PushControllerListener listener : _pushControllerListeners){
            if(listener != null){
                listener.onPushSubscribed();
            }
        }
    }

    private void performPushUnsubscribed() {
        for(PushControllerListener listener : _pushControllerListeners){
            if(listener != null){
                listener.onPushUnsubscribed();
            }
        }
    }

    private void performPushSubscribedToChannels(List<String> subscribedChannels) {
        for(PushControllerListener listener : _pushControllerListeners){
            if(listener != null){
                listener.onPushSubscribedToChannel(subscribedChannels);
            }
        }
    }

    private void performPushError(ConnectionError connectionError){
        for(PushControllerListener listener : _pushControllerListeners){
            if(listener != null){
                listener.onPushError(connectionError);
            }
        }
    }


    /**
     * Interface to inform listeners about events that involves subscribing and unsubscribing to PushControllers
     */
    public interface PushControllerListener {

        /**
         * When the user has successfully edit the channels where he is subscribed for push notifications
         * @param subscribedChannels that were successfully updated
         */
        void onPushSubscribedToChannel(List<String> subscribedChannels);

        /**
         * When updating the channels where the user is subscribed for push notifications failed
         * @param unsubscribedChannels that had an error during the process
         */
        void onPushChannelError(@Nullable List<String> unsubscribedChannels, ConnectionError connectionError);

        /**
         * When the user has successfully subscribed to a specific title for push notifications
         * @param subscribedTitle that were successfully updated
         */
        void onPushSubscribedToTitle(List<String> subscribedTitle);

        /**
         * When the user was not able to subscribed to a certain title for push notifications
         * @param unsubscribedTitle that had an error during the process
         */
        void onPushTitleError(@Nullable List<String> unsubscribedTitle, ConnectionError connectionError);

        /**
         * When the user has successfully subscribed to push notifications
         */
        void onPushSubscribed();

        /**
         * When the user has successfully unsubscribed to push notifications
         */
        void onPushUnsubscribed();

        /**
         * When the user was not able to subscribe or unsubscribe to push notifications
         * @param connectionError explaining the reason of the error
         */
        void onPushError(ConnectionError connectionError);
    }

    public interface PushControllerChannelListener {

        /**
         * When the user has successfully edit the channels where he is subscribed for push notifications
         */
        void onPushSubscribedToChannel(List<String> subscribedChannels);

        /**
         * When updating the channels where the user is subscribed for push notifications failed
         */
        void onPushChannelError(@Nullable List<String> unsubscribedChannels, ConnectionError connectionError);
    }

    public interface PushControllerTitleListener {

        /**
         * When the user has successfully subscribed to a specific title for push notifications
         */
        void onPushSubscribedToTitle(List<String> subscribedTitle);

        /**
         * When the user was not able to subscribed to a certain title for push notifications
         */
        void onPushTitleError(@Nullable List<String> unsubscribedTitle, ConnectionError connectionError);
    }

    public interface PushControllerNotificationListener {

        /**
         * When the user has successfully subscribed to push notifications
         */
        void onPushSubscribed();

        /**
         * When the user has successfully unsubscribed to push notifications
         */
        void onPushUnsubscribed();

        /**
         * When the user was not able to subscribe or unsubscribe to push notifications
         */
        void onPushError(ConnectionError connectionError);
    }
}
