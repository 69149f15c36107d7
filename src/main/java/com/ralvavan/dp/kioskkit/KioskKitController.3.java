/*
 * Kiosk-side controller that turns server requests into locally stored issues, sources, titles and
 * SKUs, and then tells callers or observers about them. Each public request wraps its
 * ConnectionHelper call in a Runnable handed to executeDPConnectionTask. The helper callback then
 * runs database work in a BaseAsyncTask background step and notifies listeners in onPostExecute,
 * so listeners only hear of results after they are saved. Library add and remove work the other
 * way round: the in-library flag is saved locally first and the server is asked afterwards. The
 * shared fields _issueRequest and _issueRequestDate decide what a finished purchased-issues task
 * does next, and the image and cover URL getters are synchronous pass-throughs to the helper.
 */
package com.ralvavan.dp.kioskkit;

import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the connection listener interfaces so it can pass itself as the callback, as
 * addIssuesToUserLibrary and the one-argument removeIssuesFromUserLibrary do; the class is final
 * and is not meant to be subclassed.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
		OnConnectionHelperInitializedListener,
		DisplayInLibraryIssuesListener {

	/**
	 * Allow to use the multi part option during source request
	 */
	public static boolean MULTI_PART_ACCESS = false;

	/**
	 * Allow to get all titles
	 */
	@Deprecated
	public static boolean REQUEST_ALL_TITLES = false;

	/**
	 * Gateway for every server request and for user data (credentials, crypted mail, metadatas);
	 * the request methods only touch it from inside the Runnable given to executeDPConnectionTask.
	 */
	private ConnectionHelper _connectionHelper;

	/**
	 * Builds the NoIssuesError that requestPurchasedIssuesFiltered reports in place of the
	 * server's own error when the request fails.
	 */
	private ConnectionErrorFactory _connectionErrorFactory;

	/**
	 * Gives DAO access to stored sources and per-user sources; requestSourceForIssue writes
	 * through it on success and reads from it when it falls back.
	 */
	private final KioskKitDataController _dataController;

	/**
	 * Issue request type
	 */
	private ControllerIssueRequestType _issueRequest;

	/**
	 * Date of the issue request (for year / month requests)
	 */
	private Date _issueRequestDate;

	/**
	 * Request purchased issues with filtering available
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues (issues order is very important if an offset is set)
	 * @param issueFields fields of Issue to be returned in the response
	 * @param filter issue filter allows to retrieve only issue with specific properties
	 * @param order issue order
	 * @param clearDifferences if true, previously purchased issues that are not returned by the request
	 * are marked as not acquired and removed from the issue list.
	 * @param onIssuesRetrievedListener listener notified with the retrieved issues
	 */
	public void requestPurchasedIssuesFiltered(final int limit,
											   final int offset,
											   final Map<String, Object> issueFields,
											   @Nullable final PurchasedIssueFilter filter,
											   @Nullable final PurchasedIssueOrder order,
											   final boolean clearDifferences,
											   final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
		// Nothing is sent when this Runnable is built; the call happens only once
		// executeDPConnectionTask runs it.
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// Marks the request as a plain list request and clears the date, so onPostExecute
				// takes the default branch and reports to the listener rather than doing a year or
				// month update.
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
				_issueRequestDate = null;

				_connectionHelper.getPurchasedIssuesFiltered(limit, offset, issueFields, filter, order, new OnIssuesInfoRetrievedListener() {
					@Override
					public void onIssuesInfoRetrieved(final List<IssueInfo> issuesInfo, final HashMap<String, Object> dataInfo,
													  final ConnectionError error) {

						// Any error type other than NoError skips all local saving and goes to the
						// failure branch below.
						if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

							// Transforming, SKU lookup and saving all touch the database, so they
							// run in doInBackground; the caller is only notified in onPostExecute,
							// once the data is stored.
							BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

								@Override
								protected List<Issue> doInBackground(Void... params) {
									// Stays null when clearDifferences is false, which also turns
									// off the cleanup step further down.
									List<Issue> oldPurchasedIssueList = null;
									if (clearDifferences) {
										// Read before the new issues are saved, so it holds the
										// purchased state from before this response, limited by
										// the same filter as the request.
										oldPurchasedIssueList = getPurchasedIssues(filter);
									}

									// Null is passed as the first argument; the transformer yields
									// the issues, sources and SKU ids to update from the raw
									// IssueInfo list.
									IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
									issueInfosToIssuesTransformer.transform();

									List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
									List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

									// SKUs are fetched and applied to the issues before the save,
									// so the issues are written with their updated SKU data in the
									// same pass.
									List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
									updateSkusForIssues(skuList, issuesToSave);

									// Passes the raw infos along with the transformed issues and
									// sources, so all three are saved together in one call.
									saveIssuesAndSources(issuesInfo, true, issuesToSave, sourcesToSave);

									if (clearDifferences && oldPurchasedIssueList != null) {
										// removeAll matches entries with Issue.equals, so what is
										// left is every issue purchased before but missing now.
										// Example: old [A, B, C] and new [A, C] leave [B].
										oldPurchasedIssueList.removeAll(issuesToSave);

										if (oldPurchasedIssueList.size() > 0) {
											for (Issue issue : oldPurchasedIssueList) {
												// Issues left over lose their acquired flag. They
												// are saved first and then reported through
												// performRemoveListIssue, so observers of the
												// removal see the stored state.
												issue.setAcquired(false);
											}

											saveIssues(oldPurchasedIssueList);
											performRemoveListIssue(oldPurchasedIssueList);
										}
									}

									return issuesToSave;
								}

								@Override
								protected void onPostExecute(List<Issue> issuesToSave) {
									super.onPostExecute(issuesToSave);

									// Reads the shared _issueRequest as it stands when the
									// background step ends; this method set it to
									// ControllerIssueRequestAll in run(), and the Year and Month
									// branches use _issueRequestDate with the matching Calendar
									// field.
									switch (_issueRequest) {
										case ControllerIssueRequestYear: {
											updateIssueInDate(_issueRequestDate, Calendar.YEAR);
											break;
										}

										case ControllerIssueRequestMonth: {
											updateIssueInDate(_issueRequestDate, Calendar.MONTH);
											break;
										}

										case ControllerIssueRequestAll:
										default: {
											// A caller's listener takes priority and gets the
											// saved issues, the parsed request infos and the
											// NoError error. With no listener, observers are told
											// through performIssueListUpdated instead.
											if (onIssuesRetrievedListener != null) {
												onIssuesRetrievedListener.onIssuesRetrieved(issuesToSave, parseRequestInfos(dataInfo), error);
											} else {
												performIssueListUpdated();
											}

											break;
										}
									}
								}
							};

							saveIssueAsyncTask.submit();
						} else {
							// On failure the server's error is replaced by NoIssuesError and the
							// list is null. Request infos are still parsed from dataInfo for the
							// listener; with no listener the error goes to performError.
							if (onIssuesRetrievedListener != null) {
								onIssuesRetrievedListener.onIssuesRetrieved(null, parseRequestInfos(dataInfo),
										_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
							} else {
								performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
							}
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request purchased issues for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues (issues order is very important if an offset is set)
	 * @param onIssuesRetrievedListener listener notified with the retrieved issues
	 */
	public void requestPurchasedIssues(final int limit, final int offset, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
		// Short form that passes null as the third argument to the four-argument overload.
		requestPurchasedIssues(limit, offset, null, onIssuesRetrievedListener);
	}

	/**
	 * Retrieve an issue and a source on a DataPublisher account
	 * @param issueId id of the issue to retrieve
	 * @param titleId id of the title used when the response holds no title
	 * @param issueFields fields of Issue to be returned in the response
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSource(final String issueId, final String titleId, final Map<String, Object> issueFields,
									  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// Credentials and connection type are read when the task runs, not when the method
				// is called, so they reflect the user data current at that moment.
				final String password = _connectionHelper.getUserData().getPassword();
				final String user = _connectionHelper.getUserData().getUserMail();
				final ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();

				// Here the argument order is user, password, connectionType;
				// getIssueAndSourceForTitle below takes user, connectionType, password, so each
				// call must keep its own order.
				_connectionHelper.getIssueAndSource(issueId, user, password, connectionType, issueFields, new IssueAndSourceListener() {
					@Override
					public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, ConnectionError error) {
						if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

								Issue _issue;

								@Override
								protected Void doInBackground(Void... params) {
									Title title;
									// A title in the response is rebuilt and saved before the
									// issue; without one, the locally stored title for the titleId
									// argument is used instead, which can be whatever
									// getTitleWithId returns for an unknown id.
									TitleInfo titleInfo = issueInfo.getTitleInfo();
									if (titleInfo != null) {
										title = Title.getTitleFromTitleInfo(titleInfo);
										saveTitle(title);
									} else {
										title = getTitleWithId(titleId);
									}

									// Runs before updateIssueInDatabase, so the issue is saved
									// against the source set from this response;
									// requestIssueAndSourceForTitle does not make this call.
									clearDifferencesForSources(issueInfo);
									_issue = updateIssueInDatabase(title, issueInfo);

									// An issue that isIssueAvailable rejects reaches the listener
									// as null, while sourceInfo and the NoError error are still
									// passed through.
									if (!isIssueAvailable(_issue)) {
										_issue = null;
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);

									if (kioskKitIssueAndSourceListener != null) {
										kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
									}
								}
							};

							saveIssueAsyncTask.submit();
						} else {
							if (kioskKitIssueAndSourceListener != null) {
								// On failure nothing is saved, and the listener gets null issue
								// and source with the server's own error.
								kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
							}
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Retrieve an issue and a source on a DataPublisher account
	 * @param issueId id of the issue to retrieve
	 * @param titleId id of the title used when the response holds no title
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSource(final String issueId, final String titleId,
									  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		requestIssueAndSource(issueId, titleId, null, kioskKitIssueAndSourceListener);
	}

	/**
	 * Retrieve an issue and its source for a title on a DataPublisher account
	 * @param titleId id of the title
	 * @param issueFields fields of Issue to be returned in the response
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSourceForTitle(final String titleId, final Map<String, Object> issueFields,
											  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				final String password = _connectionHelper.getUserData().getPassword();
				final String user = _connectionHelper.getUserData().getUserMail();
				final ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();

				// Built before the request so it can be passed as the last argument to
				// getIssueAndSourceForTitle; apart from the missing clearDifferencesForSources
				// step it matches the flow of requestIssueAndSource.
				IssueAndSourceListener listener = new IssueAndSourceListener() {
					@Override
					public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo,
														 ConnectionError connectionError) {

						if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
							BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

								Issue _issue;

								@Override
								protected Void doInBackground(Void... params) {
									Title title;
									TitleInfo titleInfo = issueInfo.getTitleInfo();
									if (titleInfo != null) {
										title = Title.getTitleFromTitleInfo(titleInfo);
										saveTitle(title);
									} else {
										title = getTitleWithId(titleId);
									}

									// The issue comes from the response, so the titleId given here
									// only matters when the response holds no title.
									_issue = updateIssueInDatabase(title, issueInfo);

									if (!isIssueAvailable(_issue)) {
										_issue = null;
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);

									if (kioskKitIssueAndSourceListener != null) {
										kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, connectionError);
									}
								}
							};

							saveIssueAsyncTask.submit();
						} else {
							if (kioskKitIssueAndSourceListener != null) {
								// On failure no database work is done and the caller gets nulls
								// with the original error.
								kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, connectionError);
							}
						}
					}
				};

				_connectionHelper.getIssueAndSourceForTitle(titleId, user, connectionType, password, issueFields, listener);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Retrieve an issue and its source for a title on a DataPublisher account
	 * @param titleId id of the title
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSourceForTitle(final String titleId,
											  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		requestIssueAndSourceForTitle(titleId, null, kioskKitIssueAndSourceListener);
	}

	/**
	 * Get meta-datas for an account (server purpose)
	 */
	public void requestAccountMetadatas(final KioskKitMetadatasListener listener) {
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				_connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {

					@Override
					public void onAccountMetadatasRetrieved(ConnectionError error, String metadatas) {

						// Metadatas are stored in user data before any error check, so a failed
						// call also overwrites them with whatever the callback passed; the
						// listener, when present, is told afterwards.
						_connectionHelper.getUserData().setMetadatas(metadatas);
						if (listener != null) {
							listener.onMetadatasRetrieved(metadatas, error);
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	public void requestUserLibrary() {
		// Passes -1 for both limit and offset to the two-argument overload.
		requestUserLibrary(-1, -1);
	}

	/**
	 * Request user library issues with fields filtering possibility for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues
	 * @param issueFields fields of Issue to be returned in the response
	 */
	public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> issueFields,
								   final KioskKitIssuesListener kioskKitIssuesListener) {

		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				// Resets the shared request state the same way the purchased-issues request does,
				// before asking for the user's library.
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
				_issueRequestDate = null;

				_connectionHelper.getUserLibrary(limit, offset, issueFields, new DisplayInLibraryIssuesListener() {
					@Override
					public void onGetUserLibraryIssuesFinished(List<IssueInfo> purchasedIssues, ConnectionError error) {
						// Only the library fetch result is forwarded, to onIssueInLibraryGot; the
						// add and remove callbacks of this anonymous listener are left empty
						// because this request never triggers them.
						onIssueInLibraryGot(purchasedIssues, error, kioskKitIssuesListener);
					}

					@Override
					public void onAddInUserLibraryIssuesFinished(List<String> issueIDs, ConnectionError error) {
					}

					@Override
					public void onRemoveFromUserLibraryIssuesFinished(List<String> issueIDs, ConnectionError error) {
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request user library issues with fields filtering possibility for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues
	 * @param issueFields fields of Issue to be returned in the response
	 */
	public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> issueFields) {
		requestUserLibrary(limit, offset, issueFields, null);
	}

	/**
	 * Request user library issues for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues
	 */
	public void requestUserLibrary(final int limit, final int offset) {
		requestUserLibrary(limit, offset, null);
	}

	/**
	 * Request the remove of some issues in user's library on the server
	 * @param issues issues to remove from the library
	 */
	public void removeIssuesFromUserLibrary(final List<? extends Issue> issues) {
		// Uses this controller as the server callback, so the result reaches its own
		// DisplayInLibraryIssuesListener methods.
		removeIssuesFromUserLibrary(issues, this);
	}

	/**
	 * Request the remove of some issues in user's library on the server
	 * @param issues issues to remove from the library
	 * @param listener listener notified by the server request
	 */
	public void removeIssuesFromUserLibrary(final List<? extends Issue> issues, final DisplayInLibraryIssuesListener listener) {
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				// Every issue gets its in-library flag cleared and is saved locally, but only
				// issues with a non-null id are sent to the server; an issue without an id changes
				// locally only.
				List<String> issueIds = new ArrayList<>();
				List<Issue> issueToSave = new ArrayList<>();

				for (Issue issue : issues) {
					issue.setInLibrary(false);
					issueToSave.add(issue);

					if (issue.getId() != null) {
						issueIds.add(issue.getId());
					}
				}

				// Called to save in local database first
				saveIssues(issueToSave);

				// Request DP Server for update
				_connectionHelper.removeIssuesFromUserLibrary(issueIds, listener);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request the add of some issues in user's library on the server
	 * @param issues issues to add to the library
	 */
	public void addIssuesToUserLibrary(final List<? extends Issue> issues) {

		// Mirror of removeIssuesFromUserLibrary: the flag is set and saved locally before the
		// server call, and this controller always gets the server callback.
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				List<String> issueIds = new ArrayList<>();
				List<Issue> issueToSave = new ArrayList<>();

				for (Issue issue : issues) {
					issue.setInLibrary(true);
					issueToSave.add(issue);

					// Issues without an id are saved with the flag set but left out of the server
					// request.
					if (issue.getId() != null) {
						issueIds.add(issue.getId());
					}
				}

				saveIssues(issueToSave);

				_connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Reset all purchases for an account
	 * @param listener listener notified once the purchases are reset
	 */
	public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				_connectionHelper.resetPurchases(new ResetPurchasesListener() {
					@Override
					public void onResetPurchasesWithError(final ConnectionError error) {
						// Local issues are only changed once the server reports NoError; on error
						// the database is left as it was.
						if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
								ArrayList<Issue> _allIssues;

								@Override
								protected Void doInBackground(Void... params) {
									_allIssues = new ArrayList<Issue>();
									_allIssues.addAll(getAllIssues());

									// With no stored issues the save and the removal notification
									// are both skipped, but onPostExecute still notifies and
									// reconnects.
									if (_allIssues.size() != 0) {
										// Mark every issue as not acquired and unread
										for (Issue issue : _allIssues) {
											// The read date is cleared too, so after a reset every
											// issue is both not acquired and unread.
											issue.setAcquired(false);
											issue.setReadDate(null);
										}

										// The whole list is saved with the second argument false,
										// then reported through performRemoveListIssue as removed.
										saveIssues(_allIssues, false);
										performRemoveListIssue(_allIssues);
									}

									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);

									if (listener != null) {
										listener.onPurchasesReset(error);
									}

									// Closing the session and calling connect() comes after the
									// listener is notified, so the listener sees the reset before
									// the reconnection starts.
									_connectionHelper.closeSession();
									connect();
								}
							};

							saveIssuesAsyncTask.submit();
						} else {
							if (listener != null) {
								listener.onPurchasesReset(error);
							}

							// On failure the listener gets the server error, and requestAllTitles
							// only runs when the deprecated REQUEST_ALL_TITLES flag is set.
							if (REQUEST_ALL_TITLES) {
								requestAllTitles();
							}
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	@Deprecated
	public void requestSourceForIssue(@NonNull final String issueId, @Nullable final HashMap<String, Object> alternativeMedia,
									  @Nullable final SourceIssueListener listener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// The access mode string sent to the server follows MULTI_PART_ACCESS:
				// "MULTI_PART" when it is true, "DEFAULT" otherwise.
				_connectionHelper.getSourceForIssue(issueId, (MULTI_PART_ACCESS ? "MULTI_PART" : "DEFAULT"),
						alternativeMedia, listener);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request source for a specific issue
	 * @param issue Issue to retrieve its source
	 * @param sourceId to fetch the source
	 * @param sourceListener Listener returned to the end of the request to get the source.
	 */
	public void requestSourceForIssue(@NonNull final Issue issue, @NonNull final String sourceId,
									  @Nullable final KioskKitSourceListener sourceListener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// Requests the source by the issue's id and the given source id; the database work
				// below runs through execute rather than submit.
				_connectionHelper.getSourceFromZaveId(issue.getId(), sourceId, new SourceListener() {
					@Override
					public void onSourceInfoRetrieved(String issueId, SourceInfo sourceInfo, final ConnectionError connectionError) {
						new BaseAsyncTask<Void, Void, Void>() {

							Source _source;

							@Override
							protected Void doInBackground(Void... voids) {
								// On success a new Source is built from the issue and the server
								// info, saved, and recorded as a UserSource keyed by the user's
								// crypted mail.
								if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
									_source = new Source(issue, sourceInfo);
									saveSource(_source);

									_dataController.getUserSourceDAO().createOrUpdate(new UserSource(getUserData().getCryptedMail(), _source));
								} else {
									// Fall back on the locally stored source
									try {
										// On a server error the stored Source is loaded by the
										// internal id built from issue id and source id, and the
										// user's UserSource is loaded by crypted mail, issue id
										// and source id.
										_source = _dataController.getSourceDao().getDao().queryForId(Source.getInternalId(issue.getId(), sourceId));
										UserSource userSource = _dataController.getUserSourceDAO().getDao().queryForId(UserSource.getInternalId(getUserData().getCryptedMail(), issue.getId(), sourceId));
										if (userSource != null) {
											// Only the non-null DRM and URL of the user's own
											// record are copied onto the stored source, so values
											// missing there keep what the shared source already
											// had.
											if (userSource.getDrm() != null) {
												_source.setDRM(userSource.getDrm());
											}

											if (userSource.getUrl() != null) {
												_source.setUrl(userSource.getUrl());
											}
										}

										saveSource(_source);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}

								try {
									// Refreshed in both the success and the fallback case, so the
									// issue's foreign sources collection reflects what was just
									// saved.
									issue.getForeignSources().refreshCollection();
								} catch (SQLException exception) {
									exception.printStackTrace();
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid) {
								super.onPostExecute(aVoid);

								// The issue list is only announced as updated after a successful
								// server response, while the listener is called either way with
								// the source found and the original error.
								if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
									performIssueListUpdated();
								}

								if (sourceListener != null) {
									sourceListener.onSourceRetrieved(issue, _source, connectionError);
								}
							}
						}.execute(null, null, null);
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Get url of thumb for an issue
	 * @param issueId the issue
	 * @return the thumb url
	 */
	@Deprecated
	public String getThumbUrlForIssue(String issueId) {
		// Synchronous; asks the helper for the thumb image type of this issue id without any
		// network task.
		return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId);
	}

	/**
	 * Get url of thumb for an issue with the size given in argument
	 * @param issueId issue id
	 * @param imageSize requested image size
	 * @return issue thumb url
	 */
	@Deprecated
	public String getThumbUrlForIssue(final String issueId, final Point imageSize) {
		return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId, imageSize);
	}

	/**
	 * Get cover url
	 * @param issue issue from which you want to get the cover url
	 * @return the cover url
	 */
	public String getCoverUrl(Issue issue) {
		// Builds the URL from the issue's cover id, so an issue with no cover id gets whatever the
		// helper returns for that id.
		return _connectionHelper.getImageUrl(issue.getCoverId());
	}

	/**
	 * Get cover url resized at a specific size
	 * @param issue issue from which you want to get the cover url
	 * @param coverSize the needed size of the cover
	 * @return the cover url
	 */
	public String getCoverUrl(Issue issue, Point coverSize) {
		// Same as the one-argument form, but passes coverSize on to the helper.
		return _connectionHelper.getImageUrl(issue.getCoverId(), coverSize);
	}

	/**
	 * Get url of the image
	 * @param imageId the image to retreive
	 * @return The image url
	 */
	public String getImageUrl(String imageId) {
		// Direct pass-through to the helper for a single image id.
		return _connectionHelper.getImageUrl(imageId);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageIdList list of image id
	 * @param imageSize size of the image needed
	 * @param scaleType scale operation to apply
	 * @param format specified the final format of the image
	 * @return The image url
	 */
	public String getImageUrl(List<String> imageIdList, Point imageSize,
							  @Nullable final ConnectionHelper.KyashuOperation scaleType,
							  @Nullable final ConnectionHelper.KyashuImageFormat format) {
		// Passes the list of ids, the size, and the optional scale and format straight to the
		// helper in one call.
		return _connectionHelper.getImageUrl(imageIdList, imageSize, scaleType, format);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageId the image to retreive
	 * @param imageSize size of the image needed
	 * @return The image url
	 */
	public String getImageUrl(final String imageId, final Point imageSize) {
		// Size-only form; the helper gets no scale operation or format.
		return _connectionHelper.getImageUrl(imageId, imageSize);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageId the image to retreive
	 * @param imageSize size of the image needed
	 * @param scaleType scale operation to apply
	 * @return The image url
	 */
	public String getImageUrl(final String imageId, final Point imageSize,
							  @Nullable final ConnectionHelper.KyashuOperation scaleType) {
		// Passes null as the format to the four-argument overload.
		return getImageUrl(imageId, imageSize, scaleType, null);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageId the image to retreive
	 * @param imageSize size of the image needed
	 * @param scaleType scale operation to apply
	 * @param format specified the final format of the image
	 * @return The image url
	 */
	public String getImageUrl(final String imageId, final Point imageSize,
							  @Nullable final ConnectionHelper.KyashuOperation scaleType,
							  @Nullable final ConnectionHelper.KyashuImageFormat format) {
		// All optional arguments go unchanged to the helper, null included.
		return _connectionHelper.getImageUrl(imageId, imageSize, scaleType, format);
	}
}
