package com.ralvavan.dp.reader.sdk;

/**
 * A service of the reader's container (the activity around the engine).
 */
public interface ContainerService extends ReaderService
{
}
