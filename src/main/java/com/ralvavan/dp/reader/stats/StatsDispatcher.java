package com.ralvavan.dp.reader.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands the reader's stat events to the operations that its {@link StatSettings} name, one after
 * the other on a background thread. An operation that can't be sent and asks to be restored
 * ({@link WebStatOperation#restoreIfNoService()}) is kept in the preferences
 * ({@link WebStatOperation#restoredData()}) and replayed, through its restoring constructor,
 * before the next event.
 */
public class StatsDispatcher
{
    private static final String TAG = StatsDispatcher.class.getSimpleName();
    private static final String PREFERENCES = "StatOperations";
    private static final String KEY_PENDING = "pending";

    private static StatsDispatcher sInstance;

    private final Context _context;
    private final StatSettings _settings;
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger _nextRequestId = new AtomicInteger(1);
    private final Gson _gson = new Gson();

    /**
     * @return the reader's dispatcher, which hands events to {@link StatSettings#READER_OPERATIONS}
     */
    public static synchronized StatsDispatcher getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new StatsDispatcher(context, new StatSettings(true, 1, StatSettings.READER_OPERATIONS));
        }
        return sInstance;
    }

    /**
     * @param context any context; the application's is kept
     * @param settings whether events are sent, and the operations they are handed to
     */
    public StatsDispatcher(Context context, StatSettings settings)
    {
        _context = context.getApplicationContext();
        _settings = settings;
    }

    /**
     * Replays the kept operations, then sends the event through each operation of the settings.
     *
     * @return done when every operation has run
     */
    public Future<?> send(final StatEvent event)
    {
        return _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                replayPending();
                if (!_settings.isEnabled())
                    return;
                for (String className : _settings.getOperationClassNames())
                {
                    WebStatOperation operation = create(className, event);
                    if (operation != null)
                        sendOrKeep(operation);
                }
            }
        });
    }

    private WebStatOperation create(String className, StatEvent event)
    {
        try
        {
            Constructor<?> ctor = Class.forName(className).getConstructor(Context.class, StatEvent.class, int.class, StatSettings.class);
            return (WebStatOperation) ctor.newInstance(_context, event, _nextRequestId.getAndIncrement(), _settings);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Can't create stat operation " + className, e);
            return null;
        }
    }

    private void replayPending()
    {
        List<HashMap<String, Object>> pending = loadPending();
        if (pending.isEmpty())
            return;
        savePending(new ArrayList<HashMap<String, Object>>());
        for (HashMap<String, Object> data : pending)
        {
            WebStatOperation operation = WebStatOperation.restore(_context, data);
            if (operation != null)
                sendOrKeep(operation);
        }
    }

    private void sendOrKeep(WebStatOperation operation)
    {
        boolean sent;
        try
        {
            sent = operation.send();
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Stat operation " + operation.getRequestId() + " failed", e);
            sent = false;
        }
        if (!sent && operation.restoreIfNoService())
        {
            List<HashMap<String, Object>> pending = loadPending();
            pending.add(operation.restoredData());
            savePending(pending);
        }
    }

    private List<HashMap<String, Object>> loadPending()
    {
        String json = preferences().getString(KEY_PENDING, null);
        List<HashMap<String, Object>> pending = json != null
                ? _gson.<List<HashMap<String, Object>>>fromJson(json, new TypeToken<List<HashMap<String, Object>>>() {}.getType())
                : null;
        return pending != null ? pending : new ArrayList<HashMap<String, Object>>();
    }

    private void savePending(List<HashMap<String, Object>> pending)
    {
        preferences().edit().putString(KEY_PENDING, _gson.toJson(pending)).commit();
    }

    private SharedPreferences preferences()
    {
        return _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
