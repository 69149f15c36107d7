package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.stats.WebStatOperation;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.HashMap;

/**
 * Sends the event's stats info as the request URL itself, after unescaping "&amp;".
 */
public class URLBasedStatOperation extends WebStatOperation {

    /**
     * Create the StatOperation using restored information
     *
     * @param context
     * @param requestId
     */
    public URLBasedStatOperation(Context context, int requestId, HashMap<String, Object> restoredInfo) {
        super(context, requestId, restoredInfo);
    }


    /**
     * Create the StatOperation using information contained in an event
     *
     * @param context
     * @param event
     * @param requestId
     */
    public URLBasedStatOperation(Context context, StatEvent event, int requestId, StatSettings settings) {
        super(context, event, requestId, settings);
    }

    @Override
    protected String createUrlRequest() {
        String url = null;

        // More important than the event is the restored information
        if (restoredEvent != null) {
            // Restored data wins over the event; the stored URL is replayed as is.
            url = (String)restoredEvent.get("url");

            // We create the information data
        } else if (currentEvent != null && currentEvent.getStatsInfo() != null && currentEvent.getStatsInfo().length() > 0) {
            // When we received the stats url json, there is issue with "&" character
            String cleanURL = currentEvent.getStatsInfo().replaceAll("&amp;", "&");
            url = cleanURL;
        }

        return url;
    }

    @Override
    public boolean restoreIfNoService() {
        return true;
    }

    @Override
    public HashMap<String, Object> restoredData() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.putAll(super.restoredData());

        // The URL as sent (from the event, or the restored one), so a replay that fails again
        // is kept again; "&amp;" is already turned into "&", as the restore sends the URL as is.
        String url = createUrlRequest();
        if (!TextUtils.isEmpty(url)){
            dict.put("url", url);
        }

        return dict;
    }

    @Override
    protected void processResponse(HTTPRequest connection) {
        // Unlike RalvavanStatOperation, the response body here is handed to ConnectionHelper for
        // parsing.
        ConnectionHelper.getInstance(_context).parseResponse(connection);
    }

}
