package com.ralvavan.dp.connection;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.WebUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.zave.ZavePart;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

public final class ConnectionHelper {
	public static boolean LOG_ENABLE;

	// When set, used instead of the application package name to check the portal bundle id
	public static String PACKAGE_DEBUG;
	
	private static final Handler sHandler;


	/* DATE HANDLING VARIABLES */

	/**
	 * Estimation of the difference of time between the client and the server. Only valid if initialization was successful.
	 */
	private long _dateOffset = 0;
	/**
	 * Timestamp of the server when authentication was made. Only valid if initialization was successful.
	 */
	private long _serverTimeStamp = 0;

	private static Context _context;

	/**
	 * Says if the class was correctly initialized
	 * Must be true before starting any connection request
	 */
	private boolean _isInitialized; // if not init, shall throw exception if any connection request is issued

	private boolean _isTester;
	
	/**
	 * Number of consecutive connection attempts
	 */
	private int _connectionRetryCount;

	/**
	 * Because connection is asynchronous, we need to control connection in progress
	 */
	private Object _connectionInProgressLock;
	private boolean _isConnectionInProgress;

	/**
	 * List of pending requests.
	 * This array saves each request which has been issued before connection was established.
	 * Once connection is terminated, we issue one after another every requests that we found here until the list is empty.
	 */
	private CopyOnWriteArrayList<BaseAsyncTask<Void, Void, ConnectionResponse>> _pendingRequest;	
	private OnConnectionEstablishedListener _connectionEstablishedListener;
	
	/**
	 * connection error type enum and label
	 */
	private ConnectionErrorFactory _errorFactory;

	/**
	 * Current user data. As it's a singleton class, this dataset can't be null
	 */
	private UserData _userData;

	/**
	 * Set up at each connection establishment, this dataset holds all informations about the portal's application
	 * This class can't be null
	 */
	private ApplicationData _applicationSettings;

	private DataHelper _sharedDataHelper;

	
	public boolean hasSessionOpen() {
		return (!TextUtils.isEmpty(_userData.getUserSessionToken()));
	}

	/**
	 * Dropping the token makes the next session request reconnect before it runs.
	 */
	public void closeSession() {
		_userData.setUserSessionToken(null);
	}

	
	public boolean isTester() {
		return _isTester;
	}

	public EducationData getEducationData() {
		return _applicationSettings.getEducationData();
	}

	public AnnotationData getAnnotationData() { return _applicationSettings.getAnnotationData(); }

	public ApplicationData.LibraryMode getLibraryMode() { return _applicationSettings.getLibraryMode(); }


	public Map<String, String> getApplicationSocialSharingUrls() {
		return _applicationSettings.getApplicationSocialSharingUrl();
	}

	/**
	 * Returns an empty string, never null from here, when the key is not present.
	 */
	public String getSocialSharingUrlByKey(String key) {
		String url = "";
		Map<String, String> urls = _applicationSettings.getApplicationSocialSharingUrl();
		if (!urls.isEmpty() && urls.containsKey(key)) {
			url = urls.get(key);
		}
		return url;
	}

	/**
	 * issue social sharing base url.
	 * @return the social sharing baseurl of the issue.
	 */
	public String getIssueSocialSharingBaseUrl() {
		return  _applicationSettings.getIssueSocialSharingUrl();
	}
	
	/**
	 * handles all public methods integrity. check if connection class is own in a ready state to start all connection request.
	 * if this object is not initialized, it will throw an exception.
	 */
	private void checkIntegrety() {
		// Requests need the initialized state; any call before that throws instead of queuing.
		if (!_isInitialized) {
			throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized."); 
		}
	}
	
	/**
	 * This methods is used by session requests to simplify every connection task.
	 * Connection task is a connection with user or device id, depending on whether an account is linked.
	 * If no session is open, the task is queued and a connect request is issued first.
	 * @param requestDPTask task to continue after dp connection.
	 */
	private void executeSessionTask(BaseAsyncTask<Void, Void, ConnectionResponse> requestDPTask) {
		// Queuing and the in-progress check share one lock with connect, so a task cannot be added
		// after the queue was flushed for the same connection.
		synchronized (_connectionInProgressLock) {
			if (_isConnectionInProgress) {
				_pendingRequest.add(requestDPTask);
			}
			else {
				// If no session, try to reconnect
				if ((!hasSessionOpen()) && (Internet.checkInternetConnection(_context))) {
					_pendingRequest.add(requestDPTask);
					if (isLinked()) {
						// Reconnects with the saved credentials and connection type;
						// forceReconnection is true, so up to three attempts are made.
						connect(_userData.getUserMail(), _userData.getPassword(), _userData.getAccountConnectionType(), null, true);
					} else {
						connect(null, null, null, true);
					}
				} else {
					requestDPTask.submit();
				}
			}
		}
	}

	
	/**
	 * This method initiate automatically a request that uses a saved user if present, a device id otherwise
	 * @param connectionListener this callback is after a handshake request completes, either with an error or not.
	 */
	public void connect(OnConnectionEstablishedListener connectionListener) {
		
		// Throws ConnectionHelperNotInitializedException until initialization succeeded; every
		// public request method starts with this check.
		checkIntegrety();
		
		// Offline, no request is made and NoConnectionError is reported synchronously, to the
		// given listener or else to the shared one.
		if (Internet.checkInternetConnection(_context)) {
			if (isLinked()) {
				connectSavedUser(connectionListener);
			} else {
				connectWithDeviceID(connectionListener);
			}
		} else if (connectionListener != null) {
			connectionListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
		} else if (_connectionEstablishedListener != null) {
			_connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
		}
	}
	
	/** 
	 * This method tries to connect with given parameters. Informed notifies return code status as well as issue list available for this user.
	 * if fail, then it will realize several attempt before reporting an error. Throws error if collection is not initialized.
	 * @param user user mail
	 * @param password user's password
	 * @param listener connection callback
	 */
	public void connectWithUser(final String user, String password, OnConnectionEstablishedListener listener) {
		this.connectWithUser(user, password, AccountConnectionType.AvePublishingType, listener);
	}
	
	/**
	 * This method tries to connect with given parameters. Informed notifies return code status as well as issue list available for this user.
	 * if fail, then it will realize several attempt before reporting an error. Throws error if collection is not initialized.
	 * @param user user mail
	 * @param password user's password, may be empty for OAuth connection types
	 * @param accountConnectionType Connection way
	 * @param listener connection callback
	 */
	public void connectWithUser(final String user, String password, @NonNull AccountConnectionType accountConnectionType, OnConnectionEstablishedListener listener) {
		checkIntegrety();
		
		// The user must be non-empty; the password may be empty only for OAuth connection types.
		// Otherwise BadParameterError with code 400 is reported synchronously.
		if ((TextUtils.isEmpty(user) == false) && ((TextUtils.isEmpty(password) == false) || (AccountConnectionType.isOAuth(accountConnectionType)))) {
			connect(user, password, accountConnectionType, listener, true);
		} else if (listener != null) {
			listener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError, 400));
		} else if (_connectionEstablishedListener != null) {
			_connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError, 400));
		}
	}
	
	/**
	 * This entry point initiates a dp connect with linked account or device id only ID as parameters.
	 * @param listener feedback listener
	 */
	private void connectSavedUser(OnConnectionEstablishedListener listener) {
		
		checkIntegrety();
		
		// A linked account without a session reconnects through connectWithUser, so its parameter
		// check applies to the saved credentials.
		if (isLinked()) {
			// if no session, ask for one, connect with the saved parameters
			if (!hasSessionOpen()) {
				connectWithUser(_userData.getUserMail(), _userData.getPassword(), _userData.getAccountConnectionType(),listener);

			} else { // send back setup data to listener
				requestSetupMetadata(listener);
			}

		} else if (hasSessionOpen()) {
			// This is normal, the app could ask for user with device ID.
			requestSetupMetadata(listener);
		}else if (listener != null) {
			listener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
		} else if (_connectionEstablishedListener != null) {
			_connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
		}
	}
	
	/**
	 * handshake with user device id. This communication does not involve user credentials as mail or password. Therefore, the user is
	 * still considered as unique. Can be called as many times as needed. can be used as follow : In case of shared collection which implements
	 * 2 donwload channel, per example Playstore and website, no dpconnect will be necessary if a user get the collection from website and in
	 * the meantime use the app from playstore : hash are the same.
	 * if already set, during all connection process, session token will need to be sent to the server while requiring a request. If not, the device id will be used and
	 * hash collided issue might occur (a device id is global to the app, meaning that every account will work with the application with the same issue list if none dpconnect is realized on that app).
	 * If that happens, then support update needs to be done on portal side (restoring the purchased issue from a active dpconnect request to the original or to another one).
	 * @param listener result listener since this request is asynchronous
	 */
	private void connectWithDeviceID(OnConnectionEstablishedListener listener) {
		
		checkIntegrety();
		// An existing session is reused: setup metadata is requested instead of opening a new one.
		if (!hasSessionOpen()) {
			connect(null, null, listener, true);
		} else {
			requestSetupMetadata(listener);
		}
	}
	
	public void connect(String user, String password, OnConnectionEstablishedListener onConnectionEstablishedListener, boolean forceReconnection) {
		this.connect(user, password, AccountConnectionType.AvePublishingType, onConnectionEstablishedListener, forceReconnection);
	}

	/**
	 * When an old UDID is still stored it stays the "uid" and the open UDID goes in "app_uuid";
	 * otherwise the open UDID alone is the "uid".
	 */
	void fillUDID(HashMap<String, Object> params) {
		String openUDID = DeviceUtils.getOpenUDID(_context);
		String deprecatedUDID = DeviceUtils.getDeprecatedUDID(_context);

		if (deprecatedUDID != null) {
			params.put("uid", deprecatedUDID);
			params.put("app_uuid", openUDID);
		} else {
			params.put("uid", openUDID);
		}
	}
	
	/**
	 * Generates a token for further part of identification
	 * @param email user mail, if any
	 * @param password user password, if any
	 * @param onConnectionEstablishedListener the listener who will be notified at the end of the request
	 * @param forceReconnection retry the connection when it fails
	 */
	public void connect(final String email, final String password, @NonNull final AccountConnectionType accountConnectionType, final OnConnectionEstablishedListener onConnectionEstablishedListener, final boolean forceReconnection) {
		checkIntegrety();

		// Counts consecutive attempts for the retry rule in the callback; it is reset only there.
		++_connectionRetryCount;

		HashMap<String, Object> postDataDict = new HashMap<>();
		postDataDict.put("pattern", "hello");
		fillUDID(postDataDict);

		postDataDict.put("deviceInformation", getDeviceInformations());
		postDataDict.put("connectionType", accountConnectionType.getConnectionTypeKey());

		if (email != null) {
			postDataDict.put("email", email);
		}
		if (password != null) {
			postDataDict.put("password", password);
		}

		// Create the request object
		AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestConnect, postDataDict, null, new RequestCallback() {
			@Override
			public void processResponse(final HashMap<String, Object> userInfo, final ConnectionResponse response) {

				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

					// Erase deprecated udid cookie
					ConnectionErrorType errortype = ConnectionErrorType.NoError;
					// After the first successful connect the deprecated UDID is gone, so fillUDID
					// sends the open UDID as "uid" from then on.
					DeviceUtils.clearDeprecatedUDID(_context);

					HashMap<String, Object> dataMap = response.getDataMap();

					// Check package in body data
					String realApplicationBundleId = _context.getPackageName();
					if (!TextUtils.isEmpty(ConnectionHelper.PACKAGE_DEBUG)) {
						realApplicationBundleId = ConnectionHelper.PACKAGE_DEBUG;
					}

					// The response must carry applicationBundleId. A mismatch with the package
					// name (or PACKAGE_DEBUG when set) does not stop the session: the token,
					// metadata and tester flag are still stored, but the listener receives
					// BadApplicationError instead of NoError.
					if (!dataMap.get("applicationBundleId").equals(realApplicationBundleId)) {
						errortype = ConnectionErrorType.BadApplicationError;
					}
					if (!dataMap.get("applicationBundleId").equals(realApplicationBundleId)) {
					}

					// if there is a key dataMap, then get information and save it
					if (dataMap.containsKey("metadata")) {
						String metadatas = dataMap.get("metadata").toString();
						_userData.setMetadatas(metadatas);
					}

					// if there is a key dataMap, then get information and save it
					if (dataMap.containsKey("applicationSettings")) {
						if (dataMap.get("applicationSettings") instanceof Map){
							_applicationSettings.setMetaData((String) ((Map<String, Object>) dataMap.get("applicationSettings")).get("metadata"));
						}
					}

					if (dataMap.containsKey("time")) {
						// The server time must arrive as a BigInteger, otherwise this cast throws.
						// Both the raw server timestamp and the client/server offset derived from
						// it are only refreshed when the key is present.
						final BigInteger raw = (BigInteger)dataMap.get("time");
						_serverTimeStamp = raw.longValue();
						_dateOffset = DateTimeUtils.computeTimeOffset(raw.longValue());
					}
					
					// Check if user is tester or not
					_isTester = (boolean)dataMap.get("tester");
					_userData.setUserSessionToken((String) dataMap.get("token"));

					saveUser(email, password, accountConnectionType);

					if (ConnectionHelper.LOG_ENABLE) {
						Log.i("DPConnect", "Connected to the publishing portal : " + _sharedDataHelper._portalType + " (testDevice=" + _isTester +")");
					}
					// set up error to send to user
					response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(errortype));
				}

				// The flag is cleared before any retry below, so the recursive connect call passes
				// the guard at the end of connect and actually submits.
				synchronized (_connectionInProgressLock) {
					_isConnectionInProgress = false;
				}

				boolean isReconnecting = false;

				// A user-limit error is final: the counter resets and no retry or account reset
				// happens, so the queue is flushed and the listener is told.
				if (response.getConnectionError().getType() == ConnectionErrorType.UserLimitReachedError) {
					_connectionRetryCount = 0;
				} else if (forceReconnection && (response.getConnectionError().getType() != ConnectionErrorType.NoError) && (_connectionRetryCount < 3)) {
					isReconnecting = true;
					connect(email, password, onConnectionEstablishedListener, true);
				} else if ((response.getConnectionError().getType() == ConnectionErrorType.BadLoginError) &&(_userData.isLinked())) {
					isReconnecting = true;
					// if we have this kind of error, then we need to clear all the saved informations, like a fresh app start
					_userData.reset(_context);
					// and retry to connect
					connect(null);
				}
				else {
					_connectionRetryCount = 0;
				}

				// Queued session tasks and the listener wait for the final outcome of the retry
				// chain. The queued tasks are submitted even when that outcome is an error.
				if (!isReconnecting) {
					for (BaseAsyncTask<Void, Void, ConnectionResponse> pendingRequest : _pendingRequest) {
						pendingRequest.submit();
					}
					_pendingRequest.clear();
					
					// The caller's listener takes precedence; the shared listener is only used
					// when none was given.
					if (onConnectionEstablishedListener != null) {
						onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
					} else if (_connectionEstablishedListener != null) {
						_connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
					}
				}
			}
		});
		
		// Nothing is sent if a connection is already running or a session token already exists. In
		// both cases this callback never runs, so the listener passed to this call is not
		// notified.
		synchronized (_connectionInProgressLock) {
			if (!_isConnectionInProgress) {
				// Verify session state
				// Connection can be in progress or session already open
				if (!hasSessionOpen()) {
					_isConnectionInProgress = true;
					requestTask.submit();
				}
			}
		}
	}
	
	
	/**
	 * This method build a DP-Requests URL containing encoded post parameters
	 * @param request DP-Request type. ex: AFDPConnectionRequestAddIssue
	 * @param postDataDict root URL parameters needed by the request to execute well
	 * @return URL formed URL formed with POST parameters for DPConnectionRequest requests verification. This method is synchronous. setOnlyBuildURL
	 */
	public String buildURLRequest(AFDPConnectionRequest request, HashMap<String, Object> postDataDict) {
		checkIntegrety();
		// With setOnlyBuildURL the task only builds the URL; get() blocks the calling thread until
		// it is done. Returns null if interrupted or if the task failed.
		final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(request, postDataDict, null, null);
		requestTask.setOnlyBuildURL(true);
		requestTask.submit();

        String urlRequest = null;
        try {
            ConnectionResponse response = requestTask.get();
            urlRequest = response.getURLRequest();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return urlRequest;
	}
	
	/**
	 * register a user to the portal
	 * @param user user mail as id 
	 * @param password user's password
	 * @param checkMailFormat if true, the mail will be checked for valid format
	 * @param accountCreationListener mail result callback
	 */
	public void createAccountWithUser(String user, String password, boolean checkMailFormat, OnAccountCreationListener accountCreationListener) {
		createAccountWithUser(user, password, null, checkMailFormat, accountCreationListener);
	}

	/**
	 * register a user to the portal
	 * @param user user mail as id
	 * @param password user's password
	 * @param connectionType Connection type
	 * @param checkMailFormat if true, the mail will be checked for valid format
	 * @param accountCreationListener mail result callback
	 */
	public void createAccountWithUser(final String user, final String password, final AccountConnectionType connectionType, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
		createAccountWithUser(user, password, connectionType, null, checkMailFormat, accountCreationListener);
	}

	/**
	 * register a user to the portal
	 * @param user user mail as id
	 * @param password user's password
	 * @param connectionType Connection type
	 * @param metaDatas Additonnal information for user creation
	 * @param checkMailFormat if true, the mail will be checked for valid format
	 * @param accountCreationListener mail result callback
	 */
	public void createAccountWithUser(final String user, final String password, final AccountConnectionType connectionType, final Map<String, Object> metaDatas, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
		checkIntegrety();
		
		boolean isMailValid;
		
		if (checkMailFormat) {
			isMailValid = WebUtils.validateEmail(user);
		} else {
			isMailValid = TextUtils.isEmpty(user) == false;
        }
		
		// Invalid input is reported through the handler, so the callback always arrives
		// asynchronously, as it does for a real request.
		if ((!isMailValid) || ((TextUtils.isEmpty(password)) && !AccountConnectionType.isOAuth(connectionType))) {
			sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (accountCreationListener != null) {
                        accountCreationListener.onAccountCreationFinished(_errorFactory.getError(ConnectionErrorType.BadParameterError, 400));
                    }
                }
            });
            return;
		}
		
		HashMap<String, Object> postDataMap = new HashMap<>();
		
		postDataMap.put("email", user);
		// A null connection type is sent as AvePublishingType.
		postDataMap.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
		if (metaDatas != null) {
			postDataMap.put("metadatas", metaDatas);
		}
		// An empty password is left out entirely, which is what OAuth account creation relies on.
		if (!TextUtils.isEmpty(password)) {
			postDataMap.put("password", password);
		}
		
		final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, postDataMap, null, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
				if (accountCreationListener != null) {

					accountCreationListener.onAccountCreationFinished(response.getConnectionError());
				}
			}
		});
		executeSessionTask(requestTask);
	}
	
	/**
	 * Look up if an account exists for an user email.
	 * @param user User email
	 * @param lookUpAccountListener mail result callback
	 */
	public void lookupUser(String user, LookUpAccountListener lookUpAccountListener) {
		lookupUser(user, null, lookUpAccountListener);
	}

	/**
	 * Look up if an account exists for an user email.
	 * @param user User email
	 * @param connectionType Connection type 
	 * @param lookUpAccountListener mail result callback
	 */
	public void lookupUser(final String user, final AccountConnectionType connectionType, final LookUpAccountListener lookUpAccountListener) {
		checkIntegrety();

		HashMap<String, Object> postDataMap = new HashMap<>();
		postDataMap.put("email", user);
		// A null connection type is sent as AvePublishingType.
		postDataMap.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

		AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLookUp, postDataMap, null, new RequestCallback() {
			@Override
			public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
				if (lookUpAccountListener != null) {
					lookUpAccountListener.onLookUpAccountFinished(response.getConnectionError());
				}
			}
		});
		executeSessionTask(requestTask);
	}
	
	/**
	 * add a free issue to the current account
	 * @param issueId issue identifier
	 * @param onIssueAddedListener get the feedback of the added issue operation.
	 */
	public void addFreeIssueToCurrentAccount(String issueId, OnIssueAddedListener onIssueAddedListener) {
		addIssueToCurrentAccount(issueId, null, null, null, false, onIssueAddedListener);
	}
	
	/**
	 * Add a paid issue to current user account. If the user is not connected, then a new connection request is sent behind the doors
	 * @param issueId updated issueId, not anymore on the simple format "xxx" but <b>applicationId_xxx_null</b>
	 * @param receipt Amazon or Google Play receipt fo the issue
	 * @param signature Amazon or Google Play signature of the receipt
	 * @param apiVersion Amazon apiVersion
	 * @param isSandboxMode SandboxMode in Amazon
	 * @param onIssueAddedListener purchase callback containing issueId and dpConnectRequest
	 */
	public void addIssueToCurrentAccount(String issueId, String receipt, String signature, String apiVersion, boolean isSandboxMode, OnIssueAddedListener onIssueAddedListener) {
		checkIntegrety();

		if (LOG_ENABLE) {
			Log.e("DPConnection","issueId:"+issueId);
			Log.e("DPConnection","receipt:"+receipt);
			Log.e("DPConnection","signature:"+signature);
			Log.e("DPConnection","MARKET_TYPE_ID:"+ConnectionGlobals.MARKET_TYPE_ID);
		}
		// The store receipt, signature, API version and sandbox flag are combined into the single
		// receipt value the portal expects.
		String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

		HashMap<String, Object> postDataMap = new HashMap<>();		
		postDataMap.put("issueId", issueId);
		postDataMap.put("receipt", receiptToSend);
		
		HashMap<String, Object> tagInfoMap = new HashMap<>();
		// The issue id travels in the tag map so the callback can report which issue the response
		// belongs to.
		tagInfoMap.put("issueId", issueId);
		
		AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, postDataMap, tagInfoMap, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				if (onIssueAddedListener != null) {
					onIssueAddedListener.onIssueAdded((String)tagInfoMap.get("issueId"), response.getConnectionError(), null);
				}
			}
		});
		
		executeSessionTask(requestTask);
	}
	
	/**
	 * add a paid issue to the current account user. Behind the doors, this method will call dpconnect if no session exists. If the given
	 * issueId is not on the portal or a payment with the same issueId already exists, the requesttype will return an error type.
	 * This method can be used for either free or paid issue.
	 * @param issueId updated issueId, not anymore on the simple format "xxx" but <b>applicationId_xxx_null</b>
	 * @param issueFields issue custom fields from Portal Desk like: isTop("isTop", "true/false"), isFeatured("isFeatured", "true/false") or any other custom field. Can be null
	 * @param onIssueAddedListener callback
	 */
	public void addSelectedIssueToCurrentAccount(String issueId, @Nullable Map<String, Object> issueFields, OnIssueAddedListener onIssueAddedListener) {
		
		checkIntegrety();

		if (LOG_ENABLE) {
			Log.e("DPConnection", "issueId:" + issueId);
			Log.e("DPConnection","MARKET_TYPE_ID:"+ConnectionGlobals.MARKET_TYPE_ID);
		}
		HashMap<String, Object> postDataMap = new HashMap<>();		
		postDataMap.put("issueId", issueId);
		// The receipt key is sent explicitly as null; this request relies on the subscription, not
		// on a purchase.
		postDataMap.put("receipt", null);

		if (issueFields != null) {
			postDataMap.put("issueFields", issueFields);
		}

		HashMap<String, Object> tagInfoMap = new HashMap<>();
		tagInfoMap.put("issueId", issueId);
		
		AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, postDataMap, tagInfoMap, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				if (onIssueAddedListener != null) {
					onIssueAddedListener.onIssueAdded((String)tagInfoMap.get("issueId"), response.getConnectionError(), null);
				}
			}
		});
		
		executeSessionTask(requestTask);
	}
	
	/**
	 * get the issue source pamaters
	 * @param issueId unique ID identifying the issue.
	 * @param kind issue kind (can be null).
	 * @param alternativeMedia HashMap containing a key which value is DEFAULT, a platform based folio/moderePress will open it and a key/value set hashmap like this: <b>{"hashType": "DEFAULT"}</b>
	 * @param sourceIssueListener callback implementing the result of the request and the status of the result as well as the url the folio can be downloaded from
	 */
	@Deprecated
	public void getSourceForIssue(@NonNull String issueId, @Nullable String kind, @Nullable HashMap<String, Object> alternativeMedia, @Nullable SourceIssueListener sourceIssueListener) {
		checkIntegrety();
		
		String screenSizeField = getDeviceSizeType(_context);
		String screenDensityField = getDeviceDensity(_context);
		
		HashMap<String, Object> postDataMap = new HashMap<>();
		
		//Issue ID
		postDataMap.put("issueId", issueId);
		//Screen Size
		postDataMap.put("screenSize", screenSizeField);
		//Screen Density
		postDataMap.put("screenDensity", screenDensityField);
		//Issue kind
		postDataMap.put("kind", kind == null ? "DEFAULT" : kind);

		if(alternativeMedia != null) {
			postDataMap.put("alternativeMedia", alternativeMedia);
		}

		// The post map doubles as the tag map, so the callback reads issueId back from what was
		// sent.
		AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, postDataMap, postDataMap, new RequestCallback() {

			@Override
			public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
				// On any error or an empty body, the listener receives empty strings, kind
				// "DEFAULT" and null parts.
				String issueSource = "";
				String issueID = "";
				String hashUserBundle = "";
                String kind = "DEFAULT";
				List<ZavePart> parts = null;

				HashMap<String, Object> responseDataMap = response.getDataMap();
				
				if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
					if (responseDataMap != null) {
						issueID = (String) tagInfoMap.get("issueId");
						String issueHash = (String) responseDataMap.get("hash");
						String applicationID = (String) responseDataMap.get("applicationId");
						issueSource = (String) responseDataMap.get("source");
						kind = CollectionsUtils.optStringFromMap(responseDataMap, "kind", "DEFAULT");
						parts = ZavePart.createZaveParts(CollectionsUtils.optHashMapListFromMap(responseDataMap, "resources", null));
						if (parts != null) {
							// The first part is built from the top-level response fields and
							// placed at index 0; it is added only when a resource list was parsed.
							parts.add(0, ZavePart.createFirstZavePart(responseDataMap));
						}

						if (LOG_ENABLE) {
							Log.v("DPConnection", "getSourceForIssue() => applicationId : " + applicationID + ", issueId : " + issueID + ", hash : " + issueHash);
						}
						
						// The bundle hash is the MD5 of the plain concatenation: applicationId
						// "12", issueId "34" and hash "ab" give the MD5 of "1234ab".
						hashUserBundle = MD5.getHashString(applicationID + issueID + issueHash);
					}
				}
					
				if (sourceIssueListener != null) {
					sourceIssueListener.onIssueSourceFinished(issueID, issueSource, hashUserBundle, kind, response.getConnectionError(), parts);
				}
			}
		});
		
		executeSessionTask(requestTask);
	}

	/**
	 * Responses are handed to this callback together with the tag map that was given when the
	 * request was created.
	 */
	abstract class RequestCallback {
		/**
		 * process reponse given by the request
		 * @param tagInfoMap
		 * @param ConnectionResponse
		 */
		public abstract void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse ConnectionResponse);
	}

}
