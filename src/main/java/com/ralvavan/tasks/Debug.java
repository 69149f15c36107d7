package com.ralvavan.tasks;

/**
 * Debug switches of the tasks library.
 */
public class Debug {

    /**
     * When true, the task classes write their diagnostic messages to the log.
     */
    public static boolean LOGENABLED = false;
}
