package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.ConnectionGlobals.DPCONNECTION_VERSION;
import static com.ralvavan.dp.connection.ConnectionGlobals.MARKET_TYPE_ID;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestAddUserData;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestDeleteUserData;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestGetAllUserData;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestGetUserDatByKeys;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.ActionFailedError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.BadApplicationError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.BadParameterError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.MissingInitializationError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoConnectionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoServerConnectionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoSessionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.ServerError503;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.Internet;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ConnectionHelper, object allowing to obtain informations through the Digital
 * Platform server.
 */
public final class ConnectionHelper {

    private static Context _context;
    public static String PACKAGE_DEBUG;
    public static boolean LOG_ENABLE = false;
    private DataHelper _sharedDataHelper;
    private static boolean sIsServerAvailable;
    private String _avePublishingCoreUrl;

    private long _dateOffset = 0;
    private long _serverTimeStamp = 0;

    private class RequestType {
        public final String pattern;
        public final String service;

        public RequestType(String pattern, String service) {
            this.pattern = pattern;
            this.service = service;
        }
    }

    /**
     * When application resume, call this to detect if account was remotely disconnected.
     * @param listener said if session is still intact
     */
    public void checkUserRemoteLogout(@NonNull final ResumeListener listener) {

        BaseAsyncTask<Void, Void, ConnectionResponse> requestDPTask = new BaseAsyncTask<Void, Void, ConnectionResponse>() {
            @Override
            protected ConnectionResponse doInBackground(Void... params) {

                ConnectionResponse responseResult = new ConnectionResponse();
                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ActionFailedError));

                if (_sharedDataHelper.isready()) {

                    // This probe uses the setup-data request only to learn whether the session
                    // token is still accepted. Its payload holds just the UDID and token.
                    HashMap<String, Object>postDataRequestSession = new HashMap<String, Object>(); //Data request session just to known of the token is still valid
                    RequestType requestType = mapRequest.get(AFDPConnectionRequest.AFDPConnectionRequestSetupData);
                    String pattern = "";
                    String service = "";
                    // If setup data is not mapped, the probe is still sent, with no token, pattern
                    // or service.
                    if(requestType != null){
                        fillUDID(postDataRequestSession);
                        postDataRequestSession.put("token", getSessionId());
                        if (!TextUtils.isEmpty(requestType.pattern)) {
                            pattern = requestType.pattern;
                        }
                        if (!TextUtils.isEmpty(requestType.service)) {
                            service = requestType.service;
                        }
                    }

                    String encryptedData = _sharedDataHelper.encodeStringWithInfo(postDataRequestSession);

                    String appCertificate = _sharedDataHelper.getAppCertificate();
                    HashMap<String, Object>postDataWithEncryptiondMap = new HashMap<String, Object>();
                    postDataWithEncryptiondMap.put("appCertificate", appCertificate);
                    postDataWithEncryptiondMap.put("deviceId", MARKET_TYPE_ID);
                    postDataWithEncryptiondMap.put("locale", Locale.getDefault().getLanguage());
                    postDataWithEncryptiondMap.put("country", Locale.getDefault().getCountry());
                    postDataWithEncryptiondMap.put("data", encryptedData);
                    postDataWithEncryptiondMap.put("version", DPCONNECTION_VERSION);
                    if (!TextUtils.isEmpty(pattern)) {
                        postDataWithEncryptiondMap.put("pattern", pattern);
                    }
                    if (!TextUtils.isEmpty(service)) {
                        postDataWithEncryptiondMap.put("service", service);
                    }

                    // When offline or when the server is marked unavailable, the result is never
                    // NoServerConnectionError, so no remote logout is reported.
                    if (Internet.checkInternetConnection(_context) && sIsServerAvailable) {
                        responseResult = sendHTTPRequest(postDataWithEncryptiondMap);
                    } else if (Internet.checkInternetConnection(_context)) {
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(
                                _context).getError(ServerError503, 500));
                    } else {
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(NoConnectionError));
                    }

                    String urlFinal = getURLRequest(_avePublishingCoreUrl, postDataWithEncryptiondMap);
                    responseResult.setURLRequest(urlFinal);
                    if (LOG_ENABLE) {
                        Log.e("DPConnection", urlFinal);
                    }
                }
                return responseResult;
            }

            @Override
            protected void onPostExecute(ConnectionResponse connectionResponse) {
                // Only NoServerConnectionError counts as a remote logout. Every other error,
                // including NoSessionError, is ignored, and no error is passed back for those
                // cases.
                if (connectionResponse.getConnectionError().getType() == NoServerConnectionError){
                    listener.onAccountRemotelyDisconnected();
                }

            }
        };
        executeSessionTask(requestDPTask);
    }

    /**
     * Used to retreive all datas for an user. 
     * @param offset
     * @param limit
     * @param listener 
     */
    public void getAllRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, int offset, int limit, @NonNull final RemoteUserDataInfoRetrievedListener listener) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // Paging values of zero or less are left out. An offset is always sent when a limit is
        // set, so limit 20 with offset -5 sends limit 20 and offset 0. An offset with no limit is
        // sent on its own.
        if (limit > 0) {
            postDataMap.put("limit", limit);
        }
        if (offset > 0) {
            postDataMap.put("offset", offset);
        }
        if (limit > 0 && offset <=0) {
            postDataMap.put("offset", 0);
        }

        // The post map is also passed as the tag map. After the request runs, the tag map
        // therefore also holds the session entries and "SessionId".
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestGetAllUserData, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse) {
                Collection<RemoteUserDataInfo> result = null;
                if (NoError.equals((connectionResponse.getConnectionError().getType())) &&
                        connectionResponse.getDataMap() != null) {
                    try {
                        // If "issues" is missing, the isEmpty call throws. That exception is
                        // caught, so the listener receives a null result alongside NoError.
                        List<Map<String, Object>> collection = (List<Map<String, Object>>) connectionResponse.getDataMap().get("issues");

                        // An empty list gives a null result, not an empty collection, so listeners
                        // must handle null even on success.
                        if (!collection.isEmpty()) {
                            result = new ArrayList<RemoteUserDataInfo>();
                            RemoteUserDataInfo.fromJSONCollection(result, collection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The caller's offset and limit are echoed back unchanged, not the normalized
                // values sent to the server.
                listener.onUserDataRetrieved(type, offset, limit, connectionResponse.getConnectionError(), result);
            }
        });
        executeSessionTask(requestTask);

    }

    /**
     * Used to retreive the datas for an user since the given timestamp.
     * @param timestamp
     * @param listener
     */
    public void getRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, long timestamp, @NonNull final RemoteUserDataInfoRetrievedListener listener) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // This uses the same request as paging, with "since" instead of limit and offset. The
        // listener gets -1 for both values.
        postDataMap.put("since", timestamp);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestGetAllUserData, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse) {
                Collection<RemoteUserDataInfo> result = null;
                if (NoError.equals((connectionResponse.getConnectionError().getType())) &&
                        connectionResponse.getDataMap() != null) {
                    try {
                        List<Map<String, Object>> collection = (List<Map<String, Object>>) connectionResponse.getDataMap().get("issues");

                        if (!collection.isEmpty()) {
                            result = new ArrayList<RemoteUserDataInfo>();
                            RemoteUserDataInfo.fromJSONCollection(result, collection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listener.onUserDataRetrieved(type, -1, -1, connectionResponse.getConnectionError(), result);
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Used to retrieve a list of userData from user keys. 
     * @param type the user data type
     * @param keys list of user datas keys to retrieve
     * @param listener
     */
    public void getRemoteUserDataByKeys(@NonNull final RemoteUserDataInfo.Types type, @NonNull Collection<String> keys, @NonNull final RemoteUserDataInfoRetrievedListener listener) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // The keys are sent as an Object array, which the encoder must serialize as a list.
        postDataMap.put("keys", keys.toArray());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestGetUserDatByKeys, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse) {
                Collection<RemoteUserDataInfo> result = null;
                if (NoError.equals(connectionResponse.getConnectionError().getType()) &&
                        connectionResponse.getDataMap() != null) {
                    try {
                        List<Map<String, Object>> collection = (List<Map<String, Object>>) connectionResponse.getDataMap().get("issues");

                        if (!collection.isEmpty()) {
                            result = new ArrayList<RemoteUserDataInfo>();
                            RemoteUserDataInfo.fromJSONCollection(result, collection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Not a paged query, so the listener gets -1 for offset and limit.
                listener.onUserDataRetrieved(type, -1 , -1, connectionResponse.getConnectionError(), result);
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Used to add userData to user.
     * @param type the user data type
     * @param userDatas the list of userData to post
     */
    public void putRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> userDatas) {
        // Serialization failures are only printed. No request is sent and the caller is not told.
        try {
            String formatted = RemoteUserDataInfo.toJSONCollection(userDatas);
            putRemoteUserDataFormatted(type, formatted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to add userData to user.
     * @param type the user data type
     * @param formattedJSON the JSON of userData to post
     */
    public void putRemoteUserDataFormatted(@NonNull final RemoteUserDataInfo.Types type, @NonNull String formattedJSON) {

        checkIntegrety();

        JsonParser jsonParser = new JsonParser();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // The JSON is parsed into a tree here, so it is embedded as structure instead of as a
        // quoted string. Malformed JSON throws from Gson before any task is created.
        postDataMap.put("dataForKey", jsonParser.parse(formattedJSON));

        // Fire and forget: with no callback, success and failure are only visible through the log
        // and the server-availability flag.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestAddUserData, postDataMap, postDataMap, null);
        executeSessionTask(requestTask);

    }

    /**
     * Delete all user data for the specified keys.
     */
    public void deleteRemoteUserDataByKeys(@NonNull final RemoteUserDataInfo.Types type, @NonNull Collection<String> keys) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        postDataMap.put("keys", keys.toArray());

        // Fire and forget, like the add request. The result only affects logging and the
        // server-availability flag.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestDeleteUserData, postDataMap, postDataMap, null);
        executeSessionTask(requestTask);
    }

    /**
     * Get the current time offset relative to the server.<br/>
     * This is usefull if you need to make some date calculations and didn't want to rely upon the device time.
     * 
     * @return the remote server time offset
     */
    public long getServerTimeOffset() {
        return _dateOffset;
    }

    /**
     * Get the last known server timestamp.
     */
    public long getServerTimeStamp()
    {
        return _serverTimeStamp;
    }

    /**
     * Get the current UTC time adjusted with the server time offset.
     */
    public long getRelativeUTC() {
        // The device's UTC clock shifted by the last known server offset, so it is usable even
        // when the device clock is wrong.
        return DateTimeUtils.getUTCTimeWithOffset(_dateOffset);
    }

    // Native crypto helpers
    private static native String encodedDataWithString(long p0, String p1);

    private static native void freeCCCrypto(long p0);

    private static native long initCCCrypto(String p0, String p1);

    private static native String stringWithDataDictionary(long p0, byte[] p1, byte[] p2, byte[] p3);

    /**
     * Interface de callback Interface used to provide callback method for URL
     * connection. processResponse will be called after request to the URL have
     * generated a return
     *
     */
    abstract class RequestCallback {

        /**
         * Return an HashMap containing all data which have been sent to the URL
         * request in order callback identifies which request it has to manage
         * the answer. - params : HashMap object
         */
        public abstract void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse);
        
    }

    /**
     * Base AsyncTask to execute a request to DP.
     */
    private class AsyncDPRequestTask extends BaseAsyncTask<Void, Void, ConnectionResponse> {

        private AFDPConnectionRequest _request;
        private RequestCallback _callback;
        private HashMap<String, Object> _postDataMap;
        private HashMap<String, Object> _tagInfoMap;
        private boolean _onlyBuildURL;
        private int _numberAttemptsToSend;

        /**
         * Constructor.
         * @param request
         * @param postDataMap
         * @param tagInfoMap you can put any data here to process them in callback.
         * @param callback callback that is executed in AsyncTask.OnPostExecute.
         */
        public AsyncDPRequestTask(AFDPConnectionRequest request, HashMap<String, Object> postDataMap, HashMap<String, Object> tagInfoMap, RequestCallback callback) {
            super();
            this._request = request;
            this._postDataMap = postDataMap;
            this._tagInfoMap = tagInfoMap;
            this._callback = callback;
            this._onlyBuildURL = false;
            this._numberAttemptsToSend = 0;
            // Null maps are replaced so that doInBackground and onPostExecute can write to them
            // without null checks.
            if (this._postDataMap == null) {
                this._postDataMap = new HashMap<String, Object>();
            }
            if (this._tagInfoMap == null) {
                this._tagInfoMap = new HashMap<String, Object>();
            }
        }

        /**
         * Do not send request, only build the URL
         * @param onlyBuildURL
         */
        public void setOnlyBuildURL(boolean onlyBuildURL){
            _onlyBuildURL = onlyBuildURL;
        }

        /**
         * Set the number of attempts already made to send the request.
         * @param numberAttemptsToSend
         */
        public void setNumberAttemptsToSend(int numberAttemptsToSend) {
            // Used by onPostExecute to allow only one retry. Clones are created with this set to
            // 1.
            this._numberAttemptsToSend = numberAttemptsToSend;
        }

        /**
         * Get the number of resend, will be equal to the number of Async relaunched.
         * @return number of relaunches
         */
        public int getNumberAttemptsToSend() {
            return _numberAttemptsToSend;
        }

        @Override
        protected ConnectionResponse doInBackground(Void... params) {

            // The session id is recorded before the request is built, so onPostExecute can detect
            // a session change and discard the result.
            this._tagInfoMap.put("SessionId", getSessionId());

            ConnectionResponse responseResult = new ConnectionResponse();
            // ActionFailedError is the default result. Every path that does not reach
            // sendHTTPRequest keeps it or replaces it with a specific error.
            responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ActionFailedError));

            if (_sharedDataHelper.isready()) {

                boolean requestAuthorized = true;
                String pattern = "";
                String service = "";

                //Check session open
                if (ConnectionHelper.this.hasSessionOpen()) {

                    RequestType requestType = mapRequest.get(this._request);
                    if(requestType != null){

                        HashMap<String, Object> postDataRequestSession = new HashMap<String, Object>(); //Data request session just to known of the token is still valid
                        fillUDID(postDataRequestSession);
                        if (!TextUtils.isEmpty(requestType.pattern)) {
                            pattern = requestType.pattern;
                        }
                        if (!TextUtils.isEmpty(requestType.service)) {
                            service = requestType.service;
                        }

                        // Checked again because the session can close between the first check and
                        // this point. The token is added only while a session is still open.
                        if (ConnectionHelper.this.hasSessionOpen()) {
                            postDataRequestSession.put("token", getSessionId());
                        }
                        if (this._postDataMap != null) {
                            // The UDID and token are merged into the caller's own map, and this is
                            // the same map the public methods pass as the tag info. Keys named
                            // like UDID or "token" in caller data are overwritten.
                            this._postDataMap.putAll(postDataRequestSession);
                        }
                    }else{
                        requestAuthorized = false;
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(BadParameterError));
                    }
                } else if (isSessionRequest(_request)) {
                    //send responce that says that the token isn't valid anymore.
                    responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(NoSessionError));
                    if (LOG_ENABLE) {
                        Log.e("DPConnection", "Request not send, no session found.");
                    }
                    requestAuthorized = false;
                }

                if (requestAuthorized) {
                    String encryptedData = _sharedDataHelper.encodeStringWithInfo(this._postDataMap);

                    String appCertificate = _sharedDataHelper.getAppCertificate();
                    String realApplicationBundleId = _context.getPackageName();
                    if(!TextUtils.isEmpty(PACKAGE_DEBUG)){
                        realApplicationBundleId = PACKAGE_DEBUG;
                    }

                    //Check appId and appCertificate
                    if ((appCertificate != null) && (realApplicationBundleId.contentEquals(appCertificate))) {

                        HashMap<String, Object>postDataWithEncryptiondMap = new HashMap<String, Object>();
                        postDataWithEncryptiondMap.put("appCertificate", appCertificate);
                        postDataWithEncryptiondMap.put("deviceId", MARKET_TYPE_ID);
                        postDataWithEncryptiondMap.put("locale", Locale.getDefault().getLanguage());
                        postDataWithEncryptiondMap.put("country", Locale.getDefault().getCountry());
                        postDataWithEncryptiondMap.put("data", encryptedData);
                        postDataWithEncryptiondMap.put("version", DPCONNECTION_VERSION);
                        if (!TextUtils.isEmpty(pattern)) {
                            postDataWithEncryptiondMap.put("pattern", pattern);
                        }
                        if (!TextUtils.isEmpty(service)) {
                            postDataWithEncryptiondMap.put("service", service);
                        }
                        if(LOG_ENABLE){
                        	 Log.v("DPConnection", "appCertificate : " + appCertificate);
                             Log.v("DPConnection", "deviceId : " + MARKET_TYPE_ID);
                             Log.v("DPConnection", "locale : " + Locale.getDefault().getLanguage());
                             Log.v("DPConnection", "country : " + Locale.getDefault().getCountry());
                             Log.v("DPConnection", "data : " + encryptedData);
                             Log.v("DPConnection", "version : " + DPCONNECTION_VERSION);
                             Log.v("DPConnection", "pattern : " + pattern);
                             Log.v("DPConnection", "service : " + service);
                        }
                        

                        // When only building the URL, no network call is made. The response keeps
                        // its default ActionFailedError but still receives the URL below.
                        if (!_onlyBuildURL) {

                            // The connection is checked first so that no connection is reported as
                            // NoConnectionError. An unavailable server with a working connection
                            // is reported as ServerError503 with code 500.
                            if (Internet.checkInternetConnection(_context) && sIsServerAvailable) {
                                responseResult = sendHTTPRequest(postDataWithEncryptiondMap);
                            } else if (Internet.checkInternetConnection(_context)) {
                                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ServerError503, 500));
                                if (LOG_ENABLE) {
                                    Log.e("DPConnection", "Request not send, server is unavailable.");
                                }
                            } else {
                                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(NoConnectionError));
                                if (LOG_ENABLE) {
                                    Log.e("DPConnection", "Request not send, internet is unavailable.");
                                }
                            }
                        }

                        // The URL is built and logged even when nothing was sent, so failed
                        // responses still carry the request they would have made.
                        String urlFinal = getURLRequest(_avePublishingCoreUrl, postDataWithEncryptiondMap);
                        responseResult.setURLRequest(urlFinal);
                        if (LOG_ENABLE) {
                            Log.e("DPConnection", urlFinal);
                        }
                    } else {
                        ConnectionError connectionError = ConnectionErrorFactory.getInstance(_context).getError(BadApplicationError);
                        connectionError.setAditionalMessage("\n" + realApplicationBundleId + " \n" + appCertificate);
                        responseResult.setConnectionError(connectionError);
                    }
                }
            } else {
                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(MissingInitializationError));
                if (LOG_ENABLE) {
                    Log.e("DPConnection", " DataHelper is not ready.");
                }
            }

            return responseResult;
        }

        @Override
        protected void onPostExecute(ConnectionResponse response) {

            
            // Unmapped requests get placeholder names, only for the log lines below.
            RequestType requestInfo = mapRequest.get(_request);
            if (requestInfo == null) {
                requestInfo = new RequestType("Unknow", "Unknow");
            }
            if (LOG_ENABLE) {
                if (response.getConnectionError().getType() == NoError) {
                    Log.e("DPConnection", " Request type (" + requestInfo.service + ", " + requestInfo.pattern + ") sent successfully.");
                } else {
                    Log.e("DPConnection", " Request type (" + requestInfo.service + ", " + requestInfo.pattern + ") not sent successfully (" + response.getConnectionError().getMessage() + " -> Erreur type " + response.getConnectionError().getType().getConnectionError() + ")");
                }
            }

            // Retry only once: a session request failing with NoServerConnectionError or
            // NoSessionError closes the session and re-runs a clone with the attempt count raised
            // to 1, so the clone never retries again. Any change to the attempt counting could
            // turn this into an endless loop.
            if (isSessionRequest(_request) && (response.getConnectionError().getType() == NoServerConnectionError || response.getConnectionError().getType() == NoSessionError) && _numberAttemptsToSend == 0) {
                ConnectionHelper.this.closeSession();

                // The clone reuses the same post and tag maps, which still hold the old "token"
                // and "SessionId" entries. Both are overwritten when the clone runs
                // doInBackground.
                AsyncDPRequestTask requestTaskClone = new AsyncDPRequestTask(_request, _postDataMap, _tagInfoMap, _callback);
                requestTaskClone.setNumberAttemptsToSend(this.getNumberAttemptsToSend()+1);
                executeSessionTask(requestTaskClone);

            } else {
                super.onPostExecute(response);

                // The callback is dropped if the session id changed while the request was in
                // flight. Its answer belongs to the old session, so only a warning is logged.
                // String.valueOf makes a null id compare as "null" instead of throwing.
                if (!String.valueOf(_tagInfoMap.get("SessionId")).contentEquals(String.valueOf(getSessionId()))) {
                    Log.w("DPConnection", " SessionID changed on request type (" + requestInfo.service + ", " + requestInfo.pattern + ") result !");
                } else if (_callback != null) {
                    _callback.processResponse(_tagInfoMap, response);
                }
            }

            // Every finished request updates the shared server flag: a 503 marks the server down
            // and schedules a ping, and any other result, including a network failure, marks it up
            // again.
            if (response.getConnectionError().getType() == ServerError503) {
                notifyServerAvailable(false);
                // Schedule a ping to detect when the server is back
                postPingServerRunnable();
            } else {
                notifyServerAvailable(true);
            }
        }
    }
}
