package com.ralvavan.dp.template.zavereader;

/**
 * Holds no values yet; it only gives app-specific constants a shared place.
 */
public class KioskConstants {
    // Add your constant class value here if needed
}
