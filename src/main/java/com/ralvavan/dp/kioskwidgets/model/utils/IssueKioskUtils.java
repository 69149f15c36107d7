/*
 * Connects kiosk issues and their sources to device, download and cover state. getBestSource reads
 * device metrics once into static fields, then scores every source of an issue with
 * evaluateSourceMatchingScore and keeps the highest of the wanted type. bindIssue rebuilds each
 * source's download flags and progress from ZaveDownloadManager, keyed by the "_issueId_sourceId"
 * ids that getZaveId builds and the two parsers split. asyncBindIssue runs that binding off the
 * main thread and notifies observers afterwards, while the cover helpers pair a cached image URL
 * with a freshly built one from CoverManager.
 */
package com.ralvavan.dp.kioskwidgets.model.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IssueKioskUtils {

    /**
     * Progress values are percentages: 0 after a reset, 100 when a part or the whole archive is
     * complete.
     */
    public static final int DOWNLOAD_COMPLETED = 100;
    public static final int DOWNLOAD_START = 0;

    /**
     * Device metrics cached on first use by getBestSource; -1 and null mean not computed yet, so a
     * value that stays -1 is retried on the next call. These are public statics, so any write
     * changes scoring for every later call.
     */
    public static float _deviceDiagonalInches = -1;
    public static float _deviceRatio = -1;
    public static Point _targetDeviceSize = null;
    public static int _targetSmallestWidthWithDP = -1;
    public static int _targetSmallestWidthWithDPCategory = -1;
    /**
     * Smallest-width thresholds in dp; they must stay ascending because getSmallestWidthCategory
     * stops at the first entry above its input.
     */
    public static int[] _smallestWidthCategoryList = new int[]{320, 480, 600, 720};


    /**
     * Return the ZaveId for a source of an issue ("_" + issueId + "_" + sourceId)
     *
     * @param issue     Issues use to compute the zaveId
     * @param sourceKey The key of the wanted source
     * @return zaveIssueId
     */
    @NonNull
    public static String getZaveId(Issue issue, String sourceKey) {
        // Example: issue id "42" with key "abc" gives "_42_abc".
        return "_" + issue.getId() + "_" + sourceKey;
    }

    /**
     * Returns the text between the first and second underscore, so "_42_abc" gives "42"; null for
     * null or empty input or when the string has no underscore.
     */
    public static String getIssueIdFromZaveId(String zaveId) {
        if (!TextUtils.isEmpty(zaveId)) {
            int firstCharPosition = zaveId.indexOf('_');
            if (firstCharPosition >= 0) {
                int secondCharPosition = zaveId.indexOf('_', firstCharPosition + 1);
                return zaveId.substring(firstCharPosition + 1, secondCharPosition);
            }
        }
        return null;
    }

    /**
     * Returns everything after the second underscore, so "_42_abc" gives "abc" and a source id
     * that itself contains underscores stays whole; null on the same inputs as
     * getIssueIdFromZaveId.
     */
    public static String getSourceIdFromZaveId(String zaveId) {
        if (!TextUtils.isEmpty(zaveId)) {
            int firstCharPosition = zaveId.indexOf('_');
            if (firstCharPosition >= 0) {
                int secondCharPosition = zaveId.indexOf('_', firstCharPosition + 1);
                return zaveId.substring(secondCharPosition + 1, zaveId.length());
            }
        }
        return null;
    }


    /**
     * Return the path of the zave archive
     *
     * @param context     Context used by the method
     * @param issue       The selected issue
     * @param sourceId    The wanted source id
     * @param legacyCheck Check the zave in legacy folder
     * @return the legacy path if the zave is downloaded there, otherwise the current path
     */
    @NonNull
    public static String getZavePath(@NonNull Context context, @NonNull IssueKiosk issue, @NonNull String sourceId, boolean legacyCheck) {

        // Legacy archives are named by the issue id alone, with "-preview" added only for preview
        // sources; the issue must contain sourceId, since its source is dereferenced here.
        String legacyZaveId = issue.getId() + (issue.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW ? "-preview" : "");
        String legacyZavePath = KioskConstants.buildLegacyIssueFilePath(context, legacyZaveId);

        String zavePath = KioskConstants.buildIssueFilePath(context, getZaveId(issue, sourceId));

        boolean isLegacyZaveDownloaded = false;
        // Without legacyCheck the manager is not queried and the current-folder path is returned.
        if(legacyCheck){
            isLegacyZaveDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(legacyZaveId, legacyZavePath);
        }

        return isLegacyZaveDownloaded ? legacyZavePath : zavePath;
    }

    @Nullable
    public static SourceKiosk getBestSource(@NonNull Context context, @NonNull IssueKiosk issueKiosk, @NonNull SourceInfo.SourceType wantedType) {
        return getBestSource(context, issueKiosk, wantedType, SourceInfo.SourceFormatType.UNKNOW);
    }

    @Nullable
    public static SourceKiosk getBestSource(@NonNull Context context, @NonNull IssueKiosk issueKiosk, @NonNull SourceInfo.SourceType wantedType, @NonNull SourceInfo.SourceFormatType wantedFormatType) {
        SourceKiosk sourceFound = null;
        Collection<SourceKiosk> sks = issueKiosk.getSourcesKiosk().values();
        if (sks.isEmpty()) {
            sourceFound = null;
        } else if (sks.size() == 1) {
            // A lone source is taken without scoring but still goes through the type check at the
            // end.
            sourceFound = sks.iterator().next();
        } else {
            SourceInfo.SourceScreenDensity targetDensity;
            // Unrecognized density strings fall to XHDPI, and unrecognized size strings below fall
            // to XXLARGE.
            String densityString = ConnectionHelper.getDeviceDensity(context);
            if (densityString.contentEquals("ldpi")) {
                targetDensity = SourceInfo.SourceScreenDensity.LDPI;
            } else if (densityString.contentEquals("mdpi")) {
                targetDensity = SourceInfo.SourceScreenDensity.MDPI;
            } else if (densityString.contentEquals("hdpi")) {
                targetDensity = SourceInfo.SourceScreenDensity.HDPI;
            } else {
                targetDensity = SourceInfo.SourceScreenDensity.XHDPI;
            }

            SourceInfo.SourceScreenSize targetSize;
            String sizeString = ConnectionHelper.getDeviceSizeType(context);
            if (sizeString.contentEquals("small")) {
                targetSize = SourceInfo.SourceScreenSize.SMALL;
            } else if (sizeString.contentEquals("normal")) {
                targetSize = SourceInfo.SourceScreenSize.NORMAL;
            } else if (sizeString.contentEquals("large")) {
                targetSize = SourceInfo.SourceScreenSize.LARGE;
            } else if (sizeString.contentEquals("xlarge")) {
                targetSize = SourceInfo.SourceScreenSize.XLARGE;
            } else {
                targetSize = SourceInfo.SourceScreenSize.XXLARGE;
            }

            if (_deviceDiagonalInches == -1) {
                _deviceDiagonalInches = DeviceUtils.getDeviceDiagonalInches(context);
            }

            // Ratio is longer side over shorter side, so orientation does not matter: 1080x1920
            // and 1920x1080 both give about 1.778; with a zero dimension it stays -1.
            if (_deviceRatio == -1) {
                Point deviceResolution = DeviceUtils.getDisplaySize(context);
                if (deviceResolution.x > 0 && deviceResolution.y > 0) {
                    if (deviceResolution.x > deviceResolution.y) {
                        _deviceRatio = (float) deviceResolution.x / (float) deviceResolution.y;
                    } else {
                        _deviceRatio = (float) deviceResolution.y / (float) deviceResolution.x;
                    }
                }
            }

            if (_targetDeviceSize == null) {
                _targetDeviceSize = DeviceUtils.getDisplaySize(context);
            }

            if (_targetSmallestWidthWithDP == -1) {
                _targetSmallestWidthWithDP = DeviceUtils.getSmallestScreenWithDP(context);
            }

            // The category is derived only once a smallest width is known; while it stays -1, no
            // source can take the category branch of the score.
            if (_targetSmallestWidthWithDPCategory == -1 && _targetSmallestWidthWithDP != -1) {
                _targetSmallestWidthWithDPCategory = getSmallestWidthCategory(_targetSmallestWidthWithDP);
            }

            // Starting at 0 with a strict greater-than means ties keep the first source in the
            // map's iteration order, and a source scoring 0 or less is never chosen.
            int maxScore = 0;

            for (SourceKiosk sk : sks) {
                int currentScore = evaluateSourceMatchingScore(sk, wantedType, wantedFormatType, _targetSmallestWidthWithDP, _targetSmallestWidthWithDPCategory, _targetDeviceSize, _deviceDiagonalInches, _deviceRatio, targetSize, targetDensity, null);
                if (currentScore > maxScore) {
                    maxScore = currentScore;
                    sourceFound = sk;
                }
            }
        }

        // The winner is dropped unless its type equals wantedType, so null also means a source of
        // another type scored highest.
        if (sourceFound == null){
            sourceFound = null;
        }else if (sourceFound.getType() != wantedType){
            sourceFound = null;
        }

        return sourceFound;
    }

    /**
     * Example: 500 dp gives 480, 900 gives 720, and anything under 480, even under 320, gives 320.
     */
    protected static int getSmallestWidthCategory(int targetSmallestWidthWithDP) {
        int targetCategory = _smallestWidthCategoryList[0];
        for (int i = 1; i < _smallestWidthCategoryList.length; i++) {
            if (targetSmallestWidthWithDP >= _smallestWidthCategoryList[i]) {
                targetCategory = _smallestWidthCategoryList[i];
            } else {
                break;
            }
        }

        return targetCategory;
    }

    /**
     * The score is a sum of terms in roughly descending bands: type 9,000,000, format up to
     * 900,000, width category plus ratio up to 180,000, diagonal and size class near 9,000 each,
     * density up to 900, resolution 40 to 60, kind up to 2. Compound += on the int truncates the
     * float terms.
     */
    private static int evaluateSourceMatchingScore(@NonNull Source source, @NonNull SourceInfo.SourceType targetType, @NonNull SourceInfo.SourceFormatType targetFormatType, int targetSmallestWidthWithDP, int targetSmallestWidthWithDPCategory, Point targetSize, float targetDiagonal, float targetRatio, @NonNull SourceInfo.SourceScreenSize targetScreenSize, @NonNull SourceInfo.SourceScreenDensity targetScreenDensity, @Nullable SourceInfo.SourceKind targetKind) {
        int res = 0;

        // Matching source type
        if (source.getType() == targetType) {
            res += (8 * 1125000);
        }

        // If the format type is UNKNOW, sources are ranked by the ordinal of their format type
        if (targetFormatType == SourceInfo.SourceFormatType.UNKNOW) {
            // With UNKNOW, lower format ordinals win: ordinal 0 adds 800,000, ordinal 1 adds
            // 700,000, and so on.
            res += 8 * 100000 - source.getFormatType().ordinal() * 100000;
        } else {
            if (source.getFormatType() == targetFormatType) {
                res += (9 * 100000);
            }
        }

        //<editor-fold desc="Size of a device and Ratio screen dimensions">
        // BEGIN CALCULATING the size of the device
        double inchWidth;
        double inchHeight;
        String[] resolution;
        float ratio = -1;
        float sourceDiagonal = -1;
        int sourceSmallestWidthWithDPCategory = -1;
        int pixelWidth;
        int pixelHeight;

        // Calculate the source Diagonal in inches and the ratio of the source.
        sourceDiagonal = source.getScreenDiagonal();
        if (!TextUtils.isEmpty(source.getResolution())) {
            // Resolution is "widthxheight" split at the first 'x', e.g. "1536x2048"; a non-numeric
            // part throws and is caught below, leaving ratio, category and computed diagonal at
            // their fallbacks.
            resolution = source.getResolution().split("x", 2);
            try {
                pixelWidth = Integer.parseInt(resolution[0]);
                pixelHeight = Integer.parseInt(resolution[1]);

                if (pixelWidth > 0 && pixelHeight > 0) {
                    if (pixelWidth > pixelHeight) {
                        ratio = (float) pixelWidth / (float) pixelHeight;
                    } else {
                        ratio = (float) pixelHeight / (float) pixelWidth;
                    }

                    // The category comes from the shorter pixel side converted to dp with the
                    // source density's coefficient.
                    sourceSmallestWidthWithDPCategory = getSmallestWidthCategory(Pixels.convertPixelsToDips(Math.min(pixelWidth, pixelHeight), source.getScreenDensity().getCoeff()));

                    if (source.getScreenDensity() != null) {
                        // Diagonal in inches by Pythagoras from pixels over dpi; it replaces the
                        // declared getScreenDiagonal value only when both inch sides are non-zero.
                        inchWidth = (double) pixelWidth / source.getScreenDensity().getDpiValue();
                        inchHeight = (double) pixelHeight / source.getScreenDensity().getDpiValue();
                        if (!(inchWidth == 0 || inchHeight == 0)) {
                            sourceDiagonal = (float) Math.sqrt(Math.pow(inchWidth, 2) + Math.pow(inchHeight, 2));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same smallest width category: score on the ratio, otherwise score on diagonal and screen size
        if (sourceSmallestWidthWithDPCategory != -1 && sourceSmallestWidthWithDPCategory == targetSmallestWidthWithDPCategory) {
            // A matching category adds 90,000 before the ratio term, and this branch replaces the
            // diagonal and size-class terms entirely.
            res += 90000;

            if (ratio == targetRatio) {
                res += 90000;
            } else {
                // Example: target ratio 1.778 and source 1.333 differ by 0.445, adding 80000 -
                // 4450 = 75550.
                res += ((80000 - Math.abs(ratio - targetRatio) * 10000));
            }
        } else {
            if (sourceDiagonal == targetDiagonal) {
                res += 9000;
            } else if (targetDiagonal < sourceDiagonal) {
                // if the source diagonal is greater than screen diagonal, the main parameter which prevail is the difference diagonal
                res += (8000 - (sourceDiagonal - targetDiagonal) * 500);
            } else {
                // Smaller sources lose 1000 per inch against 500 for larger ones: for a 10-inch
                // target, a 12-inch source adds 7000 and an 8-inch one 6000.
                res += (8000 - (targetDiagonal - sourceDiagonal) * 1000);
            }

            // Maximum 10 000
            // The size type can give information on the real gap between the perfect Source and the different source array due to diagonal size estimate
            if (source.getScreenSize() == targetScreenSize) {
                res += 9000;
            } else if (targetScreenSize == SourceInfo.SourceScreenSize.NORMAL &&
                    source.getScreenSize() == SourceInfo.SourceScreenSize.SMALL) {
                // SMALL assimilable from NORMAL source
                res += 8000;
            } else if (targetScreenSize == SourceInfo.SourceScreenSize.SMALL &&
                    source.getScreenSize() == SourceInfo.SourceScreenSize.NORMAL) {
                // NORMAL assimilable from SMALL source
                res += 8000;
            } else {
                // Larger size classes lose 1000 per step of ordinal gap; smaller ones also pay
                // 1000 for each step between the target ordinal and 5, so at equal gaps they score
                // lower.
                if (targetScreenSize.ordinal() < source.getScreenSize().ordinal()) {
                    // Best tentative when we are above the perfect quality
                    res += 8000 - (source.getScreenSize().ordinal() - targetScreenSize.ordinal()) * 1000;
                } else {
                    // Bad tentative when we are under the perfect quality
                    res += 8000 - (5 - targetScreenSize.ordinal() + (targetScreenSize.ordinal() - source.getScreenSize().ordinal())) * 1000;
                }
            }
        }
        //</editor-fold>

        // Maximum 1 000
        // Screen density
        if (targetScreenDensity.ordinal() <= source.getScreenDensity().ordinal()) {
            // Same pattern as screen size with 100 per step and 4 as the reference ordinal: a
            // denser source loses 100 per step, while a sparser one also pays for the steps
            // between the target ordinal and 4.
            res += 900 - (source.getScreenDensity().ordinal() - targetScreenDensity.ordinal()) * 100;
        } else {
            res += 900 - (4 - targetScreenDensity.ordinal() + (targetScreenDensity.ordinal() - source.getScreenDensity().ordinal())) * 100;
        }

        // Sources with a known resolution are preferred, except 1136x640
        if (!TextUtils.isEmpty(source.getResolution()) && !source.getResolution().contentEquals("0x0")) {
            // An empty or "0x0" resolution scores 50, between these two values.
            if (source.getResolution().contentEquals("1136x640")) {
                res += 40;
            } else {
                res += 60;
            }
        } else {
            res += 50;
        }

        // Maximum 2
        if (targetKind != null && targetKind == source.getKind()) {
            // Reached only with a non-null targetKind; getBestSource passes null, so there only
            // the MULTI_PART bonus below can apply.
            res += 2;
        } else if (source.getKind() == SourceInfo.SourceKind.MULTI_PART) {
            res += 1;
        }
        return res;
    }

    public static String getIssueState(@NonNull Context context, @NonNull Issue issue, SourceKiosk source){
        // BEGIN process issue state
        String state = "";
        // Unacquired issues show their price without touching source, which may then be null;
        // acquired ones show the localized read or download label by readability.
        if (!issue.isAcquired()){
            state = issue.getPrice();
        }else{
            if (source.isReadable()) {
                state = context.getResources().getString(R.string.read);
            } else {
                state = context.getResources().getString(R.string.download);
            }
        }


        return state;
    }

    public static boolean isDownloading(SourceKiosk sourceKiosk) {
        // Null-safe, while isDownloaded and isDownloadable need a non-null source.
        if (sourceKiosk != null) {
            return sourceKiosk.isDownloading();
        }
        return false;
    }

    public static boolean isDownloaded(SourceKiosk sourceKiosk) {
        // True only for a readable source at 100% with no download running, so a readable first
        // part alone is not enough.
        return !sourceKiosk.isDownloading() && sourceKiosk.isReadable() && sourceKiosk.getGlobalDownloadProgress() == DOWNLOAD_COMPLETED;
    }

    public static boolean isDownloadable(SourceKiosk sourceKiosk) {
        // Equivalent to: not downloading, and either not readable or readable with progress below
        // 100.
        return ((!sourceKiosk.isDownloading() && !sourceKiosk.isReadable()) || (!sourceKiosk.isDownloading() && sourceKiosk.isReadable() && sourceKiosk.getGlobalDownloadProgress() < DOWNLOAD_COMPLETED));
    }

    public static CoverURL getIssuePreviewUrlsCachedAndNotCached(@NonNull Context context, @NonNull String pictureId, @NonNull Point coverSize, @NonNull ConnectionHelper.KyashuOperation operation) {

        // Return value
        CoverURL coverURL = null;

        // (1) Check if image is in cache
        String cacheCoverURL = CoverManager
                .getInstance(context)
                .getImageURLFromCache(coverSize, pictureId, null);

        // (2) Generate real URL
        List<String> ids = new ArrayList<>();
        ids.add(pictureId);
        String url = CoverManager
                .getInstance(context)
                .getImageURL(coverSize, ids, null, operation);

        // Pairs the URL of a cached copy, as CoverManager reports it, with a URL built for the
        // same single id and size; the version is passed as null.
        coverURL = new CoverURL(cacheCoverURL, url);

        return coverURL;
    }

    public static CoverURL getIssuePreviewUrlsCachedAndNotCached(@NonNull Context context, @NonNull String pictureId, @NonNull Point coverSize) {

        // Defaults the operation to FILL.
        return getIssuePreviewUrlsCachedAndNotCached(context, pictureId, coverSize, ConnectionHelper.KyashuOperation.FILL);
    }

    @NonNull
    public static CoverURL getCoverURLFromBestSource(@NonNull Context context, @NonNull IssueKiosk issueKiosk, @NonNull Point coverURLSize) {
        // Defaults optimizeRequest to true.
        return getCoverURLFromBestSource(context, issueKiosk, coverURLSize, true);
    }

    @NonNull
    public static CoverURL getCoverURLFromBestSource(@NonNull Context context, @NonNull IssueKiosk issueKiosk, @NonNull Point coverURLSize, boolean optimizeRequest) {

        // Get cover identifiers from best source
        List<String> coverIdentifierList = getCoverIdentifierFromBestSource(context, issueKiosk);

        // Get version id
        String coverVersion = issueKiosk.getVersion();

        // Generate URLs
        String cacheURL = CoverManager.getInstance(context)
                .getImageURLFromCache(coverURLSize, coverIdentifierList, coverVersion);
        // The id list comes from the two-argument overload, so bestSourceCheck is false and ids
        // come from the issue itself rather than a source's images.
        String URL = CoverManager
                .getInstance(context)
                .getImageURL(coverURLSize, coverIdentifierList, coverVersion, optimizeRequest, null, null);

        return new CoverURL(cacheURL, URL);
    }

    public static List<String> getCoverIdentifierFromBestSource(@NonNull Context context, @NonNull IssueKiosk issueKiosk) {

        return getCoverIdentifierFromBestSource(context, issueKiosk, false);
    }

    public static List<String> getCoverIdentifierFromBestSource(@NonNull Context context, @NonNull IssueKiosk issueKiosk, boolean bestSourceCheck) {

        // Cover list to return
        List<String> coverIdentifierList = new ArrayList<>();

        SourceInfo.SourceFormatType type = SourceInfo.SourceFormatType.UNKNOW;

        // (1) Use the images of the best content source
        if (bestSourceCheck) {
            // Asks for the best CONTENT source with UNKNOW format, so lower format ordinals rank
            // higher.
            SourceKiosk bestSource = IssueKioskUtils.getBestSource(context, issueKiosk, SourceInfo.SourceType.CONTENT, type);
            if (bestSource != null) {
                if (bestSource.getImageList() != null && !bestSource.getImageList().isEmpty()) {
                    coverIdentifierList.addAll(bestSource.getImageList());
                }
            }
        }

        // Falls back when the best-source step was skipped or gave nothing: the issue's id list
        // first, then its single id; the result is empty when neither is set.
        if (coverIdentifierList.isEmpty()) {

            // (2) Multiple ids
            if (issueKiosk.getCoverIds() != null && issueKiosk.getCoverIds().size() > 0) {
                coverIdentifierList.addAll(issueKiosk.getCoverIds());
            } else if (!TextUtils.isEmpty(issueKiosk.getCoverId())) {
                // (3) Fallback on single id
                coverIdentifierList.add(issueKiosk.getCoverId());
            }
        }

        return coverIdentifierList;
    }

    public static void bindIssue(Context context, @Nullable IssueKiosk issue) {

        if (issue != null) {
            // Marked unbound while its sources are rebuilt and bound again only after the legacy
            // check, so false means binding is running or never ran.
            issue.setBinded(false);

            Iterator<Map.Entry<String, SourceKiosk>> iterator = issue.getSourcesKiosk().entrySet().iterator();

            boolean isReadable;
            boolean isDownloaded;

            while (iterator.hasNext()) {

                Map.Entry<String, SourceKiosk> entry = iterator.next();
                SourceKiosk currentSource = entry.getValue();
                String currentZaveId = IssueKioskUtils.getZaveId(issue, currentSource.getId());

                // Reset progress parameters
                currentSource.setDownloadStarted(false);
                currentSource.setDownloading(false);
                currentSource.setDownloaded(false);
                currentSource.setDownloadCancelling(false);
                currentSource.setGlobalDownloadProgress(DOWNLOAD_START);
                currentSource.setFirstPartDownloadProgress(DOWNLOAD_START);
                currentSource.setReadable(false);

                // Check if first part is downloaded
                isReadable = ZaveDownloadManager.getInstance(context).isFirstPartDownloaded(currentZaveId);
                if (isReadable) {
                    currentSource.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                    currentSource.setReadable(true);
                }

                // A complete archive overrides the first-part result and sets both progresses to
                // 100.
                isDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(currentZaveId);
                if (isDownloaded) {
                    currentSource.setDownloaded(true);
                    currentSource.setReadable(true);
                    currentSource.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                    currentSource.setGlobalDownloadProgress(DOWNLOAD_COMPLETED);
                }

                Task<?, ?, ?> task = ZaveDownloadManager.getInstance(context).getTaskFromZaveId(currentZaveId);
                // The running-task check comes last so it wins: it marks the source downloading
                // and replaces both progresses with the task's, mapping -1 from the manager to 0.
                if (task != null) {
                    currentSource.setDownloadStarted(true);
                    currentSource.setDownloading(true);
                    currentSource.setDownloadCancelling(false);
                    int taskGlobalProgress = ZaveDownloadManager.getInstance(context).getGlobalProgress(currentZaveId);
                    taskGlobalProgress = taskGlobalProgress == -1 ? DOWNLOAD_START : taskGlobalProgress;
                    currentSource.setGlobalDownloadProgress(taskGlobalProgress);

                    int taskFirstPartProgress = ZaveDownloadManager.getInstance(context).getFirstPartProgress(currentZaveId);
                    taskFirstPartProgress = taskFirstPartProgress == -1 ? DOWNLOAD_START : taskFirstPartProgress;
                    currentSource.setFirstPartDownloadProgress(taskFirstPartProgress);
                }
            }

            // Legacy archives are checked only for a source whose global progress is still 0 after
            // the loop, meaning neither the current folder nor a running task set it higher; their
            // ids follow the naming used in getZavePath.
            if (IssueManagerImpl.CHECK_LEGACY_FOLDER) {
                SourceKiosk contentSource = issue.getSourceKiosk(SourceInfo.SourceType.CONTENT);
                SourceKiosk previewSource = issue.getSourceKiosk(SourceInfo.SourceType.PREVIEW);

                // Is content zave in legacy folder
                if (contentSource != null && contentSource.getGlobalDownloadProgress() == 0) {

                    isDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(issue.getId(), KioskConstants.buildLegacyIssueFilePath(context, issue.getId()));
                    if (isDownloaded) {

                        // Mark as downloaded
                        contentSource.setDownloaded(true);
                        contentSource.setReadable(true);
                        contentSource.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                        contentSource.setGlobalDownloadProgress(DOWNLOAD_COMPLETED);
                    }
                }

                // Is preview zave in legacy folder
                if (previewSource != null && previewSource.getGlobalDownloadProgress() == 0) {

                    isDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(issue.getId() + "-preview", KioskConstants.buildLegacyIssueFilePath(context, issue.getId() + "-preview"));
                    if (isDownloaded) {

                        // Mark as downloaded
                        previewSource.setDownloaded(true);
                        previewSource.setReadable(true);
                        previewSource.setFirstPartDownloadProgress(DOWNLOAD_COMPLETED);
                        previewSource.setGlobalDownloadProgress(DOWNLOAD_COMPLETED);
                    }

                }
            }

            issue.setBinded(true);

        }

    }

    public static void asyncBindIssue(final Context context, @Nullable IssueKiosk issue) {
        if (issue != null) {
            asyncBindIssue(context, Arrays.asList(issue));
        }

    }

    public static void asyncBindIssue(final Context context, @Nullable List<IssueKiosk> issueKioskList) {
        if (issueKioskList != null) {
            // Copies the list so later changes to the caller's list do not affect the background
            // loop.
            final List<IssueKiosk> issues = new ArrayList<>(issueKioskList);
            new AsyncTask<Void, IssueKiosk, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // bindIssue runs on the background thread; publishProgress hands each issue,
                    // once bound, to onProgressUpdate on the main thread.
                    for (IssueKiosk currentIssue : issues) {
                        bindIssue(context, currentIssue);
                        publishProgress(currentIssue);
                    }

                    return null;
                }

                @Override
                protected void onProgressUpdate(IssueKiosk... values) {
                    super.onProgressUpdate(values);
                    // One issue is published per call, so values[0] is that issue, and its
                    // observers are notified on the main thread.
                    values[0].notifyObservers();
                }
            }.execute();
        }

    }
}
