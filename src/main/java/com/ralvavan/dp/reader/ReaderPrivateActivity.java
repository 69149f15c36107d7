package com.ralvavan.dp.reader;

/**
 * The app's own reader screen: {@link ReaderFactory} names {@link ReaderActivity}, and the app
 * opens the document in this subclass, declared in its manifest.
 */
public class ReaderPrivateActivity extends ReaderActivity
{
}
