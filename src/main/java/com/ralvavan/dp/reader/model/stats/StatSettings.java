package com.ralvavan.dp.reader.model.stats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Settings of a stats operation: whether it is on, how many times a failed request is tried
 * before it is kept for later, and the operations (class names of
 * {@link com.ralvavan.dp.reader.stats.WebStatOperation}s) that each event is handed to.
 */
public class StatSettings
{
    /**
     * The reader's operations: the kiosk server's stats request, and the event's own stats URL.
     */
    public static final String[] READER_OPERATIONS = {
            "com.ralvavan.stats.RalvavanStatOperation",
            "com.ralvavan.stats.URLBasedStatOperation"
    };

    private boolean _enabled;
    private int _maxAttempts;
    private List<String> _operationClassNames;

    public StatSettings(boolean enabled, int maxAttempts, String... operationClassNames)
    {
        _enabled = enabled;
        _maxAttempts = Math.max(1, maxAttempts);
        _operationClassNames = new ArrayList<String>(Arrays.asList(operationClassNames));
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public int getMaxAttempts()
    {
        return _maxAttempts;
    }

    /**
     * @return the class names of the operations each event is handed to
     */
    public List<String> getOperationClassNames()
    {
        return Collections.unmodifiableList(_operationClassNames);
    }
}
