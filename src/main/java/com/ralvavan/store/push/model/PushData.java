package com.ralvavan.store.push.model;

import java.util.Date;
import java.util.HashMap;

/**
 * Content of a received push notification, as decoded by
 * {@link com.ralvavan.store.push.PushManager#decodePushData(android.os.Bundle)}.
 */
public class PushData
{
    private String _message;
    private boolean _contentAvailable;
    private boolean _newContent;
    private String _issueName;
    private boolean _subscriber;
    private String _titleId;
    private String _issueId;
    private Date _sendingDate;
    private HashMap<String, String> _additionalFields;

    /**
     * @return The text to show to the user, or null for a silent push.
     */
    public String getMessage()
    {
        return _message;
    }

    /**
     * @param message The text to show to the user.
     */
    public void setMessage(String message)
    {
        _message = message;
    }

    /**
     * @return true when the push announces content that can be downloaded.
     */
    public boolean isContentAvailable()
    {
        return _contentAvailable;
    }

    /**
     * @param contentAvailable true when the push announces downloadable content.
     */
    public void setContentAvailable(boolean contentAvailable)
    {
        _contentAvailable = contentAvailable;
    }

    /**
     * @param newContent true when the announced content is new.
     */
    public void setNewContent(boolean newContent)
    {
        _newContent = newContent;
    }

    /**
     * @return The name of the announced issue, or null.
     */
    public String getIssueName()
    {
        return _issueName;
    }

    /**
     * @param issueName The name of the announced issue.
     */
    public void setIssueName(String issueName)
    {
        _issueName = issueName;
    }

    /**
     * @return true when the push was sent to a subscriber of the title.
     */
    public boolean isSubscriber()
    {
        return _subscriber;
    }

    /**
     * @param subscriber true when the push was sent to a subscriber of the title.
     */
    public void setSubscriber(boolean subscriber)
    {
        _subscriber = subscriber;
    }

    /**
     * @return The id of the announced title, or null.
     */
    public String getTitleId()
    {
        return _titleId;
    }

    /**
     * @param titleId The id of the announced title.
     */
    public void setTitleId(String titleId)
    {
        _titleId = titleId;
    }

    /**
     * @return The id of the announced issue, or null.
     */
    public String getIssueId()
    {
        return _issueId;
    }

    /**
     * @param issueId The id of the announced issue.
     */
    public void setIssueId(String issueId)
    {
        _issueId = issueId;
    }

    /**
     * @param sendingDate The date the push was sent, or null when unknown.
     */
    public void setSendingDate(Date sendingDate)
    {
        _sendingDate = sendingDate;
    }

    /**
     * @param additionalFields Every field of the push, as strings.
     */
    public void setAdditionalFields(HashMap<String, String> additionalFields)
    {
        _additionalFields = additionalFields;
    }
}
