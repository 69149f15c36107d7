/*
 * Lazily created singleton that builds the document parser for a document type: a PDF or Mag
 * parser for those types, and null for any other.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.model.Constants;

public class AVEDocumentParserFactory
{
	private static AVEDocumentParserFactory factory;

	public synchronized static AVEDocumentParserFactory getFactory()
	{
		if (factory == null)
			factory = new AVEDocumentParserFactory();
		return factory;
	}

	private AVEDocumentParserFactory()
	{
	}

	public AVEDocumentParser getDocumentParser(Context context, Constants.AVEDocumentType documentType,
			String documentPath, @Nullable AVEDocumentParser.Options options)
	{
		AVEDocumentParser documentParser = null;

		switch (documentType)
		{
			case AVEDocumentTypePdf:
				documentParser = new AVEPDFDocumentParser(context, documentPath, options);
				break;
			case AVEDocumentTypeMag:
				documentParser = new AVEMagDocumentParser(context, documentPath, options);
				break;
			// Other document types get no parser, so callers receive null.
			default:
				break;
		}

		return documentParser;
	}

	/**
	 * Drops the singleton; the next getFactory call creates a new one.
	 */
	public static void releaseInstance()
	{
		factory = null;
	}
}
