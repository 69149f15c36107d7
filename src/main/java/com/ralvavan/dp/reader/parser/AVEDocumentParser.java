package com.ralvavan.dp.reader.parser;

import android.content.Context;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;

import java.io.File;
import java.io.IOException;

/**
 * Reads a document at a path into an {@link AVEDocument}. Made by AVEDocumentParserFactory for
 * the document type that {@link #getDocumentType(String)} finds.
 */
public abstract class AVEDocumentParser
{
    /**
     * Options of the reading.
     */
    public static class Options
    {
        /**
         * Read the table of contents.
         */
        public boolean parseTableOfContents = true;

        /**
         * Read the layout elements (quizzes...).
         */
        public boolean parseLayoutElements = true;
    }

    protected Context _context;
    protected String _documentPath;
    protected Options _options;

    public AVEDocumentParser(Context context, String documentPath, Options options)
    {
        _context = context;
        _documentPath = documentPath;
        _options = options != null ? options : new Options();
    }

    /**
     * Reads the document; throws IOException when it cannot be read.
     */
    public abstract AVEDocument parseDocument() throws IOException;

    /**
     * The type of the document at the path: Mag for a folder holding
     * {@link AVEMagDocumentParser#MANIFEST_FILE_NAME}, PDF for a ".pdf" file or a folder holding
     * one, Unknown otherwise.
     */
    public static Constants.AVEDocumentType getDocumentType(String documentPath)
    {
        if (documentPath == null)
            return Constants.AVEDocumentType.AVEDocumentTypeUnknown;
        File file = new File(documentPath);
        if (file.isDirectory())
        {
            if (new File(file, AVEMagDocumentParser.MANIFEST_FILE_NAME).isFile())
                return Constants.AVEDocumentType.AVEDocumentTypeMag;
            if (AVEPDFDocumentParser.findPdfFile(file) != null)
                return Constants.AVEDocumentType.AVEDocumentTypePdf;
        }
        else if (file.isFile() && file.getName().toLowerCase().endsWith(".pdf"))
        {
            return Constants.AVEDocumentType.AVEDocumentTypePdf;
        }
        return Constants.AVEDocumentType.AVEDocumentTypeUnknown;
    }
}
