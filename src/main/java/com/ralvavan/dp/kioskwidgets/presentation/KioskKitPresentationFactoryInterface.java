package com.ralvavan.dp.kioskwidgets.presentation;

import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;

/**
 * Entry point for obtaining the kiosk presentation objects.
 */
public interface KioskKitPresentationFactoryInterface {

	/**
	 * To provide access to the Subscription Presentation object.
	 * 
	 * @return an instance of {@link SubscriptionPresentationInterface}.
	 */
	public SubscriptionPresentationInterface getSubscriptionPresentation();
	
	/**
	 * To provide access to the Restore Presentation object.
	 * 
	 * @return an instance of {@link RestorePresentationInterface}.
	 */
	public RestorePresentationInterface getRestorePresentation();
}
