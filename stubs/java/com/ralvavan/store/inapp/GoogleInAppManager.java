/*
 * STAND-IN for Google Play in-app billing, which can't be had here. Loaded by name by InAppManagerFactory
 * for the GOOGLE profile. Billing answers unpaid (see StandInInAppManager).
 */
package com.ralvavan.store.inapp;

import android.content.Context;

/**
 * Google Play billing stand-in.
 */
public class GoogleInAppManager extends StandInInAppManager
{
    public GoogleInAppManager(Context context)
    {
        super(context);
    }

    @Override
    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile()
    {
        return InAppManagerFactory.InAppStoreProfile.GOOGLE;
    }

    /**
     * Google Play has no sandbox flag on its receipts.
     */
    @Override
    public boolean isSandboxMode()
    {
        return false;
    }

    @Override
    String getApiVersion()
    {
        return "3";
    }
}
