package com.ralvavan.dp.kioskwidgets.manager.issue.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;
import java.util.Map;

/**
 * Receives the results of IssueManagerInterface requests made with an IssueManagerRequestListener.
 * Which method fires depends on the request kind: by category, by title, a source, a list of
 * issues, or a single issue. The categoryId, titleId and issueId are echoed back so a single
 * listener shared across several pending requests can route each answer to the right place. The
 * parameters map echoes the URL parameters used and may be null. Lists are marked NonNull, so an
 * error comes with a list that may be empty, and callers should inspect the error first.
 * onRequestIssueKioskGot may pass a null issue when it is not found, so a null issue does not by
 * itself mean the request failed. onRequestSourceForIssueGot declares its source NonNull even
 * though an error may be reported at the same time. Implementations of this interface should
 * therefore not assume that a non-null source means the request succeeded.
 */
public interface IssueManagerRequestListener {
    /**
     * Called when requestIssueKiosksForCategoryIdWithCallback was done.
     *
     * @param issueIdKiosks The list of IssueKiosk requested for the category.
     * @param parameters    The urlParameters used.
     * @param error         a possible error
     */
    void onRequestIssueKiosksForCategoryGot(@NonNull String categoryId, @NonNull List<IssueKiosk> issueIdKiosks, @Nullable Map<String, Object> parameters, @Nullable ConnectionError error);

    /**
     * Called when requestIssueKiosksForTitleWithCallback was done.
     *
     * @param issueIdKiosks The list of IssueKiosk requested for the title.
     * @param parameters    The urlParameters used.
     * @param error         a possible error
     */
    void onRequestIssueKiosksForTitleGot(@NonNull String titleId, @NonNull List<IssueKiosk> issueIdKiosks, @Nullable Map<String, Object> parameters, @Nullable ConnectionError error);

    /**
     * Called when requestSourceForIssueWithTypeAndLanguageWithCallback was done.
     *
     * @param source         Source retrieve
     * @param parameters     The parameter used.
     * @param error          a possible error
     */
    void onRequestSourceForIssueGot(@NonNull String issueId, @NonNull Source source, @Nullable Map<String, Object> parameters, @Nullable ConnectionError error);

    /**
     * Called when requestIssuesWithCallback was done.
     *
     * @param issueIdKiosks The list of Issue requested.
     * @param parameters    The urlParameters used.
     * @param error         a possible error
     */
    void onRequestIssueKiosksGot(@NonNull List<IssueKiosk> issueIdKiosks, @Nullable Map<String, Object> parameters, @Nullable ConnectionError error);

    /**
     * Called when requestIssueWithCallback or requestIssueWithGoogleProductIdWithCallback was done.
     *
     * @param issueKiosk The Issue requested or null if not found.
     * @param parameters The urlParameters used.
     * @param error      a possible error
     */
    void onRequestIssueKioskGot(@Nullable IssueKiosk issueKiosk, @Nullable Map<String, Object> parameters, @Nullable ConnectionError error);
}
