package com.ralvavan.dp.kioskwidgets.issues;

import android.content.Context;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;

import java.util.Collection;

/**
 * Issue manager of the applications that keep their issues under the legacy zave id: the issue
 * id, with "-preview" for a preview source (see {@link IssueManagerImpl#CHECK_LEGACY_FOLDER}).
 */
public class IssueController extends IssueManagerImpl {

    public IssueController(Context context) {
        super(context);
    }

    /**
     * @return the source of the issue that best fits the device, of the wanted type and format, or null
     */
    public static Source getBestSource(Context context, IssueKiosk issueKiosk, SourceInfo.SourceType sourceType, SourceInfo.SourceFormatType sourceFormatType) {
        return IssueKioskUtils.getBestSource(context, issueKiosk, sourceType, sourceFormatType);
    }

    /**
     * @param issue    the issue
     * @param sourceId the id of one of its sources
     * @return the legacy zave id: the issue id, followed by "-preview" for a preview source
     */
    public static String getZaveId(Issue issue, String sourceId) {
        Collection<Source> sources = issue.getSources();
        if (sources != null) {
            for (Source source : sources) {
                if (source.getId() != null && source.getId().equals(sourceId) && source.getType() == SourceInfo.SourceType.PREVIEW) {
                    return issue.getId() + "-preview";
                }
            }
        }
        return issue.getId();
    }
}
