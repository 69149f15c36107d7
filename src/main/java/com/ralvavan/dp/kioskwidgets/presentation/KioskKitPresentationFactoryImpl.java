/*
 * Lazily builds one subscription presentation and one restore presentation per factory instance
 * and hands back the same object on each later call. Only the restore presentation receives the
 * context passed to the constructor.
 */
package com.ralvavan.dp.kioskwidgets.presentation;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationImpl;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;

public class KioskKitPresentationFactoryImpl implements KioskKitPresentationFactoryInterface {

	private Context _context;

	private RestorePresentationInterface _restorePresentation;
	private SubscriptionPresentationInterface _subscriptionPresentation;
	
	public KioskKitPresentationFactoryImpl(Context context) {
		_context = context;
	}

	@Override
	public SubscriptionPresentationInterface getSubscriptionPresentation() {
		// Created on the first request only; later calls return this cached instance, so any state
		// held inside it is shared by every caller of this factory.
		if (_subscriptionPresentation == null) {
				_subscriptionPresentation = new SubscriptionPresentationImpl();
		}
		return _subscriptionPresentation;
	}

	@Override
	public RestorePresentationInterface getRestorePresentation() {
		if (_restorePresentation == null) {
			_restorePresentation = new RestorePresentationImpl(_context);
		}
		return _restorePresentation;
	}
}
