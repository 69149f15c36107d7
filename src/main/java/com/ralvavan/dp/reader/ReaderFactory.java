package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens a downloaded document: works out its type from the files of its folder, and hands the
 * intent of its reader ({@link ReaderActivity}, with the document's path, type, integrity info
 * and the options put) to the listener, at once, on the calling thread.
 */
public class ReaderFactory implements IReaderFactory<Intent>
{
    private final Activity _context;
    private final String _documentPath;
    private final Intent _extras = new Intent();

    /**
     * @param context the activity that opens the reader
     * @param documentPath the folder of the document
     */
    public ReaderFactory(Activity context, String documentPath)
    {
        _context = context;
        _documentPath = documentPath;
    }

    @Override
    public void putExtraIntegrityInfo(String aqHash, String docIssueKey)
    {
        _extras.putExtra(ReaderConstants.EXTRA_INTEGRITY_HASH, aqHash);
        _extras.putExtra(ReaderConstants.EXTRA_INTEGRITY_ISSUE_KEY, docIssueKey);
    }

    @Override
    public void putExtra(String key, boolean value)
    {
        _extras.putExtra(key, value);
    }

    @Override
    public void start(EventsListener<Intent> listener)
    {
        Intent intent;
        try
        {
            intent = createReaderIntent(_context, _documentPath, determineDocumentType(_documentPath));
        }
        catch (Exception e)
        {
            listener.onDocTypeDeterminationException(e);
            return;
        }
        intent.putExtras(_extras);
        listener.onDocTypeDetermined(intent);
    }

    /**
     * Works out the type of the document in a folder (see
     * {@link AVEDocumentParser#getDocumentType(String)}).
     *
     * @throws FileNotFoundException when the folder is missing
     * @throws IllegalArgumentException when no reader can open the folder
     */
    public static Constants.AVEDocumentType determineDocumentType(String documentPath) throws FileNotFoundException
    {
        if (documentPath == null || !new File(documentPath).exists())
        {
            throw new FileNotFoundException("No document at " + documentPath);
        }
        Constants.AVEDocumentType type = AVEDocumentParser.getDocumentType(documentPath);
        if (type == Constants.AVEDocumentType.AVEDocumentTypeUnknown)
        {
            throw new IllegalArgumentException("No reader for the document in " + documentPath);
        }
        return type;
    }

    /**
     * @return the intent of the reader of a document, with its path and type
     */
    public static Intent createReaderIntent(Context context, String documentPath, Constants.AVEDocumentType type)
    {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(ReaderConstants.EXTRA_DOCUMENT_PATH, documentPath);
        intent.putExtra(ReaderConstants.EXTRA_DOCUMENT_TYPE, type.name());
        return intent;
    }
}
