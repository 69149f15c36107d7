/*
 * Keeps a process-wide cache of image URLs for covers, keyed by an identifier string and a
 * requested pixel size, and asks KioskKitController to build any URL not yet cached. An identifier
 * string joins image IDs with ';' and may add a version between '*' markers. When several getters
 * store a new versioned URL, they drop entries that share the identifier prefix but lack that
 * marker. Lookups can fall back to a cached URL of a nearby size, through either a tolerance band
 * or a nearest-width-then-height search. The map persists through SharedPreferences via save and
 * load, and KyashuParameters bundles size and operation options for callers.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionHelper.KyashuImageFormat;
import com.ralvavan.dp.connection.ConnectionHelper.KyashuOperation;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.RightBottomShadowImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * getInstance creates one instance per process on first use. Every public method reads or writes
 * the same _coversURL map, so URLs stored by one caller are visible to every other caller.
 */
public class CoverManager {

    // ---------------------------------------
    // CONSTANTS
    // ---------------------------------------

    private static final String PREFS_NAME = "CoverSharedPreferences";

    /**
     * Relative tolerance used by findClosestImageURLBySize: 8% when only the width or only the
     * height is given, halved to 4% when both are set and areas are compared.
     */
    private static final float RQ_THRESHOLD = 0.08f;

    // ---------------------------------------
    // VARIABLES
    // ---------------------------------------

    private static CoverManager sInstance;

    /**
     * Builds the actual URLs on a cache miss; this class only decides when to call it and under
     * which key to store the result.
     */
    private KioskKitController _kkController;

    /**
     * The key's first part is the identifier string (joined IDs, optionally with a '*version*'
     * marker, or a key from getCoverID); the second is the requested size. Entries restored by
     * load have a null size, and the size-searching methods skip them.
     */
    private Map<Pair<String, Point>, String> _coversURL;

    /**
     * Application context, so the long-lived singleton holds no reference to a caller's
     * short-lived context.
     */
    private Context _context;

    /**
     * Shared by getCoverID and getPreviewID, which reset it to zero length before appending; each
     * returns a new String built from it.
     */
    private StringBuilder _coverIDBuilder;

    // ---------------------------------------
    // SINGLETON
    // ---------------------------------------

    public static CoverManager getInstance(Context context) {

        // Only the context given on the first call is used; contexts passed later are ignored.
        if (null == sInstance) {
            sInstance = new CoverManager(context);
        }

        return sInstance;
    }

    private enum Dimension {
        WIDTH, HEIGHT, SURFACE
    }

    private CoverManager(Context context) {

        _context = context.getApplicationContext();
        _coversURL = new HashMap<Pair<String, Point>, String>();
        _coverIDBuilder = new StringBuilder();
        _kkController = KioskKitController.getInstance(context);

        // Restores persisted entries before any lookup; they come back with null sizes.
        load();
    }

    // ---------------------------------------
    // METHODS
    // ---------------------------------------

    public String getCoverURL(final Object object, final Point size) {

        // The key includes the object's version, so a cached URL is reused only while that version
        // stays the same.
        String id = getCoverID(object, size);
        return getCoverURL(object, size, id);
    }

    public String getCoverURL(final Object object, final Point size, final String id) {

        // Uses the FILL operation by default.
        return getCoverURL(object, size, id, ConnectionHelper.KyashuOperation.FILL);
    }

    public String getCoverURL(final Object object, final Point size, final String id,
            @Nullable final ConnectionHelper.KyashuOperation kyashuOperation) {

        // A hit is returned at once, even if the stored URL is an empty string.
        String url = _coversURL.get(new Pair<String, Point>(id, size));

        if (null == url) {

            // Unsupported object types and objects without an ID return this empty string, and
            // nothing is cached.
            url = "";

            if (object instanceof Issue) {

                Issue issue = (Issue) object;

                if (null != issue && null != issue.getId()) {

                    // The URL is built from the issue's cover ID, while the key and the pruning
                    // below use the issue ID.
                    url = _kkController.getImageUrl(issue.getCoverId(), size, kyashuOperation);
                    _coversURL.put(new Pair<String, Point>(id, size), url);

                    // Prunes entries built for another version of this issue: any key that starts
                    // with the issue ID but lacks '*version*' is removed. For example, with
                    // version 4, 'A*3*100150' goes, while the key just stored, 'A*4*100150',
                    // stays.
                    Iterator<Map.Entry<Pair<String, Point>, String>> iter = _coversURL.entrySet().iterator();

                    while (iter.hasNext()) {
                        Map.Entry<Pair<String, Point>, String> entry = iter.next();

                        if (entry.getKey().first.startsWith(issue.getId()) && !entry.getKey().first.contains("*" + issue.getVersion() + "*")) {
                            iter.remove();
                        }
                    }
                }
            } else if (object instanceof Title) {
                Title title = (Title) object;

                if (null != title && null != title.getId()) {

                    // Titles have no version, so nothing is pruned after storing.
                    url = _kkController.getUrlForImageTitleWithId(title.getId(), size, kyashuOperation);
                    _coversURL.put(new Pair<String, Point>(id, size), url);
                }
            } else if (object instanceof Source) {
                Source source = (Source) object;

                if (null != source && null != source.getId() && !source.getImageList().isEmpty()) {

                    // Only the first image of the source is requested.
                    url = _kkController.getImageUrl(source.getImageList().get(0), size, kyashuOperation);
                    _coversURL.put(new Pair<String, Point>(id, size), url);

                    // Same version pruning as for issues, keyed on the source ID and version.
                    Iterator<Map.Entry<Pair<String, Point>, String>> iter = _coversURL.entrySet().iterator();

                    while (iter.hasNext()) {
                        Map.Entry<Pair<String, Point>, String> entry = iter.next();

                        if (entry.getKey().first.startsWith(source.getId()) && !entry.getKey().first.contains("*" + source.getVersion() + "*")) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        return url;
    }

    /**
     * Retrieve the imageURL for the given size, ID and version
     *
     * @param optimizeRequest  If the image cache for the given size is available in cache, using the existing one could be a choice
     *                         to save mobile data.
     */
    @Nullable
    public String getImageURL(final Point size, final List<String> imageIdentifiers, @Nullable final String version, boolean optimizeRequest,
            @Nullable final ConnectionHelper.KyashuOperation kyashuOperation, @Nullable final ConnectionHelper.KyashuImageFormat imageFormat) {

        String url = null;
        // IDs ['a','b'] with version '3' give 'a;b*3*'; without a version the key is just 'a;b'.
        String id = TextUtils.join(";", imageIdentifiers);
        if (!TextUtils.isEmpty(version)) {
            id = id.concat("*").concat(version).concat("*");
        }

        if (optimizeRequest) {
            // With optimizeRequest, a cached URL for this exact identifier whose size falls inside
            // the tolerance band is reused instead of building a new one; an exact size match also
            // falls inside the band.
            url = findClosestImageURLBySize(id, size);
        }

        //If no data for the moment, we have to make the request.
        if (null == url) {

            // A freshly built URL is stored under the exact requested size, so later calls with
            // that size hit directly.
            url = _kkController.getImageUrl(imageIdentifiers, size, kyashuOperation, imageFormat);
            _coversURL.put(new Pair<String, Point>(id, size), url);

            // Pruning runs only for versioned keys; unversioned identifiers keep entries of every
            // size.
            if (!TextUtils.isEmpty(version)) {

                Iterator<Map.Entry<Pair<String, Point>, String>> iter = _coversURL.entrySet().iterator();

                while (iter.hasNext()) {
                    final Map.Entry<Pair<String, Point>, String> entry = iter.next();

                    // Keys of the same identifiers with another version marker are removed.
                    if (entry.getKey().first.startsWith(TextUtils.join(";", imageIdentifiers)) && !entry.getKey().first.contains("*" + version + "*")) {
                        iter.remove();
                    }
                }
            }
        }

        return url;
    }

    public String getImageURL(final Point size, final List<String> imageIdentifiers, @Nullable final String version,
            @Nullable final ConnectionHelper.KyashuOperation kyashuOperation) {
        // optimizeRequest defaults to true and the image format to null.
        return getImageURL(size, imageIdentifiers, version, true, kyashuOperation, null);
    }

    public String getImageURL(final Point size, final List<String> imageIdentifiers, @Nullable final String version) {
        return getImageURL(size, imageIdentifiers, version, null);
    }

    public String getImageURL(final Point size, final List<String> imageIdentifiers) {
        return getImageURL(size, imageIdentifiers, null, null);
    }

    /**
     * Computes both the cached cover URL and the cover URL for the given dimensions.
     *
     * @param itemClass Must be Issue or Title class
     */
    public CoverURL getCoverURLWithDimensions(final CoverParams coverParams, final int width, final int height, final Class itemClass) {

        String cacheCoverURL = null;
        String coverURL = null;

        Point size = new Point(width, height);
        // cacheCoverURL is read before any new URL is stored, so it shows only what earlier calls
        // cached.
        if (Title.class.equals(itemClass)) {
            cacheCoverURL = getImageURLFromCache(size, coverParams.getCoverIdList(), coverParams.getVersion());

            Title title = new Title();
            // For titles, only the first cover ID is used, and the ID itself is the cache key
            // rather than a versioned key. A null or empty list leaves coverURL null.
            if (null != coverParams.getCoverIdList() && !coverParams.getCoverIdList().isEmpty()) {
                String coverId = coverParams.getCoverIdList().get(0);
                title.setId(coverId);
                coverURL = CoverManager.getInstance(_context).getCoverURL(title, size, coverId);
            }
        } else {
            cacheCoverURL = getImageURLFromCache(size, coverParams.getCoverIdList(), coverParams.getVersion());
            // This may return a URL cached for a nearby size, because the overload chain turns
            // optimizeRequest on.
            coverURL = getImageURL(size, coverParams.getCoverIdList(), coverParams.getVersion());
        }

        return new CoverURL(cacheCoverURL, coverURL);
    }

    /**
     * Gets the imageURL for given size and ID in the cache. If you haven't this one, no image will be found. But if you have the same
     * image but with a close size, chances are the system will return the URL for the close size instead of the required size.
     *
     * @param size                The size of the URL
     * @param coverIdentifier     The coverID
     * @return The URL computed with the given size and ID from the cache. Could be null if no URL is set in the cache.
     */
    @Nullable
    public String getImageURLFromCache(final Point size, final String coverIdentifier, @Nullable final String coverVersion) {

        String identifierVersion = coverIdentifier;
        if (!TextUtils.isEmpty(coverVersion)) {
            identifierVersion = identifierVersion.concat("*").concat(coverVersion).concat("*");
        }

        // The exact identifier-and-size key is tried first.
        String url = _coversURL.get(new Pair<String, Point>(identifierVersion, size));

        // On a missing or empty value, entries with exactly the same identifier string are
        // scanned, keeping the smallest width difference. Because the test is <=, a tie goes to
        // the entry met later in iteration order.
        if (TextUtils.isEmpty(url)) {

            int dx = Integer.MAX_VALUE;
            Map<Pair<String, Point>, String> okMap = new HashMap<Pair<String, Point>, String>();
            int oldx = -1;

            Iterator<Map.Entry<Pair<String, Point>, String>> iterX = _coversURL.entrySet().iterator();

            while (iterX.hasNext()) {

                Map.Entry<Pair<String, Point>, String> entry = iterX.next();
                if (entry.getKey().second != null) {
                    int xx = entry.getKey().second.x;
                    int dxx = Math.abs(xx - size.x);

                    if (entry.getKey().first.equals(identifierVersion) && dxx <= dx) {
                        url = entry.getValue();
                        dx = dxx;

                        // okMap keeps only entries at the width accepted last; accepting a
                        // different width clears it.
                        if (oldx != xx && !okMap.isEmpty()) {
                            okMap.clear();
                        }

                        okMap.put(entry.getKey(), entry.getValue());

                        oldx = xx;
                    }
                }
            }

            // Find given best y from available x
            if (okMap.size() > 1) {
                Iterator<Map.Entry<Pair<String, Point>, String>> iterY = okMap.entrySet().iterator();
                int dy = Integer.MAX_VALUE;

                while (iterY.hasNext()) {

                    Map.Entry<Pair<String, Point>, String> entry = iterY.next();
                    if (entry.getKey().second != null) {

                        int yy = entry.getKey().second.y;
                        int dyy = Math.abs(yy - size.y);

                        if (dyy <= dy) {
                            url = entry.getValue();
                            dy = dyy;
                        }
                    }
                }
            }
        }

        return url;
    }

    /**
     * Gets the imageURL for given size and ID in the cache. If you haven't this one, no image will be found. But if you have the same
     * image but with a close size, chances are the system will return the URL for the close size instead of the required size.
     *
     * @param coverSize           The size of the URL
     * @param coverIdentifierList The coverID
     * @return The URL computed with the given size and ID from the cache. Could be null if no URL is set in the cache.
     */
    public String getImageURLFromCache(final Point coverSize, final List<String> coverIdentifierList, @Nullable final String coverVersion) {
        // A null or empty list returns null without a lookup; otherwise the IDs are joined with
        // ';' exactly as in getImageURL, so keys match.
        if (null != coverIdentifierList && !coverIdentifierList.isEmpty()) {
            String identifierList = TextUtils.join(";", coverIdentifierList);
            return getImageURLFromCache(coverSize, identifierList, coverVersion);
        } else {
            return null;
        }
    }

    /**
     * Compares the area when both sides are positive, otherwise the one positive side. A size with
     * no positive side returns null, which makes getImageURL build a new URL.
     */
    private String findClosestImageURLBySize(final String id, @NonNull final Point size) {
        int width = size.x;
        int height = size.y;
        float percentThreshold = RQ_THRESHOLD;
        Dimension dimension;
        if (width > 0 && height > 0) {
            dimension = Dimension.SURFACE;
            percentThreshold = percentThreshold / 2;
        } else if (width > 0) {
            dimension = Dimension.WIDTH;
        } else if (height > 0) {
            dimension = Dimension.HEIGHT;
        } else {
            return null;
        }
        // For 100x150 the area 15000 gives a band of roughly 14400 to 15600 (±4%); for 200x0 the
        // width band is roughly 184 to 216 (±8%).
        int minDeltaDimens = computeDelta(size, dimension, -percentThreshold);
        int maxDeltaDimens = computeDelta(size, dimension, percentThreshold);
        String matchURL = null;
        int lastDeltaDimens = Integer.MAX_VALUE;
        int requestedDimens = computeDelta(size, dimension, 0f);

        Iterator<Map.Entry<Pair<String, Point>, String>> iterX = _coversURL.entrySet().iterator();
        while (iterX.hasNext()) {
            Map.Entry<Pair<String, Point>, String> entry = iterX.next();
            // Only keys with exactly the same identifier string and a non-null size are
            // considered.
            if (entry.getKey().second != null && entry.getKey().first.equals(id)) {
                int currentDeltaDimens = computeDelta(entry.getKey().second, dimension, 0f);
                // Among entries inside the band, the one closest to the request wins.
                if (currentDeltaDimens >= minDeltaDimens
                        && currentDeltaDimens <= maxDeltaDimens
                        && Math.abs(currentDeltaDimens - requestedDimens) < lastDeltaDimens) {
                    matchURL = entry.getValue();
                    lastDeltaDimens = Math.abs(currentDeltaDimens - requestedDimens);
                }
            }
        }
        return matchURL;
    }

    /**
     * Returns the chosen measure scaled by (1 + percent) and truncated to int; a percent of 0
     * gives the plain measure. The area product is computed in int before scaling.
     */
    private int computeDelta(Point point, Dimension dimension, float percent) {
        int result = Integer.MAX_VALUE;
        switch (dimension) {
            case SURFACE:
                result = (int) (point.x * point.y * (1f + percent));
                break;
            case WIDTH:
                result = (int) (point.x * (1f + percent));
                break;
            case HEIGHT:
                result = (int) (point.y * (1f + percent));
                break;
        }
        return result;
    }

    /**
     * Removes only the exact identifier-and-size entry; the same image cached at other sizes
     * stays.
     */
    public void removeImageURL(final Point size, final List<String> coverIdentifier, @Nullable final String version) {

        if (null != coverIdentifier && !coverIdentifier.isEmpty()) {
            String identifier = TextUtils.join(";", coverIdentifier);

            if (!TextUtils.isEmpty(version)) {
                identifier = identifier.concat("*").concat(version).concat("*");
            }

            _coversURL.remove(new Pair<String, Point>(identifier, size));
        }
    }

    public void removeImageURL(final Point size, final String coverIdentifier, @Nullable final String version) {

        if (!TextUtils.isEmpty(coverIdentifier)) {
            String identifier = coverIdentifier;

            if (!TextUtils.isEmpty(version)) {
                identifier = identifier.concat("*").concat(version).concat("*");
            }

            _coversURL.remove(new Pair<String, Point>(identifier, size));
        }
    }

    /**
     * Removes every entry holding this URL, whatever its key or size.
     */
    public void removeImageURL(final String url) {

        if (null != url) {
            Iterator<Map.Entry<Pair<String, Point>, String>> iter = _coversURL.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<Pair<String, Point>, String> entry = iter.next();

                if (entry.getValue().equals(url)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Stores the key as given, with no version pruning; any null argument makes it a no-op.
     */
    public void putImageURL(String coverID, Point size, String imageUrl) {
        if (null != imageUrl && null != size && null != coverID && null != _coversURL) {
            _coversURL.put(new Pair<String, Point>(coverID, size), imageUrl);
        }

    }

    public String getImageURLForTitle(final Point size, final List<String> imageIdentifier) {
        return getImageURLForTitle(size, imageIdentifier, null);
    }

    /**
     * The cache key is the joined identifiers without a version, while the URL is built from the
     * first identifier only. A null or empty list returns an empty string.
     */
    public String getImageURLForTitle(final Point size, final List<String> imageIdentifier,
            @Nullable final ConnectionHelper.KyashuOperation kyashuOperation) {

        String url = "";

        if (null != imageIdentifier && !imageIdentifier.isEmpty()) {
            String identifier = TextUtils.join(";", imageIdentifier);
            url = _coversURL.get(new Pair<String, Point>(identifier, size));
            if (null == url) {
                url = _kkController.getUrlForImageTitleWithId(imageIdentifier.get(0), size, kyashuOperation);
                _coversURL.put(new Pair<String, Point>(identifier, size), url);
            }
        }

        return url;
    }

    /**
     * Matches the identifier exactly, ignoring size, and returns the first hit. Among several
     * sizes, which one wins depends on HashMap iteration order.
     */
    public String getCachedCoverURL(String coverID) {

        for (Map.Entry<Pair<String, Point>, String> entry : _coversURL.entrySet()) {
            if (entry.getKey().first.equals(coverID)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The issue ID, '*', then width and height written back to back; 'A' at 100x150 gives
     * 'A*100150'.
     */
    public String getPreviewID(String issueID, Point size) {

        _coverIDBuilder.setLength(0);
        _coverIDBuilder.append(issueID);
        _coverIDBuilder.append("*");
        _coverIDBuilder.append(size.x);
        _coverIDBuilder.append(size.y);

        return _coverIDBuilder.toString();
    }

    /**
     * Key format "id*version*" plus width and height, such as "A*3*100150". A Title has no
     * version, giving "id**100150". Any other object type returns an empty string.
     */
    public String getCoverID(Object object, Point size) {

        // Clearing first makes an unsupported object type return an empty string instead of the
        // previous key.
        _coverIDBuilder.setLength(0);

        if (object instanceof Issue) {

            Issue issue = (Issue) object;
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(issue.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(issue.getVersion());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(size.x);
            _coverIDBuilder.append(size.y);

        } else if (object instanceof Title) {

            Title title = (Title) object;
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(title.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(size.x);
            _coverIDBuilder.append(size.y);

        } else if (object instanceof Source) {

            Source source = (Source) object;
            _coverIDBuilder.setLength(0);
            _coverIDBuilder.append(source.getId());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(source.getVersion());
            _coverIDBuilder.append("*");
            _coverIDBuilder.append(size.x);
            _coverIDBuilder.append(size.y);
        }

        return _coverIDBuilder.toString();
    }

    /**
     * Returns the last cached cover ID found that starts with the given issue ID.
     */
    public String getAvailableCoverId(String issueID) {

        // Scans every key, including restored null-size ones. With several matches the result
        // depends on HashMap iteration order.
        String value = null;

        for (Pair<String, Point> key : _coversURL.keySet()) {

            if (key.first.startsWith(issueID)) {
                value = key.first;
            }
        }

        return value;
    }

    public String getImageUrlWithSizeParams(final String coverId, final Point size, final String url) {

        // Caches under the caller's coverId and size. On a miss with an empty url, it returns an
        // empty string and caches nothing.
        String coverUrl = _coversURL.get(new Pair<String, Point>(coverId, size));

        if (null == coverUrl) {

            coverUrl = "";

            if (!TextUtils.isEmpty(url)) {

                coverUrl = _kkController.getImageUrlWithSizeParam(size, url);
                _coversURL.put(new Pair<String, Point>(coverId, size), coverUrl);

            }
        }

        return coverUrl;
    }

    /**
     * True for any entry with this exact identifier, whatever its size, including entries restored
     * by load.
     */
    public boolean containsCoverURL(String coverID) {

        for (Pair<String, Point> key : _coversURL.keySet()) {
            if (key.first.equals(coverID)) {
                return true;
            }
        }
        return false;

    }

    /**
     * The identifier string alone becomes the preference key and the size is not stored, so
     * entries that differ only in size end up as one preference holding the value written last.
     * Existing preferences are not cleared first, and commit writes synchronously.
     */
    public void save() {

        SharedPreferences sharedPrefs = _context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        for (Pair<String, Point> key : _coversURL.keySet()) {

            sharedPrefsEditor.putString(key.first, _coversURL.get(key));
        }

        sharedPrefsEditor.commit();
    }

    @SuppressWarnings("unchecked")
    public void load() {

        SharedPreferences sharedPrefs = _context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // Every stored preference is read as a String. Each becomes an entry with a null size,
        // reachable only through identifier-only lookups such as getCachedCoverURL,
        // containsCoverURL and getAvailableCoverId.
        Map<String, String> map = (Map<String, String>) sharedPrefs.getAll();

        for (String key : map.keySet()) {

            String value = map.get(key);

            _coversURL.put(new Pair<String, Point>(key, null), value);
        }
    }

    /**
     * The shadow is 4 dp converted to pixels, in black with alpha 120 of 255.
     */
    public static ImageProcessor buildShadowImageProcessor(Context context) {

        ShadowImageProcessor imageProcessor = new ShadowImageProcessor();
        imageProcessor.setShadowSize(Pixels.convertDipsToPixels(4));
        imageProcessor.setShadowColor(Color.argb(120, 0, 0, 0));

        return imageProcessor;
    }

    /**
     * shadowSize is passed to the processor unchanged, unlike the fixed 4 dp conversion above; the
     * colour is the same.
     */
    public static ImageProcessor buildRightBottomShadowImageProcessor(Context context, int shadowSize) {

        RightBottomShadowImageProcessor imageProcessor = new RightBottomShadowImageProcessor();
        imageProcessor.setShadowSize(shadowSize);
        imageProcessor.setShadowColor(Color.argb(120, 0, 0, 0));

        return imageProcessor;
    }

    /**
     * Immutable bundle of width, height, operation and image format, filled from a Builder. The
     * Builder's constructor is protected, so builders come from the same package or a subclass.
     */
    public final static class KyashuParameters {
        private final int _width, _height;
        private final KyashuOperation _kyashuOperation;
        private final KyashuImageFormat _imageFormat;

        private KyashuParameters(final Builder builder) {
            _width = builder.width;
            _height = builder.height;
            _kyashuOperation = builder.kyashuOperation;
            _imageFormat = builder.imageFormat;
        }

        public int getWidth() {
            return _width;
        }

        public int getHeight() {
            return _height;
        }

        public KyashuOperation getKyashuOperation() {
            return _kyashuOperation;
        }

        public KyashuImageFormat getImageFormat() {
            return _imageFormat;
        }

        public static class Builder {
            protected int width, height;
            /**
             * The operation defaults to FILL, so a builder with no sizes set still passes the
             * check in build.
             */
            protected KyashuOperation kyashuOperation = KyashuOperation.FILL;
            protected KyashuImageFormat imageFormat;

            protected Builder() {
            }

            public Builder setWidth(final int w) {
                this.width = w;
                return this;
            }

            public Builder setHeight(final int h) {
                this.height = h;
                return this;
            }

            public Builder setKyashuOperation(final KyashuOperation kOperation) {
                this.kyashuOperation = kOperation;
                return this;
            }

            public Builder setImageFormat(final KyashuImageFormat kyashuImageFormat) {
                this.imageFormat = kyashuImageFormat;
                return this;
            }

            public KyashuParameters build() {
                // FILL is accepted with any size; FIT needs both sides strictly between 0 and
                // Integer.MAX_VALUE.
                final boolean validBuild = kyashuOperation == KyashuOperation.FILL ||
                        (kyashuOperation == KyashuOperation.FIT && width > 0 && width < Integer.MAX_VALUE && height > 0 && height < Integer.MAX_VALUE);

                // An invalid combination only prints the stack trace of a new RuntimeException;
                // the object is still built and returned.
                if (!validBuild) {
                    new RuntimeException("KyashuParameters.Builder error: with KyashuOperation.FIT, width and height must be > 0 and < Integer.MAX_VALUE").printStackTrace();
                }

                return new KyashuParameters(this);
            }
        }
    }
}
