/*
 * STAND-IN for Amazon Appstore in-app purchasing, which can't be had here. Loaded by name by
 * InAppManagerFactory for the AMAZON profile. Billing answers unpaid (see StandInInAppManager).
 */
package com.ralvavan.store.inapp;

import android.content.Context;

/**
 * Amazon Appstore billing stand-in.
 */
public class AmazonInAppManager extends StandInInAppManager
{
    public AmazonInAppManager(Context context)
    {
        super(context);
    }

    @Override
    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile()
    {
        return InAppManagerFactory.InAppStoreProfile.AMAZON;
    }

    /**
     * The stand-in is not the live Amazon store: its receipts are marked as coming from the test environment.
     */
    @Override
    public boolean isSandboxMode()
    {
        return true;
    }

    @Override
    String getApiVersion()
    {
        return "2.0";
    }
}
