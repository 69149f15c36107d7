package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.stats.WebStatOperation;
import com.ralvavan.utils.DeviceInfo;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Sends a stat event as Base64-encoded JSON in the "data" parameter of the stats request URL.
 * rawData is what survives a restore, so a restored operation resends the same payload.
 */
public class RalvavanStatOperation extends WebStatOperation {
    private String rawData;

    /**
     * Create the StatOperation using restored information
     *
     * @param context
     * @param requestId
     */
    public RalvavanStatOperation(Context context, int requestId,
                                  HashMap<String, Object> restoredInfo) {
        super(context, requestId, restoredInfo);
    }

    /**
     * Create the StatOperation using information contained in an event
     *
     * @param context
     * @param event
     * @param requestId
     */
    public RalvavanStatOperation(Context context, StatEvent event,
                                  int requestId, StatSettings settings) {
        super(context, event, requestId, settings);
    }

    @Override
    protected String createUrlRequest() {
        String urlRequest = "";

        // More important than the event is the restored information
        if (restoredEvent != null) {
            // Restored data wins over the event so a replayed operation sends exactly the JSON
            // built the first time, not a fresh device snapshot.
            this.rawData = (String) restoredEvent.get("rawData");

            // We create the information data
        } else if (currentEvent != null
                && !TextUtils.isEmpty(currentEvent.getIssueId())) {

            // Create the dictionary from the stats event
            HashMap<String, Object> dataDict = currentEvent.toDictionnary();

            // Add global properties
            dataDict.putAll(DeviceInfo.getInstance(_context).toDictionary());

            this.rawData = new Gson().toJson(dataDict);
        }

        // If we have data, we generate the final URL
        if (!TextUtils.isEmpty(rawData)) {
            // Encode the json data in the "data" parameter
            // Transform the JSON in a UTF-8 byte array
            byte[] dataUTF8 = null;
            try {
                dataUTF8 = rawData.getBytes("UTF-8");

                HashMap<String, Object> requestDict = new HashMap<String, Object>();
                requestDict.put("data",
                        Base64.encodeToString(dataUTF8, Base64.NO_WRAP));
                urlRequest = ConnectionHelper.getInstance(_context)
                        .buildURLRequest(
                                ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestStats,
                                requestDict);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Empty string, not null, when there is no data or the encoding fails.
        return urlRequest;
    }

    @Override
    public boolean restoreIfNoService() {
        return true;
    }

    @Override
    protected void processResponse(HTTPRequest connection) {
    }

    @Override
    public HashMap<String, Object> restoredData() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.putAll(super.restoredData());

        // Nothing is stored when rawData is empty, so a restore then yields null and the URL comes
        // back empty.
        if (!TextUtils.isEmpty(this.rawData)) {
            dict.put("rawData", rawData);
        }

        return dict;
    }

}
