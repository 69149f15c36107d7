package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;

/**
 * Where the kiosk keeps its files: the issue folders (by zave id, or by the legacy id made of the
 * issue id alone) and the cover images.
 */
public class KioskConstants {

    /**
     * The folder, under the application storage, of the cover images.
     */
    private static final String COVERS_FOLDER_NAME = "covers";

    /**
     * @param context the context
     * @param id      the legacy id of an issue (its id, with "-preview" for its preview)
     * @return the folder of the issue saved under its legacy id
     */
    public static String buildLegacyIssueFilePath(Context context, String id) {
        return ZaveDownloadManager.getInstance(context).getFinalDestPath(id);
    }

    /**
     * @param context the context
     * @param zaveId  the zave id of a source of an issue
     * @return the folder the zave is unpacked into
     */
    public static String buildIssueFilePath(Context context, String zaveId) {
        return ZaveDownloadManager.getInstance(context).getFinalDestPath(zaveId);
    }

    /**
     * @param context  the context
     * @param fileName the name of a cover file, "" for the folder itself
     * @return the path of the cover file in the covers folder
     */
    public static String buildCoverFilePath(Context context, String fileName) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(new File(base, COVERS_FOLDER_NAME), fileName).getAbsolutePath();
    }
}
