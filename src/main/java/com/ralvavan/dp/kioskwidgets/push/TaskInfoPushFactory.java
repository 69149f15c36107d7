package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.tasks.TaskInfo;

/**
 * Builds the notification information of the download task of an issue.
 */
public interface TaskInfoPushFactory {

    TaskInfo getTaskInfo(IssueKiosk issueKiosk, Context context);
}
