package com.ralvavan.store.push;

import android.content.Context;

import java.util.ArrayList;

/**
 * PushManagerFactory allows to obtain an adapted com.ralvavan.store.push.PushManager implementation according to the Application Store it is running under
 * (google play, for example)
 */
public class PushManagerFactory
{
	private ArrayList<PushStoreProfile> _allowedStores;

	public PushManagerFactory()
	{
		_allowedStores = new ArrayList<PushStoreProfile>();
	}

	/**
	 * Allow you to get an instance of com.ralvavan.store.push.PushManager that matches the given context (e.g. the current Application Store)
	 *
	 * @param c         the application context
	 * @param callback  callback that is used to retrieve a PushManager when it has been initialized.
	 *                  Be aware that you might not receive a PushManager when calling this method.
	 */
	public void createPushManager(Context c, OnPushManagerInitializedListener callback)
	{
		// Every profile that is allowed and supported triggers the callback, so it can run several
		// times, or never. Order follows the enum declaration.
		PushStoreProfile[] profiles = PushStoreProfile.values();
		for (PushStoreProfile currentStore : profiles)
		{
			// An empty allow-list means every profile is allowed.
			if (_allowedStores.isEmpty() || _allowedStores.contains(currentStore))
			{
				PushManager pushManager = instantiatePushManager(c, currentStore);
				if (pushManager != null && pushManager.isPushSupported()) {

                    if(callback != null) {
                        callback.onPushManagerInitialized(pushManager);
                    }

				}
			}
		}
	}

	/**
	 * By default, all Store are allowed. If addAllowedStore is called with a particular store(s) (and only with them), then if the application store doesn't match one of
	 * the allowed Store, then no PushManager instance will be created upon calling createPushManager.
	 *
	 * @param pushStoreProfile
	 */
	public void addAllowedStoreProfile(PushStoreProfile pushStoreProfile)
	{
		_allowedStores.add(pushStoreProfile);
	}

	/**
	 * Instantiate the Push Manager class that corresponds to the specified {@link PushStoreProfile}, by loading it by reflection
	 *
	 * @param c            the Android application context
	 * @param currentStore The store profile. It will instantiate a PushManager that matches the given profile.
	 * @return pushManager will return NULL if no PushManager class has been found or it will return an instantiate class of PushManager.
	 */
	private PushManager instantiatePushManager(Context c, PushStoreProfile currentStore)
	{
		PushManager pushManager = null;

		// Profiles without a class path, UNDEFINED and NONE as declared, never produce a manager.
		if (currentStore.getManagerClassPath() == null)
		{
			return null;
		}

		try
		{
			// The implementation is loaded by name and must declare a constructor taking a single
			// Context. Any failure is logged and null is returned.
			pushManager = (PushManager) (Class.forName(currentStore.getManagerClassPath())
					.getDeclaredConstructor(Context.class).newInstance(c));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return pushManager;
	}

	public interface OnPushManagerInitializedListener {
        /**
         * Send the pushManager instance initialized.
         *
         * @param pushManager PushManager instance initialized.
         */
        void onPushManagerInitialized(PushManager pushManager);
    }

	/**
	 * References all the Application Stores. The Class path represents the com.ralvavan.store.push.PushManager implementation
	 */
	public enum PushStoreProfile
	{
		/**
		 * The class path can be changed at runtime through the setter, and the change affects
		 * every later createPushManager call in the process, since enum constants are shared.
		 */
		UNDEFINED(null, "Application Store"), // Store not determined yet
		GOOGLE("com.ralvavan.store.push.GooglePushManager", "Google Play Store"),
		NONE(null, "Application Store"); // No push store

		private String _managerClassPath;

		private String _displayName;

		private PushStoreProfile(String classPath, String displayName)
		{
			this._managerClassPath = classPath;
			this._displayName = displayName;
		}

		public String getManagerClassPath()
		{
			return this._managerClassPath;
		}

		public void setManagerClassPath(String managerClassPath)
		{
			this._managerClassPath = managerClassPath;
		}

		public void setDisplayName(String displayName)
		{
			this._displayName = displayName;
		}

		public String getDisplayName()
		{
			return this._displayName;
		}

	}

}
