package com.ralvavan.dp.reader.sdk;

/**
 * A service of the reader engine (the view that shows the document).
 */
public interface EngineService extends ReaderService
{
}
