package com.ralvavan.dp.kioskwidgets.model.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

/**
 * The data of an image cell: its images (ids of the image server), the fixed layers of a parallax
 * display and its link.
 */
public class ImageCellViewModel {

    private List<String> _mediaImageIds;
    private List<String> _backgroundImageIds;
    private List<String> _parallaxedElementIdsList;
    private String _parallaxedElementHtml;
    private FeaturedItemInfo.FeaturedItemLinkType _mediaLinkType;
    private String _mediaLinkSrc;

    /**
     * @param mediaImageIds            the image ids of the cell
     * @param backgroundImageIds       the background image ids of a parallax display, may be null
     * @param parallaxedElementIdsList the image ids of the fixed layer of a parallax display, may be null
     * @param parallaxedElementHtml    the HTML text of the fixed layer of a parallax display, may be null
     * @param mediaLinkType            what a click opens
     * @param mediaLinkSrc             the URL it opens
     */
    public ImageCellViewModel(List<String> mediaImageIds, List<String> backgroundImageIds, List<String> parallaxedElementIdsList,
                              String parallaxedElementHtml, FeaturedItemInfo.FeaturedItemLinkType mediaLinkType, String mediaLinkSrc) {
        _mediaImageIds = mediaImageIds;
        _backgroundImageIds = backgroundImageIds;
        _parallaxedElementIdsList = parallaxedElementIdsList;
        _parallaxedElementHtml = parallaxedElementHtml;
        _mediaLinkType = mediaLinkType;
        _mediaLinkSrc = mediaLinkSrc;
    }

    public List<String> getMediaImageIds() {
        return _mediaImageIds;
    }

    public List<String> getBackgroundImageIds() {
        return _backgroundImageIds;
    }

    public List<String> getParallaxedElementIdsList() {
        return _parallaxedElementIdsList;
    }

    public String getParallaxedElementHtml() {
        return _parallaxedElementHtml;
    }

    public FeaturedItemInfo.FeaturedItemLinkType getMediaLinkType() {
        return _mediaLinkType;
    }

    public String getMediaLinkSrc() {
        return _mediaLinkSrc;
    }
}
