package com.ralvavan.store.inapp;

import android.content.Context;

import java.util.ArrayList;

/**
 * InAppManagerFactory allows to obtain an adapted {@link InAppManager} implementation according to the Application Store
 * it is running under (google play, amazon, for example)
 */
public class InAppManagerFactory
{
    private ArrayList<InAppStoreProfile> _allowedStores;

    public InAppManagerFactory()
    {
        _allowedStores = new ArrayList<InAppStoreProfile>();
    }

    /**
     * Allow you to get an instance of {@link InAppManager} that matches the given context (e.g. the current Application Store)
     *
     * @param c        the application context
     * @param callback callback that is used to retrieve an InAppManager when it has been initialized.
     *                 Be aware that you might not receive an InAppManager when calling this method.
     */
    public void createInAppManager(Context c, OnInAppManagerInitializedListener callback)
    {
        // As for push, every allowed profile whose manager can be built is reported, in the enum order.
        for (InAppStoreProfile currentStore : InAppStoreProfile.values())
        {
            // An empty allow-list means every profile is allowed.
            if (_allowedStores.isEmpty() || _allowedStores.contains(currentStore))
            {
                InAppManager inAppManager = instantiateInAppManager(c, currentStore);
                if (inAppManager != null && callback != null)
                {
                    callback.onInAppManagerInitialized(inAppManager, inAppManager.isSandboxMode());
                }
            }
        }
    }

    /**
     * By default, all Store are allowed. If addAllowedStoreProfile is called with a particular store(s) (and only with them), then
     * no InAppManager of another store will be created upon calling createInAppManager.
     *
     * @param inAppStoreProfile
     */
    public void addAllowedStoreProfile(InAppStoreProfile inAppStoreProfile)
    {
        _allowedStores.add(inAppStoreProfile);
    }

    /**
     * Instantiate the InAppManager class that corresponds to the specified {@link InAppStoreProfile}, by loading it by reflection
     *
     * @return the InAppManager, or null if the profile has no class or the class could not be loaded.
     */
    private InAppManager instantiateInAppManager(Context c, InAppStoreProfile currentStore)
    {
        InAppManager inAppManager = null;

        if (currentStore.getManagerClassPath() == null)
        {
            return null;
        }

        try
        {
            // The implementation must declare a constructor taking a single Context.
            inAppManager = (InAppManager) (Class.forName(currentStore.getManagerClassPath())
                    .getDeclaredConstructor(Context.class).newInstance(c));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return inAppManager;
    }

    public interface OnInAppManagerInitializedListener
    {
        /**
         * Send the InAppManager instance initialized.
         *
         * @param inAppManager  InAppManager instance initialized.
         * @param isSandboxMode true when the store works in its test environment.
         */
        void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode);
    }

    /**
     * References all the Application Stores. The Class path represents the {@link InAppManager} implementation
     */
    public enum InAppStoreProfile
    {
        UNDEFINED(null, "Application Store"), // Store not determined yet
        GOOGLE("com.ralvavan.store.inapp.GoogleInAppManager", "Google Play Store"),
        AMAZON("com.ralvavan.store.inapp.AmazonInAppManager", "Amazon Appstore");

        private String _managerClassPath;

        private String _displayName;

        private InAppStoreProfile(String classPath, String displayName)
        {
            this._managerClassPath = classPath;
            this._displayName = displayName;
        }

        /**
         * @return The name of the {@link InAppManager} class of this store, or null.
         */
        public String getManagerClassPath()
        {
            return this._managerClassPath;
        }

        /**
         * @return The name of the store, to show to the user.
         */
        public String getDisplayName()
        {
            return this._displayName;
        }
    }
}
