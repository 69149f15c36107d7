package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;

/**
 * The last step of a document's download: it works out the type of the document in the
 * downloaded folder (failing the download when no reader can open it) and builds the intent of
 * its reader, with the document's integrity info.
 */
public class ReaderFactoryTask extends Task<Void, Void, Intent>
{
    private final String _documentPath;
    private final String _hash;
    private final String _issueId;

    /**
     * @param context any context
     * @param documentPath the folder the document is downloaded into
     * @param hash the hash of the document on the server
     * @param issueId the issue the document belongs to
     * @param taskInfo what the notification area shows, may be null
     */
    public ReaderFactoryTask(Context context, String documentPath, String hash, String issueId, TaskInfo taskInfo)
    {
        super(context, taskInfo);
        _documentPath = documentPath;
        _hash = hash;
        _issueId = issueId;
    }

    @Override
    protected Intent doInBackground(Void params) throws Exception
    {
        Intent intent = ReaderFactory.createReaderIntent(getContext(), _documentPath, ReaderFactory.determineDocumentType(_documentPath));
        intent.putExtra(ReaderConstants.EXTRA_INTEGRITY_HASH, _hash);
        intent.putExtra(ReaderConstants.EXTRA_INTEGRITY_ISSUE_KEY, _issueId);
        return intent;
    }
}
