package com.ralvavan.utils;

/**
 * Debug switches of the utils library.
 */
public class Debug {

    /**
     * When true, the library classes write their diagnostic messages to the log.
     */
    public static boolean LOGENABLED = false;
}
