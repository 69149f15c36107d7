package com.ralvavan.dp.reader;

/**
 * Switches of the reader, and the extras of the intent that opens it.
 */
public class ReaderConstants
{
    /**
     * Adds a debug entry to the toolbar's menu.
     */
    public static boolean DEBUG_BAR = false;

    /** Extra: the folder of the document (String). */
    public static final String EXTRA_DOCUMENT_PATH = "ExtraDocumentPath";
    /** Extra: the type of the document, a {@link com.ralvavan.dp.reader.model.Constants.AVEDocumentType} name (String). */
    public static final String EXTRA_DOCUMENT_TYPE = "ExtraDocumentType";
    /** Extra: the hash of the downloaded document (String). */
    public static final String EXTRA_INTEGRITY_HASH = "ExtraIntegrityAqHash";
    /** Extra: the issue the document belongs to (String). */
    public static final String EXTRA_INTEGRITY_ISSUE_KEY = "ExtraIntegrityDocIssueKey";
    /** Extra: fit the pages in the best layout for the screen (boolean). */
    public static final String EXTRA_OPTION_FIT_IN_BEST_LAYOUT = "ExtraOptionFitInBestLayout";
}
