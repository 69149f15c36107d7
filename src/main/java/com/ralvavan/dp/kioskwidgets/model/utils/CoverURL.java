package com.ralvavan.dp.kioskwidgets.model.utils;

/**
 * The two URLs of an image: the one already in the cache (for a close size, shown first, may be
 * null) and the one of the exact size.
 */
public class CoverURL {

    private String _cacheUrl;

    private String _url;

    public CoverURL(String cacheUrl, String url) {
        _cacheUrl = cacheUrl;
        _url = url;
    }

    public String getCacheUrl() {
        return _cacheUrl;
    }

    public String getUrl() {
        return _url;
    }
}
