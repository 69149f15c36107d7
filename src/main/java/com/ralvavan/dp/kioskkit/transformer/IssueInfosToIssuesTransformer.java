package com.ralvavan.dp.kioskkit.transformer;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the issues received from the server into the issues and sources to store, and lists the
 * store items (sku product ids) whose prices are to be asked for.
 */
public class IssueInfosToIssuesTransformer {

    private final Title _title;
    private final List<IssueInfo> _issueInfos;

    private final List<Issue> _issuesToSave = new ArrayList<Issue>();
    private final List<Source> _sourcesToSave = new ArrayList<Source>();
    private final List<String> _skusToUpdate = new ArrayList<String>();

    /**
     * @param title the title of every issue, or null to link each issue to the title of its
     *              titleBundleId
     * @param issueInfos the issues received, may be null
     */
    public IssueInfosToIssuesTransformer(@Nullable Title title, @Nullable List<IssueInfo> issueInfos) {
        _title = title;
        _issueInfos = issueInfos;
    }

    /**
     * Builds the issues, their sources and the sku list; a second call starts over.
     */
    public void transform() {
        _issuesToSave.clear();
        _sourcesToSave.clear();
        _skusToUpdate.clear();

        if (_issueInfos == null) {
            return;
        }

        Set<String> skus = new LinkedHashSet<String>();
        for (IssueInfo issueInfo : _issueInfos) {
            if (issueInfo == null) {
                continue;
            }
            Issue issue = Issue.getIssueFromIssueInfo(issueInfo);

            if (_title != null) {
                issue.setTitle(_title);
                if (TextUtils.isEmpty(issue.getTitleBundleId())) {
                    issue.setTitleBundleId(_title.getId());
                }
            } else if (!TextUtils.isEmpty(issue.getTitleBundleId())) {
                // Only the id is stored for the title column.
                Title title = new Title();
                title.setId(issue.getTitleBundleId());
                issue.setTitle(title);
            }

            List<Source> sources = new ArrayList<Source>();
            List<SourceInfo> sourceInfos = issueInfo.getSourceInfos();
            if (sourceInfos != null) {
                for (SourceInfo sourceInfo : sourceInfos) {
                    if (sourceInfo != null) {
                        sources.add(new Source(issue, sourceInfo));
                    }
                }
            }
            issue.setSourcesList(sources);

            if (!TextUtils.isEmpty(issueInfo.getSku())) {
                skus.add(issueInfo.getSku());
            }

            _issuesToSave.add(issue);
            _sourcesToSave.addAll(sources);
        }
        _skusToUpdate.addAll(skus);
    }

    /**
     * The issues built, in the order received; the list may be changed by the caller.
     */
    public List<Issue> getIssuesToSave() {
        return _issuesToSave;
    }

    /**
     * The sources of all the issues built.
     */
    public List<Source> getSourcesToSave() {
        return _sourcesToSave;
    }

    /**
     * The distinct sku product ids of the issues built.
     */
    public List<String> getSkusToUpdate() {
        return _skusToUpdate;
    }
}
