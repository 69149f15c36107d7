package com.ralvavan.dp.kioskwidgets.issues;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;

/**
 * Issue manager of the applications that keep each source of an issue under its own zave id
 * ({@link IssueKioskUtils#getZaveId}).
 */
public class IssuesController extends IssueManagerImpl {

    public IssuesController(Context context) {
        super(context);
    }

    /**
     * @return the zave id of the source of the issue
     */
    public static String getZaveId(IssueKiosk issueKiosk, String sourceId) {
        return IssueKioskUtils.getZaveId(issueKiosk, sourceId);
    }
}
