package com.ralvavan.utils.zave;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link ZavePart} is one downloadable part of a zave (an issue's document): a zip archive of
 * document files, fetched from its URL and unpacked into the issue folder.
 * <p>
 * The server describes the parts of a multi-part source in its "resources" list; each entry
 * carries "source" (the URL of the archive), "resource" (the name of the part, as the document
 * names it) and, optionally, "size" (the archive size in bytes). The first part is described by
 * the top-level fields of the same response.
 */
public class ZavePart {

    /** {String} The key of the archive URL in a server map. */
    public static final String KEY_SOURCE = "source";

    /** {String} The key of the part name in a server map. */
    public static final String KEY_RESOURCE = "resource";

    /** {String} The key of the archive size in a server map. */
    public static final String KEY_SIZE = "size";

    /** {String} The name of the part, as the document names it. */
    private String _resource;

    /** {String} The URL of the part archive. */
    private String _url;

    /** {long} The size of the part archive in bytes, 0 when unknown. */
    private long _size;

    /**
     * Constructs a new {@link ZavePart}.
     *
     * @param resource {String} The name of the part.
     * @param url {String} The URL of the part archive.
     * @param size {long} The size of the archive in bytes, 0 when unknown.
     */
    public ZavePart(String resource, String url, long size) {
        _resource = resource != null ? resource : "";
        _url = url != null ? url : "";
        _size = Math.max(0, size);
    }

    /**
     * Builds the parts listed in the "resources" list of a source response.
     *
     * @param resources {List} The "resources" maps, may be null.
     * @return {List} A mutable list of parts, or null when resources is null.
     */
    public static List<ZavePart> createZaveParts(List<? extends Map<String, Object>> resources) {
        List<ZavePart> parts = null;
        if (resources != null) {
            parts = new ArrayList<ZavePart>(resources.size() + 1);
            for (Map<String, Object> resource : resources) {
                if (resource != null) {
                    parts.add(fromMap(resource));
                }
            }
        }
        return parts;
    }

    /**
     * Builds the first part from the top-level fields of a source response.
     *
     * @param response {Map} The response data map.
     * @return {ZavePart} The first part.
     */
    public static ZavePart createFirstZavePart(Map<String, Object> response) {
        return fromMap(response);
    }

    private static ZavePart fromMap(Map<String, Object> map) {
        Object source = map.get(KEY_SOURCE);
        Object resource = map.get(KEY_RESOURCE);
        Object size = map.get(KEY_SIZE);
        long sizeValue = 0;
        if (size instanceof Number) {
            sizeValue = ((Number) size).longValue();
        } else if (size != null) {
            try {
                sizeValue = Long.parseLong(size.toString().trim());
            } catch (NumberFormatException e) {
                sizeValue = 0;
            }
        }
        return new ZavePart(resource != null ? resource.toString() : null, source != null ? source.toString() : null, sizeValue);
    }

    /**
     * @return {String} The name of the part, as the document names it.
     */
    public String getResource() {
        return _resource;
    }

    /**
     * @return {String} The URL of the part archive.
     */
    public String getUrl() {
        return _url;
    }

    /**
     * @return {long} The size of the part archive in bytes, 0 when unknown.
     */
    public long getSize() {
        return _size;
    }

    @Override
    public String toString() {
        return "ZavePart{" + _resource + ", " + _url + ", " + _size + "}";
    }
}
