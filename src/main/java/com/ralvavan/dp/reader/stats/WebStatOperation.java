package com.ralvavan.dp.reader.stats;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.web.HTTPRequest;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A statistic sent as one HTTP GET to the URL that the subclass builds. An operation is made
 * either from an event, or from the data a failed operation left ({@link #restoredData()}), so
 * that a statistic that could not be sent goes out later.
 */
public abstract class WebStatOperation
{
    private static final String TAG = WebStatOperation.class.getSimpleName();
    public static final String KEY_CLASS_NAME = "className";
    public static final String KEY_REQUEST_ID = "requestId";

    protected Context _context;
    protected int _requestId;
    /**
     * The data of a restored operation; null when the operation comes from an event.
     */
    protected Map<String, Object> restoredEvent;
    /**
     * The event to send; null for a restored operation.
     */
    protected StatEvent currentEvent;
    protected StatSettings _settings;

    /**
     * An operation rebuilt from the data of {@link #restoredData()}.
     */
    public WebStatOperation(Context context, int requestId, HashMap<String, Object> restoredInfo)
    {
        _context = context;
        _requestId = requestId;
        restoredEvent = restoredInfo;
    }

    /**
     * An operation for an event.
     */
    public WebStatOperation(Context context, StatEvent event, int requestId, StatSettings settings)
    {
        _context = context;
        _requestId = requestId;
        currentEvent = event;
        _settings = settings;
    }

    /**
     * Rebuilds an operation from the data of {@link #restoredData()} through the
     * (Context, int, HashMap) constructor of its class; null when that fails.
     */
    public static WebStatOperation restore(Context context, HashMap<String, Object> data)
    {
        try
        {
            Class<?> cls = Class.forName((String) data.get(KEY_CLASS_NAME));
            Constructor<?> ctor = cls.getConstructor(Context.class, int.class, HashMap.class);
            Object id = data.get(KEY_REQUEST_ID);
            int requestId = id instanceof Number ? ((Number) id).intValue() : 0;
            return (WebStatOperation) ctor.newInstance(context, requestId, data);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Can't restore stat operation " + data.get(KEY_CLASS_NAME), e);
            return null;
        }
    }

    public int getRequestId()
    {
        return _requestId;
    }

    /**
     * The URL to call; null or empty when there is nothing to send.
     */
    protected abstract String createUrlRequest();

    /**
     * Whether the operation is kept to be sent later when it cannot be sent now.
     */
    public boolean restoreIfNoService()
    {
        return false;
    }

    /**
     * Reads the answer of a successful request.
     */
    protected void processResponse(HTTPRequest connection)
    {
    }

    /**
     * The data that rebuilds this operation; subclasses add their own.
     */
    public HashMap<String, Object> restoredData()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(KEY_CLASS_NAME, getClass().getName());
        data.put(KEY_REQUEST_ID, _requestId);
        return data;
    }

    /**
     * Sends the request (blocking; call it off the UI thread), trying up to the settings' number
     * of attempts. True when it was sent or there was nothing to send; false when it failed, in
     * which case the caller keeps {@link #restoredData()} if {@link #restoreIfNoService()}.
     */
    public boolean send()
    {
        if (_settings != null && !_settings.isEnabled())
            return true;
        String url = createUrlRequest();
        if (TextUtils.isEmpty(url))
            return true;
        int attempts = _settings != null ? _settings.getMaxAttempts() : 1;
        for (int i = 0; i < attempts; i++)
        {
            HTTPRequest request = new HTTPRequest(url);
            request.connect();
            if (request.isSuccess())
            {
                processResponse(request);
                return true;
            }
            Log.w(TAG, "Stat request " + _requestId + " failed with error " + request.getError());
        }
        return false;
    }
}
