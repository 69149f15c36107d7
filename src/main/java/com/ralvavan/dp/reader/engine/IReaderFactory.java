package com.ralvavan.dp.reader.engine;

/**
 * Works out the type of the document in a folder and builds the intent that opens it in the
 * right reader.
 *
 * @param <T> what the factory hands back (the reader's intent)
 */
public interface IReaderFactory<T>
{
    /**
     * Told of the outcome of {@link #start}.
     */
    interface EventsListener<T>
    {
        /**
         * @param result the intent that opens the document in its reader
         */
        void onDocTypeDetermined(T result);

        /**
         * @param e why no reader can open the document
         */
        void onDocTypeDeterminationException(Exception e);
    }

    /**
     * Gives the reader the hash of the downloaded document and the issue it belongs to.
     */
    void putExtraIntegrityInfo(String aqHash, String docIssueKey);

    /**
     * Gives the reader an option.
     */
    void putExtra(String key, boolean value);

    /**
     * Works out the document type and calls the listener back.
     */
    void start(EventsListener<T> listener);
}
