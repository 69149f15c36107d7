package com.ralvavan.dp.reader.sdk;

/**
 * A service of the reader, handed out by slot by {@link AVEReaderContext#getReaderService(int)}.
 */
public interface ReaderService
{
    /**
     * Called once when the reader context finishes: the service lets go of its listeners and of
     * what it registered elsewhere.
     */
    void onReaderContextFinish();
}
