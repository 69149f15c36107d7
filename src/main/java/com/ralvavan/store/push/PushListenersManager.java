package com.ralvavan.store.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import java.lang.reflect.Constructor;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager of {@link PushNotificationListener PushNotificationListeners}.
 */
public abstract class PushListenersManager {

	/**
	 * Preference name for store.
	 */
	private static final String PREFS_NAME = "PushManagerPreferences";

	/**
	 * Preference name for {@link IPushNotificationListenerCreator IPushNotificationListenerCreators}.
	 */
	private static final String PREFS_KEY_PUSH_LISTENER = "PrefKeyPushListener";

	/**
	 * Reference a {@link IPushNotificationListenerCreator} and register it.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param pushNotificationListenerCreator
	 *            The {@link Class Class<IPushNotificationListenerCreator.>} to register.
	 */
	public static void addPushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {

		// Each call rereads the preferences, so the list is a fresh copy and changes only last
		// once it is saved back. A class already in the list is not added twice.
		CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> creators = loadPushNotificationListenerCreators(context);
		// if the given creator do not exist yet
		if (!creators.contains(pushNotificationListenerCreator)) {
			// add it to the list
			creators.add(pushNotificationListenerCreator);
			// save it
			savePushListenerCreators(context, creators);
		}
	}

	/**
	 * Unregister a {@link IPushNotificationListenerCreator} service.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param pushNotificationListenerCreator
	 *            The {@link Class Class<IPushNotificationListenerCreator.>} to unregister.
	 */
	public static boolean removePushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
		boolean isListenerRemoved = false;
		CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> creators = loadPushNotificationListenerCreators(context);
		// A write happens only when something was actually removed, and the return value says
		// whether it was.
		isListenerRemoved = creators.remove(pushNotificationListenerCreator);

		if (isListenerRemoved) {
			savePushListenerCreators(context, creators);
		}

		return isListenerRemoved;
	}

	/**
	 * Unregister all {@link IPushNotificationListenerCreator} service.
	 * 
	 * @param context
	 *            A {@link Context}.
	 */
	public static void removeAllPushNotificationListenerCreators(Context context) {
		// Saving an empty list stores "", which loads back as no creators.
		savePushListenerCreators(context, new CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>>());
	}

	/**
	 * Perform push notification receiving for each.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param pushData
	 *            The received {@link PushData}.
	 */
	@SuppressWarnings("unchecked")
	public static void performPushNotificationReceived(Context context, PushData pushData) {
		// A new creator instance is built for every push. Each creator class needs a public
		// no-argument constructor.
		CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> creators = loadPushNotificationListenerCreators(context);
		for (Class<? extends IPushNotificationListenerCreator> creator : creators) {
			try {
				Constructor constructor = creator.getConstructor();
				IPushNotificationListenerCreator pushNotificationCreatorListener = (IPushNotificationListenerCreator) constructor.newInstance();
				pushNotificationCreatorListener.getPushNotificationListener(context).onPushNotificationReceived(pushData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
   /**
     * Creates all {@link PushNotificationListener} objects that are registered in SharedPreferences.
     *
     * @param context the application context
     * @return the list of created {@link PushNotificationListener} objects
     */
    @SuppressWarnings("unchecked")
    private static CopyOnWriteArrayList<PushNotificationListener> getPushNotificationListeners(Context context) {
        // Creators that cannot be instantiated are left out, so the result may be shorter than the
        // saved list.
        CopyOnWriteArrayList<PushNotificationListener> pushNotificationListeners = new CopyOnWriteArrayList<PushNotificationListener>();

        CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> pushNotificationListenerCreators =
                loadPushNotificationListenerCreators(context);
        for (Class<? extends IPushNotificationListenerCreator> pushNotificationCreatorListenerClass : pushNotificationListenerCreators) {
            try {
                Constructor constructor = pushNotificationCreatorListenerClass.getConstructor();
                IPushNotificationListenerCreator pushNotificationCreatorListener = (IPushNotificationListenerCreator) constructor.newInstance();
                PushNotificationListener pushNotificationListener = pushNotificationCreatorListener.getPushNotificationListener(context);
                pushNotificationListeners.add(pushNotificationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pushNotificationListeners;
    }

	/**
	 * Load {@link IPushNotificationListenerCreator IPushNotificationListenerCreators} class names from shared preferences.
	 * 
	 * @param context
	 *            An application {@link Context}.
	 * @return The saved and creatable {@link IPushNotificationListenerCreator IPushNotificationListenerCreators list}.
	 */
	@SuppressWarnings("unchecked")
	private static CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> loadPushNotificationListenerCreators(Context context) {

		CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> creators = new CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>>();

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String pushListenerCreators = prefs.getString(PREFS_KEY_PUSH_LISTENER, null);
		// The stored value is class names joined with ";", each ending in ";". For "a.B;c.D;",
		// split drops the trailing empty piece and gives ["a.B", "c.D"].
		if (!TextUtils.isEmpty(pushListenerCreators)) {
			String[] pushListenerCreatorsArray = pushListenerCreators.split(";");
			for (String pushListenerCreatorsItem : pushListenerCreatorsArray) {
				Class<? extends IPushNotificationListenerCreator> pushListenerCreatorsClass;
				try {
					// The cast is unchecked. A name that no longer resolves to a class is logged
					// and dropped, and the next save then removes it from storage.
					pushListenerCreatorsClass = (Class<? extends IPushNotificationListenerCreator>) Class.forName(pushListenerCreatorsItem);
					creators.add(pushListenerCreatorsClass);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

			}
		}

		return creators;
	}

	/**
	 * Save a {@link CopyOnWriteArrayList} of {@link IPushNotificationListenerCreator IPushNotificationListenerCreators class names} to shared preferences.
	 * 
	 * @param context
	 *            An application {@link Context}.
	 * @param creators
	 *            The {@link IPushNotificationListenerCreator IPushNotificationListenerCreators list} to save.
	 */
	private static void savePushListenerCreators(Context context, CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> creators) {
		// Every name is followed by ";". An empty list gives "", which the loader treats as no
		// creators.
		String pushListenerCreators = "";

		for (Class<? extends IPushNotificationListenerCreator> creator : creators) {
			pushListenerCreators += creator.getName() + ";";
		}

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PREFS_KEY_PUSH_LISTENER, pushListenerCreators);

		// apply() writes asynchronously, but the in-memory preferences already hold the new value
		// for the next load.
		editor.apply();
	}

}
