/*
 * Bridges app-facing KioskKit listeners to ConnectionHelper and PushManager. Each public request
 * wraps a ConnectionHelper call in a Runnable handed to executeDPConnectionTask, then turns the
 * returned ConnectionError into a completed or failed callback. Featured items and search results
 * are first converted into kiosk model objects inside a BaseAsyncTask, and the listener is
 * notified from onPostExecute. Push subscribe and unsubscribe run in two stages: register or
 * unregister with PushManager, then tell the server through ConnectionHelper. A shared
 * AtomicBoolean and a one-shot progress listener let a caller wait until the current push request
 * has finished.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener,
		DisplayInLibraryIssuesListener {

	/**
	 * Set to true to enable log information
	 */
	public static boolean LOG_ENABLE = false;

	/**
	 * Used to build ConnectionError objects, to find the external cache directory for the tester
	 * token file, and for PushListenersManager and location lookups.
	 */
	private Context _context;

	/**
	 * DP connection helper
	 */
	private ConnectionHelper _connectionHelper;

	/**
	 * Only requestFeaturedItemsForKey reads this list, and it notifies every entry. A
	 * CopyOnWriteArrayList lets that loop run while other threads add or remove listeners, without
	 * a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;

	/**
	 * When null, push subscribe and unsubscribe fail with BadMarketPlaceError, and the
	 * listener-creator add and remove methods return false.
	 */
	private PushManager _pushManager;
	/**
	 * Set to true at the start of requestPushSubscribe and requestPushUnsubscribe. It is cleared
	 * only by performPushNotificationRequestProgressingCompleted, which every end path of those
	 * two methods calls. Channel and location updates never touch it.
	 */
	private AtomicBoolean _isPushNotificationSubscribing;

	/**
	 * A one-shot listener: it is set to null after firing. A second call to
	 * isPushNotificationRequestProgressing replaces a listener that is still waiting, so the
	 * earlier one never fires.
	 */
	private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

	/**
	 * Forwards to the four-argument overload with null as its third argument.
	 */
	public void requestIssuesById(final List<String> issuesIds, final Title currentTitle, final KioskKitIssuesListener kioskKitIssuesListener) {
		requestIssuesById(issuesIds, currentTitle, null, kioskKitIssuesListener);
	}

	/**
	 * Passes null titlesIds, so the server subscription is made without a title list.
	 */
	public void requestPushSubscribe(final String senderId, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener){
		requestPushSubscribe(senderId, null, kioskKitPushNotificationSubscriptionListener);
	}

	/**
	 * The flag is raised before anything else, so a progress listener registered during the
	 * asynchronous register step waits for this request. Every branch below ends in exactly one
	 * call to performPushNotificationRequestProgressingCompleted, after the subscription listener
	 * (if any) has been told the outcome.
	 */
	public void requestPushSubscribe(final String senderId, final List<String> titlesIds, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener){

		_isPushNotificationSubscribing.set(true);

		if(_pushManager != null){
			_pushManager.requestRegister(senderId, new PushManager.PushRegisterListener() {
				@Override
				public void onPushRegisterFailed(int codeError) {
					if(LOG_ENABLE) {
						Log.e(KioskKitController.class.getSimpleName(), "Push register failed : " + codeError);
					}

					// For testers, a failed registration deletes push_token.txt, so a token
					// written by an earlier success does not outlive it.
					if(isTester()){
						new File(_context.getExternalCacheDir()+File.separator+"push_token.txt").delete();
					}

					if(kioskKitPushNotificationSubscriptionListener != null){
						// PushManager reports only an int code, which getPushError turns into the
						// ConnectionError the listener expects.
						ConnectionError error = getPushError(codeError);
						kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
					}
					performPushNotificationRequestProgressingCompleted();
				}

				@Override
				public void onPushRegisterCompleted(final String registerId) {
					if(LOG_ENABLE) {
						Log.d(KioskKitController.class.getSimpleName(), "Push register completed with register id : " + registerId);
					}

					// For testers, writes the sender id and the new token into push_token.txt in
					// the external cache directory.
					if(isTester()){
						FileUtils.createSimpleLogFile(_context, _context.getExternalCacheDir()+
								File.separator+"push_token.txt", "SenderId : "+ senderId + "\n" + "Token : " + registerId);
					}

					// The server subscription is not called inside the PushManager callback; it is
					// queued through executeDPConnectionTask like every other ConnectionHelper
					// call here.
					Runnable task = new Runnable() {

						@Override
						public void run() {

							_connectionHelper.subscribeToNotifications(registerId, titlesIds, new OnNotificationSubscribedListener() {
								@Override
								public void onNotificationSubscribed(ConnectionError error) {
									// Success is signalled by an error whose type is NoError, not
									// by a null error.
									if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
										// The registration id is stored only after the server
										// accepts it. requestPushUnsubscribe later reads it
										// through loadPushRegistrationId to decide whether there
										// is anything to unregister.
										savePushRegistrationId(registerId);
										if (kioskKitPushNotificationSubscriptionListener != null) {
											kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
										}
									}
									else{
										if (kioskKitPushNotificationSubscriptionListener != null) {
											kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
										}
									}
									// Runs on both the success and the failure path, so a waiting
									// progress listener always fires and the flag is reset.
									performPushNotificationRequestProgressingCompleted();
								}
							});
						}
					};
					executeDPConnectionTask(task);
				}
			});
		}
		else{
			// With no PushManager, the request fails at once with BadMarketPlaceError and never
			// reaches the server.
			if(kioskKitPushNotificationSubscriptionListener != null){
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
				kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
			}
			performPushNotificationRequestProgressingCompleted();
		}
	}

	/**
	 * Reuses the subscription listener type for its callbacks. It neither sets the in-progress
	 * flag nor notifies the progress listener, so isPushNotificationRequestProgressing does not
	 * wait for it.
	 */
	public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener){
		Runnable task = new Runnable() {
			@Override
			public void run() {
				_connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
					@Override
					public void onNotificationSubscribed(ConnectionError error) {
						if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							if (kioskKitPushNotificationSubscriptionListener != null) {
								kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
							}
						}
						else{
							if (kioskKitPushNotificationSubscriptionListener != null) {
								kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
							}
						}
					}
				});
			}
		};
		executeDPConnectionTask(task);
	}

	/**
	 * Mirrors requestPushSubscribe in reverse: unregister from PushManager first, then unsubscribe
	 * on the server. Every end path clears the in-progress state.
	 */
	public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener kioskKitPushNotificationsUnsubscriptionListener){
		_isPushNotificationSubscribing.set(true);

		if(_pushManager != null){
			String registerId = loadPushRegistrationId();
			// An empty stored id means no successful subscription is on record. The request is
			// reported as completed without calling PushManager or the server.
			if(!TextUtils.isEmpty(registerId)) {
				_pushManager.requestUnregister(new PushManager.PushUnregisterListener() {
					@Override
					public void onPushUnregisterFailed(int codeError) {
						if(LOG_ENABLE) {
							Log.d(KioskKitController.class.getSimpleName(), "Push unregister failed with code error : " + codeError);
						}

						if(kioskKitPushNotificationsUnsubscriptionListener != null){
							// The int failure code is mapped through getPushError, the same
							// mapping the subscribe path uses.
							ConnectionError error = getPushError(codeError);
							kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
						}
						performPushNotificationRequestProgressingCompleted();
					}

					@Override
					public void onPushUnregisterCompleted() {
						if(LOG_ENABLE) {
							Log.d(KioskKitController.class.getSimpleName(), "Push unregister completed");
						}

						Runnable task = new Runnable() {

							@Override
							public void run() {

								_connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
									@Override
									public void onNotificationUnsubscribed(ConnectionError error) {
										if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
											// Clearing the stored id to an empty string makes a
											// later unsubscribe take the short path at the isEmpty
											// check above.
											savePushRegistrationId("");
											if (kioskKitPushNotificationsUnsubscriptionListener != null) {
												kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
											}
										}
										else{
											if (kioskKitPushNotificationsUnsubscriptionListener != null) {
												kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
											}
										}
										performPushNotificationRequestProgressingCompleted();
									}
								});
							}
						};
						executeDPConnectionTask(task);
					}
				});
			}
			else {
				if(kioskKitPushNotificationsUnsubscriptionListener != null){
					// Having nothing to unregister counts as success, not as failure.
					kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
				}
				performPushNotificationRequestProgressingCompleted();
			}
		}
		else{
			if(kioskKitPushNotificationsUnsubscriptionListener != null){
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
				kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
			}
			performPushNotificationRequestProgressingCompleted();
		}
	}

	/**
	 * Gets the current location from the network provider. If no location can be obtained, the
	 * listener receives a LocationUnavailable error and the server is not contacted.
	 */
	public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener){
		LocationUtils.getCurrentLocationWithNetwork(_context, new LocationUtils.GetCurrentLocationListener() {
			@Override
			public void onGetCurrentLocationFailed() {
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
				if(kioskKitPushNotificationsUpdateListener != null){
					kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
				}
			}

			@Override
			public void onGetCurrentLocation(final Location location) {

				// The found location is sent to the server through executeDPConnectionTask, and
				// the ConnectionError type decides between the completed and failed callbacks.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						_connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {

							@Override
							public void onNotificationUpdate(ConnectionError error) {
								if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
									if(kioskKitPushNotificationsUpdateListener != null){
										kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
									}
								}
								else{
									if(kioskKitPushNotificationsUpdateListener != null){
										kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
									}
								}
							}
						});
					}
				};
				executeDPConnectionTask(task);
			}
		});
	}

	/**
	 * Sends a null location through the same updateNotificationsLocation call that
	 * requestPushLocationUpdate uses, with the same completed or failed reporting. No location
	 * lookup is made.
	 */
	public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener){
		Runnable task = new Runnable() {
			@Override
			public void run() {
				_connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {

					@Override
					public void onNotificationUpdate(ConnectionError error) {
						if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							if(kioskKitPushNotificationsUpdateListener != null){
								kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
							}
						}
						else{
							if(kioskKitPushNotificationsUpdateListener != null){
								kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
							}
						}
					}
				});
			}
		};
		executeDPConnectionTask(task);
	}

	/**
	 * Returns nothing and reports only through the listener. If no push request is running, the
	 * listener fires immediately and is cleared. Otherwise it is stored and fired by the running
	 * request's end path. For example, during a subscribe the server callback calls
	 * performPushNotificationRequestProgressingCompleted, which notifies it once and then nulls
	 * it.
	 */
	public void isPushNotificationRequestProgressing(KioskKitPushNotificationsRequestProgressingListener kioskKitPushNotificationsRequestProgressingListener){
		_kioskKitPushNotificationsRequestProgressingListener = kioskKitPushNotificationsRequestProgressingListener;
		if(!_isPushNotificationSubscribing.get()){
			performPushNotificationRequestProgressingCompleted();
		}
	}

	/**
	 * Notifies the stored listener, drops it so it cannot fire twice, then lowers the flag,
	 * whether or not a listener was waiting.
	 */
	private void performPushNotificationRequestProgressingCompleted(){

		if(_kioskKitPushNotificationsRequestProgressingListener != null){
			_kioskKitPushNotificationsRequestProgressingListener.onPushNotificationsRequestProgressingCompleted();
			_kioskKitPushNotificationsRequestProgressingListener = null;
		}
		_isPushNotificationSubscribing.set(false);
	}

	/**
	 * Returns true whenever a PushManager exists, without checking whether PushListenersManager
	 * actually added the creator.
	 */
	public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
		boolean isListenerAdded = false;
		if(_pushManager != null){
			PushListenersManager.addPushNotificationListenerCreator(_context, pushNotificationListenerCreator);
			isListenerAdded = true;
		}
		return isListenerAdded;
	}

	/**
	 * Unlike the add method, this returns PushListenersManager's own result, and false when there
	 * is no PushManager.
	 */
	public boolean removePushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
		boolean isListenerRemoved = false;
		if(_pushManager != null){
			isListenerRemoved = PushListenersManager.removePushNotificationListenerCreator(_context, pushNotificationListenerCreator);
		}
		return isListenerRemoved;
	}

	/// --------------- FEATURED ITEMS ---------------------
    public void requestFeaturedItems(@Nullable final String key, @Nullable final String locale, @Nullable final KioskKitFeaturedItemListener featuredItemListener) {
        // A null or empty key falls back to getDefaultFeaturedItemKey().
        final String finalKey;
        if(TextUtils.isEmpty(key)) {
            finalKey = getDefaultFeaturedItemKey();
        }
        else {
            finalKey = key;
        }

        final String finalLocale;
        // A null or empty locale falls back to the device language code, so with a French default
        // locale finalLocale becomes "fr".
        if(TextUtils.isEmpty(locale)) {
            finalLocale = Locale.getDefault().getLanguage();
        }
        else {
            finalLocale = locale;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getFeaturedItems(finalKey, finalLocale, new FeaturedItemInfoListener() {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull final String key, @NonNull final String locale, @NonNull final List<FeaturedItemInfo> featuredItemInfoList, @NonNull final ConnectionError error) {

                        // On success the items are converted and stored on a BaseAsyncTask, and
                        // the listener is called only in onPostExecute, after storage has
                        // finished.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // Save featured items

                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Created fresh for each task. It is filled in doInBackground and
                                // is the same list handed to the listener afterwards.
                                private List<FeaturedItem> featuredItemList = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    for (FeaturedItemInfo featuredItemInfo : featuredItemInfoList) {
                                        featuredItemList.add(new FeaturedItem(featuredItemInfo));
                                    }

                                    // Items for this key are deleted before the new list is saved,
                                    // so storage for the key matches the latest server answer. A
                                    // failed request skips this step and leaves earlier items in
                                    // place. This key is the one the server callback echoes back.
                                    deleteFeaturedItems(key);
                                    saveFeaturedItems(featuredItemList);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    if (featuredItemListener != null) {
                                        featuredItemListener.onFeaturedItemsRetrieved(key, locale, featuredItemList, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        }
                        else {
                            if (featuredItemListener != null) {
                                // On failure the listener gets a null list along with the error;
                                // nothing is deleted or saved.
                                featuredItemListener.onFeaturedItemsRetrieved(key, locale, null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

	/**
	 * Has no per-call listener: the raw server result goes to every registered
	 * KioskKitFeaturedItemsListener. If the key or language is empty, the task is still queued but
	 * does nothing and no listener is called.
	 */
	@Deprecated
	public void requestFeaturedItemsForKey(final String key, final String language) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(language)) {
					_connectionHelper.getFeaturedItemsWithKey(key, language, new OnConnectionHelperFeaturedItemsListener() {
						@Override
						public void onGetFeaturedItems(List<com.ralvavan.dp.connection.model.FeaturedItem> result, ConnectionError error) {
							if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
								// Only a successful, non-empty result is saved, and nothing is
								// deleted first. The listeners below are called on both success
								// and failure with the raw result.
								if (result.size() > 0) {
									saveFeaturedItems(key, language, result);
								}
							}

							for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener : _kioskKitFeaturedItemsListeners) {
								kioskKitFeaturedItemsListener.onFeaturedItemsRetrieved(result, key, language, error);
							}
						}
					});
				}
			}
		};
		this.executeDPConnectionTask(task);
	}

	@Deprecated
	public void requestFeaturedItems(final String key, final String language, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(language)) {
					_connectionHelper.getFeaturedItemsWithKey(key, language, onConnectionHelperFeaturedItemsListener);
				}
			}
		};
		this.executeDPConnectionTask(task);
	}

	/**
	 * An empty or null search term returns at once: nothing is queued and the listener is never
	 * called.
	 */
	public void requestCategoriesWithSearchTerm(final String searchTerm, final Map<String, Object> categoryFields, final KioskKitCategoriesSearchListener kioskKitCategoriesSearchListener) {
		if (!TextUtils.isEmpty(searchTerm)) {

			Runnable task = new Runnable() {

				@Override
				public void run() {
					_connectionHelper.searchCategoriesWithTerm(searchTerm, categoryFields, new CategorySearchListener() {
						@Override
						public void onSearchFinished(final List<CategoryInfo> searchInfo, final ConnectionError error) {
							if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

								BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

									// Written in doInBackground and read in onPostExecute, so the
									// listener receives the converted categories after the
									// conversion has finished.
									List<Category> _categoriesRetrieved;

									@Override
									protected Void doInBackground(Void... params) {
										List<CategoryInfo> searchCategoriesInfo = searchInfo;
										_categoriesRetrieved = transformCategoryInfoToCategory(searchCategoriesInfo);
										return null;
									}

									@Override
									protected void onPostExecute(Void aVoid) {
										super.onPostExecute(aVoid);
										if (kioskKitCategoriesSearchListener != null) {
											kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(_categoriesRetrieved, searchTerm, error);
										}
									}
								};
								saveIssueAsyncTask.submit();
							} else {
								if (kioskKitCategoriesSearchListener != null) {
									// On failure the listener gets a null list, the original
									// search term and the error, and no conversion task is
									// started.
									kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(null, searchTerm, error);
								}
							}
						}
					});
				}
			};

			this.executeDPConnectionTask(task);
		}
	}

	/**
	 * Follows the same flow as the category search: an empty term does nothing, success converts
	 * on a BaseAsyncTask, and failure reports a null list.
	 */
	public void requestTitlesWithSearchTerm(final String searchTerm, final Map<String, Object> titleFields, final KioskKitTitlesSearchListener kioskKitTitleSearchListener) {
		if (!TextUtils.isEmpty(searchTerm)) {

			Runnable task = new Runnable() {

				@Override
				public void run() {
					_connectionHelper.searchTitlesWithTerm(searchTerm, titleFields, new TitleSearchListener() {
						@Override
						public void onSearchFinished(final List<TitleInfo> searchInfo, final ConnectionError error) {
							if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

								BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

									// Filled by transformTitleInfoToTitle in the background, then
									// handed to the listener together with the search term and the
									// NoError error.
									List<Title> _titlesRetrieved;

									@Override
									protected Void doInBackground(Void... params) {
										List<TitleInfo> searchTitlesInfo = searchInfo;
										_titlesRetrieved = transformTitleInfoToTitle(searchTitlesInfo);
										return null;
									}

									@Override
									protected void onPostExecute(Void aVoid) {
										super.onPostExecute(aVoid);
										if (kioskKitTitleSearchListener != null) {
											kioskKitTitleSearchListener.onTitlesWithSearchTermRetrieved(_titlesRetrieved, searchTerm, error);
										}
									}
								};
								saveIssueAsyncTask.submit();
							} else {
								if (kioskKitTitleSearchListener != null) {
									kioskKitTitleSearchListener.onTitlesWithSearchTermRetrieved(null, searchTerm, error);
								}
							}
						}
					});
				}
			};

			this.executeDPConnectionTask(task);
		}
	}
}
