package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class store the information of one source of an issue: one downloadable form of its
 * document (content or preview), for a given screen, with its address and protection.
 */
public final class SourceInfo {

    /**
     * What the source holds.
     */
    public enum SourceType {
        CONTENT,
        PREVIEW;

        /**
         * Matching ignores case; an empty or unknown value gives CONTENT.
         */
        static SourceType parse(String value) {
            return PREVIEW.name().equalsIgnoreCase(value) ? PREVIEW : CONTENT;
        }
    }

    /**
     * The document format of the source. UNKNOW stands for "any format" when a source is chosen.
     */
    public enum SourceFormatType {
        AVEMAG,
        UNKNOW;

        /**
         * Matching ignores case; an empty or unknown value gives UNKNOW.
         */
        static SourceFormatType parse(String value) {
            for (SourceFormatType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return UNKNOW;
        }
    }

    /**
     * How the source is downloaded: one archive (DEFAULT) or several parts (MULTI_PART).
     */
    public enum SourceKind {
        DEFAULT,
        MULTI_PART;

        /**
         * Matching ignores case; an empty or unknown value gives DEFAULT.
         */
        static SourceKind parse(String value) {
            return MULTI_PART.name().equalsIgnoreCase(value) ? MULTI_PART : DEFAULT;
        }
    }

    /**
     * The screen size class the source is made for, from the smallest to the largest.
     */
    public enum SourceScreenSize {
        SMALL,
        NORMAL,
        LARGE,
        XLARGE,
        XXLARGE;

        /**
         * Matching ignores case ("small", "normal"...); an empty or unknown value gives NORMAL.
         */
        static SourceScreenSize parse(String value) {
            for (SourceScreenSize size : values()) {
                if (size.name().equalsIgnoreCase(value)) {
                    return size;
                }
            }
            return NORMAL;
        }
    }

    /**
     * The screen density the source is made for, from the lowest to the highest.
     */
    public enum SourceScreenDensity {
        LDPI(120, 0.75f),
        MDPI(160, 1f),
        HDPI(240, 1.5f),
        XHDPI(320, 2f);

        private final int _dpiValue;
        private final float _coeff;

        SourceScreenDensity(int dpiValue, float coeff) {
            _dpiValue = dpiValue;
            _coeff = coeff;
        }

        /**
         * @return the number of dots per inch of this density
         */
        public int getDpiValue() {
            return _dpiValue;
        }

        /**
         * @return the scale of this density against MDPI (pixels per dip)
         */
        public float getCoeff() {
            return _coeff;
        }

        /**
         * Matching ignores case ("ldpi", "mdpi"...); an empty or unknown value gives MDPI.
         */
        static SourceScreenDensity parse(String value) {
            for (SourceScreenDensity density : values()) {
                if (density.name().equalsIgnoreCase(value)) {
                    return density;
                }
            }
            return MDPI;
        }
    }

    private String _id;
    private SourceType _type;
    private SourceFormatType _formatType;
    private SourceKind _kind;
    private SourceScreenSize _screenSize;
    private SourceScreenDensity _screenDensity;
    private float _screenDiagonal;
    private String _resolution;
    private String _url;
    private String _drm;
    private String _hash;
    private int _version;
    private List<ZavePart> _parts;
    private List<String> _imageList;

    /**
     * Builds a source from a parsed response map. The address is read under "source" and the
     * parts of a multi-part source under "resources"; the first part is then described by the
     * map itself, as in a source response. The hash kept is the hash of the user bundle, the MD5
     * of applicationId + issueId + the "hash" of the map (empty when the map has none), as
     * ConnectionHelper computes it for a source request.
     *
     * @param info          the source map, may be null (every value then takes its default)
     * @param applicationId the id of the application the source belongs to
     * @param issueId       the id of the issue the source belongs to
     */
    public SourceInfo(Map<String, Object> info, String applicationId, String issueId) {
        _id = CollectionsUtils.optStringFromMap(info, "id", "");
        _type = SourceType.parse(CollectionsUtils.optStringFromMap(info, "type", ""));
        _formatType = SourceFormatType.parse(CollectionsUtils.optStringFromMap(info, "format", ""));
        _kind = SourceKind.parse(CollectionsUtils.optStringFromMap(info, "kind", ""));
        _screenSize = SourceScreenSize.parse(CollectionsUtils.optStringFromMap(info, "screenSize", "").toUpperCase(Locale.US));
        _screenDensity = SourceScreenDensity.parse(CollectionsUtils.optStringFromMap(info, "screenDensity", "").toUpperCase(Locale.US));
        _resolution = CollectionsUtils.optStringFromMap(info, "resolution", "");
        _url = CollectionsUtils.optStringFromMap(info, "source", "");
        _drm = CollectionsUtils.optStringFromMap(info, "drm", null);
        String hash = CollectionsUtils.optStringFromMap(info, "hash", "");
        _hash = TextUtils.isEmpty(hash) ? "" : MD5.getHashString(applicationId + issueId + hash);
        _version = CollectionsUtils.optIntFromMap(info, "version", 0);
        _imageList = CollectionsUtils.optStringListFromMap(info, "images", new ArrayList<String>());

        float diagonal = 0f;
        try {
            diagonal = Float.parseFloat(CollectionsUtils.optStringFromMap(info, "screenDiagonal", "0"));
        } catch (NumberFormatException e) {
            diagonal = 0f;
        }
        _screenDiagonal = diagonal;

        _parts = ZavePart.createZaveParts(CollectionsUtils.optHashMapListFromMap(info, "resources", null));
        if (_parts != null && info != null) {
            _parts.add(0, ZavePart.createFirstZavePart(new HashMap<String, Object>(info)));
        }
    }

    public String getId() {
        return _id;
    }

    public SourceType getType() {
        return _type;
    }

    public SourceFormatType getFormatType() {
        return _formatType;
    }

    public SourceKind getKind() {
        return _kind;
    }

    public SourceScreenSize getScreenSize() {
        return _screenSize;
    }

    public SourceScreenDensity getScreenDensity() {
        return _screenDensity;
    }

    /**
     * @return the diagonal of the target screen in inches, 0 when unknown
     */
    public float getScreenDiagonal() {
        return _screenDiagonal;
    }

    /**
     * @return the resolution of the target screen as "WIDTHxHEIGHT", empty when unknown
     */
    public String getResolution() {
        return _resolution;
    }

    /**
     * @return the download address of the source
     */
    public String getUrl() {
        return _url;
    }

    /**
     * @return the protection information of the source, null when it has none
     */
    public String getDRM() {
        return _drm;
    }

    /**
     * @return the hash of the user bundle, empty when the source has no hash
     */
    public String getHash() {
        return _hash;
    }

    public int getVersion() {
        return _version;
    }

    /**
     * @return the parts of a multi-part source (the first one opens the document), null when the
     * source lists none
     */
    public List<ZavePart> getParts() {
        return _parts;
    }

    /**
     * @return the ids of the images of the source
     */
    public List<String> getImageList() {
        return _imageList;
    }
}
