package com.ralvavan.dp.reader.engine;

/**
 * Switches of the reader engine.
 */
public class ReaderEngineConstants
{
    /**
     * Logs the event bus and menu checks, and draws the reading zone found under a tap.
     */
    public static boolean DEBUG_MODE = false;
}
