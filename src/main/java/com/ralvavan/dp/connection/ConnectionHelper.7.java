package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementBannerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementCardInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementContainerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementGridInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementListInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementMediaInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementNativeInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementPagerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementSubscriptionInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementVideoInfo;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class ConnectionHelper {

    private OnRequestSentListener _onRequestSentListener;
    private DataHelper _sharedDataHelper;
    private static Context _context;

    static String _deviceDensity;
    static String _deviceSizeType;

    private String _avePublishingCoreUrl;

    private static boolean sIsServerAvailable;
    private static Handler sThreadHandler;


    /**
     * Default location of the certificate file in <code>assets</code> directory
     */
    public static String CERTIFICATE_DEFAULT_LOCATION;

    abstract class RequestCallback {
        public abstract void processResponse(HashMap<String, Object> tagInfoMap,
                                             ConnectionResponse connectionResponse);
    }

    private StoreElementInfo createStoreElementInfo(HashMap<String, Object> storeElementInfoMap) {
        StoreElementInfo seInfo = null;

        String type = CollectionsUtils.optStringFromMap(storeElementInfoMap, "type", "");
        String render = CollectionsUtils.optStringFromMap(storeElementInfoMap, "render", "");

        if ("VIEW".equalsIgnoreCase(type)) {
            seInfo = new StoreElementNativeInfo(_context, storeElementInfoMap);

        } else if ("FEATURED_ITEM".equalsIgnoreCase(type)) {
            seInfo = new StoreElementPagerInfo(_context, storeElementInfoMap);

        } else if ("SUBSCRIPTION".equalsIgnoreCase(type)) {
            seInfo = new StoreElementSubscriptionInfo(_context, storeElementInfoMap);
            List<HashMap<String, Object>> elements = CollectionsUtils.optHashMapListFromMap(
                    storeElementInfoMap, "elements", null);
            ((StoreElementContainerInfo) seInfo).setElementInfos(getSubStoreElementInfoListFromMap(seInfo, elements));

        } else if ("Banner".equals(render)) {
            if ("VIDEO".equals(type))
                seInfo = new StoreElementVideoInfo(_context, storeElementInfoMap);
            else if ("HTML_WEB".equals(type))
                seInfo = new StoreElementMediaInfo(_context, storeElementInfoMap);
            else
                seInfo = new StoreElementBannerInfo(_context, storeElementInfoMap);

        } else if ("List".equals(render)) {
            seInfo = new StoreElementListInfo(_context, storeElementInfoMap);

        } else if ("Grid".equals(render)) {
            seInfo = new StoreElementGridInfo(_context, storeElementInfoMap);

        } else if ("Card".equals(render)) {
            seInfo = new StoreElementCardInfo(_context, storeElementInfoMap);
        }

        return seInfo;
    }

    // Featured Items

    @Deprecated
    public void getFeaturedItemsWithKey(String key, String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {

        if (TextUtils.isEmpty(key))
            if (DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE) key = "phone";
            else key = "tablet";

        if (TextUtils.isEmpty(locale))
            locale = Locale.getDefault().getLanguage();

        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", locale);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems,
                postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse connectionResponse) {

                List<FeaturedItem> featuredItemsList = new ArrayList<>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    List<HashMap<String, Object>> entries = (List<HashMap<String, Object>>) connectionResponse.getDataMap().get("entries");

                    if (entries != null && entries.size() > 0) {
                        for (HashMap<String, Object> entry : entries) {
                            FeaturedItem featured = new FeaturedItem(_context, entry);
                            if (featured != null)
                                featuredItemsList.add(featured);
                        }
                    }
                }

                if (onConnectionHelperFeaturedItemsListener != null)
                    onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(featuredItemsList, connectionResponse.getConnectionError());
            }
        });

        executeSessionTask(requestTask);
    }

    public void getFeaturedItems(@NonNull final String key, @NonNull final String locale,
                                 @Nullable final FeaturedItemInfoListener featuredItemInfoListener) {

        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", locale);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems,
                postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse connectionResponse) {

                List<FeaturedItemInfo> retrievedFeaturedItemInfos = new ArrayList<>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    List<HashMap<String, Object>> featuredItemMapList = CollectionsUtils.optHashMapListFromMap(
                            connectionResponse.getDataMap(), "entries", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> featuredItemMap : featuredItemMapList) {
                        retrievedFeaturedItemInfos.add(new FeaturedItemInfo(_context, key, featuredItemMap));
                    }
                }

                if (featuredItemInfoListener != null) {
                    featuredItemInfoListener.onFeaturedItemsRetrieved(
                            key, locale, retrievedFeaturedItemInfos, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    // ****************************************************************************
    // Private Methods
    // ****************************************************************************

    // Communication with server

    private ConnectionResponse sendHTTPRequest(HashMap<String, Object> postDataMap) {
        return this.sendHTTPRequest(postDataMap, null);
    }

    private ConnectionResponse sendHTTPRequest(HashMap<String, Object> postDataMap,
                                               HashMap<String, Object> rawDataMap) {
        HTTPRequest httpR = null;

        // POST request
        if (postDataMap != null && !postDataMap.isEmpty()) {
            String HTTPServerURL = _avePublishingCoreUrl;

            // Prepare HTTP Request
            httpR = new HTTPRequest(HTTPServerURL, AsyncHTTPRequest.HTTPRequestMethodType.POST, postDataMap);
        }

        // GET request with URL
        else
            httpR = new HTTPRequest(_avePublishingCoreUrl);

        // Request the server
        httpR.connect();

        ConnectionResponse serverResponse = parseResponse(httpR);

        // Inform interested listener(s) of the sent request
        performRequestSent(httpR, serverResponse, rawDataMap, "DPconnection", "Unknow");

        return serverResponse;
    }

    /**
     * Message listener when a request is sent
     */
    private void performRequestSent(HTTPRequest httpR, ConnectionResponse serverResponse,
                                    Map<String, Object> rawDataMap, String connectionSender, String connectionTarget) {

        if (_onRequestSentListener != null) {

        }
    }

    public ConnectionResponse parseResponse(HTTPRequest httpR) {
        ConnectionResponse serverResponse = new ConnectionResponse();
        int responseCode = httpR.getHttpResponseCode();
        if (httpR.isSuccess()) {
            String responseValue = httpR.getResponseResult();

            HashMap<String, Object> resultDict = ConnectionHelper.parseJsonServerResponse(responseValue);

            int status = -1;
            String message = (String) resultDict.get("message");
            HashMap<String, Object> jsonDataObject = null;

            Object data = resultDict.get("data");
            if (data != null) {
                if (data instanceof HashMap) {
                    jsonDataObject = (HashMap<String, Object>) resultDict.get("data");
                } else if (data instanceof String) {
                    String dataJson = (String) data;
                    if (!TextUtils.isEmpty(dataJson)) {
                        jsonDataObject = new HashMap<>();
                        jsonDataObject.put("data", data);
                    }
                }
            }

            try {
                status = Integer.parseInt((String) resultDict.get("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            ConnectionError errorCritical = ConnectionErrorFactory.getInstance(_context).getError(
                    ConnectionError.ConnectionErrorType.getConnectionErrorType(status), responseCode);

            errorCritical.setAditionalMessage(message);

            HashMap<String, Object> dataMapEncrypted = null;
            HashMap<String, Object> dataMapDecrypted = null;

            try {
                if (status == ConnectionErrorType.NoError.getConnectionError() && jsonDataObject != null) {

                    dataMapEncrypted = jsonDataObject;
                    String dataDecrypted = _sharedDataHelper.stringWithDataDictionary(dataMapEncrypted);

                    dataMapDecrypted = _sharedDataHelper.dictionaryWithJSONString(dataDecrypted);

                }

                serverResponse.setEncryptedDataMap(dataMapEncrypted);
                serverResponse.setDecryptedDataMap(dataMapDecrypted);
                serverResponse.setConnectionError(errorCritical);

            } catch (Exception e) {
                e.printStackTrace();
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.DecodedResponseError, responseCode));
            }
        } else {
            if (httpR.getError() == -6) {
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.TimeOutError, responseCode));
            } else if (httpR.getError() == -3 || httpR.getError() == -2) {
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError, responseCode));
            } else if (httpR.getError() == -1) {
                if (httpR.getHttpResponseCode() == 503) {
                    serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
                            ConnectionErrorType.ServerError503, responseCode));
                } else {
                    serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
                            ConnectionErrorType.ServerError, responseCode));
                }
            } else {
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError, responseCode));
            }
        }
        return serverResponse;
    }

    // Task

    /**
     * To ensure pick the best item depends to the specified type.
     *
     * @param sourceInfoList: the list of {@link SourceInfo} to filter.
     *
     * @return the best {@link SourceInfo}.
     */
    private SourceInfo getBestSourceInfo(List<SourceInfo> sourceInfoList) {
        // Default response
        SourceInfo res = null;

        if (sourceInfoList == null || sourceInfoList.isEmpty()) {

        } else {// The list contains one or more item
            // Priority to the CONTENT and the kind equal to MULTIPART
            for (SourceInfo sourceInfo : sourceInfoList) {

                if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT &&
                        sourceInfo.getKind() == SourceInfo.SourceKind.MULTI_PART &&
                        !TextUtils.isEmpty(sourceInfo.getUrl()))
                    res = sourceInfo;
            }

            if (res == null) {// if none found, priority to the type CONTENT
                for (SourceInfo sourceInfo : sourceInfoList) {

                    if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT &&
                            !TextUtils.isEmpty(sourceInfo.getUrl()))
                        res = sourceInfo;
                }
            }

            if (res == null) {// if none found, priority to the kind equal to MULTIPART
                for (SourceInfo sourceInfo : sourceInfoList) {

                    if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT &&
                            sourceInfo.getKind() == SourceInfo.SourceKind.MULTI_PART)
                        res = sourceInfo;
                }
            }

            if (res == null) {// if none found, priority to the Type CONTENT
                for (SourceInfo sourceInfo : sourceInfoList) {

                    if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT)
                        res = sourceInfo;
                }
            }

            if (res == null)// if no result, return the first item of the list
                res = sourceInfoList.get(0);
        }

        return res;
    }

    /**
     * Allows to save your data in shared preferences
     *
     * @param key
     * @param value
     */
    public void saveToSharedPreference(String key, String value) {
        SharedPreferences sharedPrefs = _context.getSharedPreferences("DPConnectionSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        sharedPrefsEditor.putString(key, value);
        sharedPrefsEditor.commit();
    }

    /**
     * Allows to load your data from shared preferences
     *
     * @param key
     * @param defValue
     * @return the value for this key
     */
    public String loadFromSharedPreferences(String key, String defValue) {
        SharedPreferences sharedPrefs = _context.getSharedPreferences("DPConnectionSharedPreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getString(key, defValue);
    }

    private static String encodeMapToBase64Json(Map<String, Object> dataMap) {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson jsonParser = builder.create();
        String mapJSON = jsonParser.toJson(dataMap);
        return Base64.encodeToString(mapJSON.getBytes(), Base64.NO_WRAP);
    }

    private HashMap<String, Object> decodeBase64ToMap(String data) {
        HashMap<String, Object> myHashMap = new HashMap<>();

        try {
            byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
            String decoded = new String(bytes, "UTF-8");

            myHashMap = _sharedDataHelper.dictionaryWithJSONString(decoded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myHashMap;
    }

    /**
     * This method must be called to warn ConnectionHelper that application has been paused
     */
    public void notifyApplicationPaused() {
    }

    /**
     * This method must be called to warn ConnectionHelper that application has been resumed
     *
     * @param resumeListener
     */
    public void notifyApplicationResumed(@NonNull final ResumeListener resumeListener) {

        if (hasSessionOpen() && isLinked())
            checkUserRemoteLogout(resumeListener);
    }

    public static boolean isServerAvailable() {
        return sIsServerAvailable;
    }

    public void postPingServerRunnable() {
        int random = (int) (Math.random() * 5000) + 5000;
        if (sThreadHandler != null) {
            sThreadHandler.removeCallbacks(_pingServerRunnable);
            sThreadHandler.postDelayed(_pingServerRunnable, random);
        }
    }

    private static void notifyServerAvailable(boolean isAvailable) {

        if (sIsServerAvailable != isAvailable) {
            sIsServerAvailable = isAvailable;

            Bundle bundle = new Bundle();
            bundle.putBoolean("serverAvailable", isAvailable);

            sendConnectivityBroadcast(bundle);
        }
    }

    private static void sendConnectivityBroadcast(Bundle extras) {
        Intent intent = new Intent("error503Intent");
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    private String getURLRequest(String url, HashMap<String, Object> args) {
        String output = url;

        if (args != null && !args.isEmpty()) {
            output += "?";

            int argPos = 0;
            Iterator keyIterator = args.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();

                if (argPos != 0)
                    output += "&";

                output += key + "=" + args.get(key);

                argPos++;
            }
        }

        return output;
    }

    protected static boolean canFindCertificate(String certificateLocation) {
        boolean result = false;
        if (!TextUtils.isEmpty(certificateLocation)) {
            File certificateFile = new File(certificateLocation);
            result = certificateFile.exists();
        } else {
            URL url = ConnectionHelper.class.getClassLoader().getResource(CERTIFICATE_DEFAULT_LOCATION);
            result = url != null;
        }
        return result;
    }

    private static InputStream getCertificateInputStream(Context c, String certificateLocation) {
        InputStream myInput = null;
        if (certificateLocation != null) {
            File certificateFile = new File(certificateLocation);
            if (certificateFile.exists()) {
                try {
                    myInput = new FileInputStream(certificateFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
            }
        } else {
            myInput = ResourceUtils.getInputStream(c, ConnectionHelper.class, CERTIFICATE_DEFAULT_LOCATION);
        }
        return myInput;
    }

    private static byte[] chiffrement_sym(int mode, byte[] entree, SecretKey cle_aes) {
        Cipher c;
        byte[] tab_octets = null;
        try {
            // On cre l'objet Chiffrement
            c = Cipher.getInstance("AES/ECB/NoPadding");
            // On initialise le Chiffrement (chiffrement ou dchiffrement)
            c.init(mode, cle_aes);
            // On chiffre les donnes contenues dans le tableau d'octets
            // entree
            tab_octets = c.doFinal(entree);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tab_octets;
    }

    /**
     * Convert json string response to a map
     *
     * @param jsonString
     * @return a map holding the status, message and data of the response
     */
    protected static HashMap<String, Object> parseJsonServerResponse(String jsonString) {
        HashMap<String, Object> output = new HashMap<String, Object>();

        int status = -1;
        String message = null;
        Object data = null;

        try {
            HashMap<String, Object> map = JSONUtils.dictionaryWithJSONString(jsonString);
            HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
            data = (Object) map.get("data");
            if (result != null) {
                status = Integer.valueOf((String) result.get("status"));
                message = (String) result.get("message");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        output.put("status", String.valueOf(status));
        output.put("message", message);
        output.put("data", data);
        return output;
    }

    private static ArrayList<String> arrayFromJsonArray(JsonArray jsonArray) {
        ArrayList<String> result = new ArrayList<String>();

        if (jsonArray != null) {
            int len = jsonArray.size();
            for (int i = 0; i < len; i++)
                result.add(jsonArray.get(i).toString());
        }

        return result;
    }


    protected static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // Loop in objects fields
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

        for (Iterator<Map.Entry<String, JsonElement>> iterator = entries.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            String key = (String) entry.getKey();
            JsonElement obj = entry.getValue();
            map.put(key, JSONUtils.getValueFromJsonElement(obj));
        }

        return map;
    }

    protected static HashMap<String, Object> createMapFromJsonArray(JsonArray jsonArray) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("issues", JSONUtils.getValueFromJsonElement(jsonArray));

        return map;
    }

    protected static HashMap<String, Object> createMapFromNotJsonObject(String string) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("data", string);

        return map;
    }

    public static String getDeviceDensity(Context c) {

        // use cached value if any
        if (TextUtils.isEmpty(_deviceDensity)) {

            _deviceDensity = "hdpi";
            int density = DeviceUtils.getDensity(c);
            if (density < 141) {
                _deviceDensity = "ldpi";
            } else if (density >= 141 && density < 181) {
                _deviceDensity = "mdpi";
            } else if (density >= 181 && density < 271) {
                _deviceDensity = "hdpi";
            } else if (density >= 271) {
                _deviceDensity = "xhdpi";
            }
        }

        return _deviceDensity;
    }

    public static String getDeviceSizeType(Context c) {
        // use cached value if any
        if (TextUtils.isEmpty(_deviceSizeType)) {

            _deviceSizeType = "normal";
            Point screenSize = DeviceUtils.getDisplaySize(c);
            double screenDensity = DeviceUtils.getDensity(c);

            // Calculate view dimension in inches, from data in pixel.
            double screenDiagonalSize = Math.sqrt(screenSize.x * screenSize.x + screenSize.y * screenSize.y) / screenDensity;

            if (screenDiagonalSize < 3) { // small
                _deviceSizeType = "small";
            } else if (screenDiagonalSize >= 3 && screenDiagonalSize < 5) { // normal
                _deviceSizeType = "normal";
            } else if (screenDiagonalSize >= 5 && screenDiagonalSize < 7) { // large
                _deviceSizeType = "large";
            } else if (screenDiagonalSize >= 7 && screenDiagonalSize < 11) { // xlarge
                _deviceSizeType = "xlarge";
            } else if (screenDiagonalSize >= 11) { // 2xlarge
                _deviceSizeType = "2xlarge";
            }
        }

        return _deviceSizeType;
    }
}
