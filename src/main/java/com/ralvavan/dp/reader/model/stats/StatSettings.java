package com.ralvavan.dp.reader.model.stats;

/**
 * Settings of a stats operation: whether it is on, and how many times a failed request is tried
 * before it is kept for later.
 */
public class StatSettings
{
    private boolean _enabled;
    private int _maxAttempts;

    public StatSettings(boolean enabled, int maxAttempts)
    {
        _enabled = enabled;
        _maxAttempts = Math.max(1, maxAttempts);
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public int getMaxAttempts()
    {
        return _maxAttempts;
    }
}
