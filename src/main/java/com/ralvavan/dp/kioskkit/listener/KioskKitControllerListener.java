package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Global notifications of the controller: login, issue list changes and errors.
 */
public interface KioskKitControllerListener {

    /**
     * Called when the connection to the server is established.
     */
    void onLoginCompleted(KioskKitController controller);

    /**
     * Called when the connection to the server failed.
     */
    void onLoginFailed(KioskKitController controller, ConnectionError error);

    /**
     * Called when the local issue list has changed.
     */
    void onIssueListUpdated(KioskKitController controller);

    /**
     * Called when the content of an issue has changed.
     */
    void onIssueContentUpdated(KioskKitController controller, Issue issue);

    /**
     * Called with the issues that are no longer available, whose downloaded data can be removed.
     */
    void canRemoveDataForIssue(List<Issue> issues);

    /**
     * Called when an error occurred, e.g. the demo mode is enabled.
     */
    void onError(KioskKitController controller, ConnectionError error);
}
