package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.view.StoreModelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * StoreElementInfo is the pure POJO that emulates a json response about a StoreElement
 * </p>
 */
public abstract class StoreElementInfo implements Serializable {


    /**
     * Kept fixed so serialized instances stay readable; changing a field's type or removing a
     * field breaks deserialization of stored objects.
     */
    private final static long serialVersionUID = 1;
    /** Class name, used in toString. */
    private static String LOG_TAG = "StoreElementInfo";

    /**
     * Parsed with valueOf; a type string that matches no constant exactly, case included, gives
     * UNKNOWN.
     */
    public enum StoreElementType {
        // A response without a type field maps to UNKNOWN
        UNKNOWN, STORE_MODEL, CATEGORY, FEATURED_ITEM, HTML_WEB, VIDEO, VIEW, ISSUE, TITLE, SUBSCRIPTION
    }

    /**
     * Constant names match the raw target strings, which is why they keep the leading underscore.
     */
    public enum StoreElementTarget {
        _self, _blank
    }

    /**
     * Parsed with valueOf, so render strings must match these names exactly, case included.
     */
    public enum StoreElementRender {
        List, Grid, Card, Banner, Pager, Native, Container
    }

    /**
     * Content size in pixels once built from a response, since the constructor converts the dip
     * values.
     */
    public static class Content implements Serializable {
        /** Content's width */
        private int _width;
        /** Content's height */
        private int _height;

        public Content() {
            _width = 0;
            _height = 0;
        }

        public Content(int width, int height) {
            this._width = width;
            this._height = height;
        }

        public int getWidth() {
            return _width;
        }

        public void setWidth(int width) {
            this._width = width;
        }

        public int getHeight() {
            return _height;
        }

        public void setHeight(int height) {
            this._height = height;
        }
    }

    /** The StoreElement's id */
    protected String _id;

    /** The StoreElement's height */
    protected int _height;

    /** The StoreElement's background color */
    protected String _backgroundColor;

    /** The StoreElement's extra fields */
    protected HashMap<String, Object> _extraFields;

    /**
     * Never read from the response; it stays 0 until setOrder is called.
     */
    private int _order;

    protected String _extraFieldsString;

    protected boolean _hidden;

    protected boolean _sticky;

    protected boolean _hasBackgroundColor;

    protected StoreElementType _type;

    protected String _reference;

    protected List<String> _references;

    protected String _referencesString;

    protected StoreElementTarget _target;

    protected List<String> _images;

    protected String _imagesString;

    protected Content _content;

    protected StoreElementRender _render;

    /**
     * Simple constructor of a StoreElementInfo
     */
    protected StoreElementInfo() {
        // With this constructor only the id and height are set; the other object fields stay null.
        _id = "";
        _height = 0;
    }

    /**
     * Constructor of a StoreElementInfo.
     *
     * @param context           Android context.
     * @param infoElementAsHash Element info, an unique item from the response value for the data key.
     */
    protected StoreElementInfo(final Context context, final HashMap<String, Object> infoElementAsHash) {
        // A null map leaves every field at its Java default, including null for _type, _target,
        // _render and _content.
        if (infoElementAsHash != null) {
            _id = CollectionsUtils.optStringFromMap(infoElementAsHash, "id", "");
            _hasBackgroundColor = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "hasBackgroundColor", false);
            // Only read when hasBackgroundColor is true; otherwise the color is null even if the
            // response supplies one.
            _backgroundColor = (_hasBackgroundColor == true ? getValidBackgroundColor(CollectionsUtils.optStringFromMap(infoElementAsHash, "backgroundColor", null)) : null);
            // Height is converted from dips to pixels, so getHeight returns device pixels.
            _height = Pixels.convertDipsToPixels(StoreModelUtils.parseHeights(context, infoElementAsHash));
            _extraFields = CollectionsUtils.optHashMapFromMap(infoElementAsHash, "extraFields", new HashMap<String, Object>());
            // The same "extraFields" key is read twice, once as a map and once as a string, so
            // both forms are kept.
            _extraFieldsString = CollectionsUtils.optStringFromMap(infoElementAsHash, "extraFields", "");
            _hidden = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "hidden", false);
            _sticky = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "sticky", false);

            // An absent or unrecognised type yields UNKNOWN.
            try {
                _type = StoreElementType.valueOf(CollectionsUtils.optStringFromMap(infoElementAsHash, "type", StoreElementType.UNKNOWN.name()));
            } catch (IllegalArgumentException e) {
                _type = StoreElementType.UNKNOWN;
            }
            _reference = CollectionsUtils.optStringFromMap(infoElementAsHash, "reference", "");
            _references = CollectionsUtils.optStringListFromMap(infoElementAsHash, "references", new ArrayList<String>());
            _referencesString = CollectionsUtils.optStringFromMap(infoElementAsHash, "references", "");
            // An absent target defaults to _self.
            _target = StoreElementTarget.valueOf(CollectionsUtils.optStringFromMap(infoElementAsHash, "target", StoreElementTarget._self.name()));
            _images = CollectionsUtils.optStringListFromMap(infoElementAsHash, "images", new ArrayList<String>());
            _imagesString = CollectionsUtils.optStringFromMap(infoElementAsHash, "images", "");
            // _content is never null after parsing a map; with no "content" entry it stays 0 by 0.
            _content = new Content();
            HashMap<String, Object> m = CollectionsUtils.optHashMapFromMap(infoElementAsHash, "content", new HashMap<String, Object>());
            // Width and height are each converted from dips to pixels; a missing entry stays 0.
            if (!m.isEmpty()) {
                _content.setWidth(Pixels.convertDipsToPixels(CollectionsUtils.optIntFromMap(m, "width", 0)));
                _content.setHeight(Pixels.convertDipsToPixels(CollectionsUtils.optIntFromMap(m, "height", 0)));
            }
            // An absent render defaults to Banner; subclasses may overwrite it after this
            // constructor returns.
            _render = StoreElementRender.valueOf(CollectionsUtils.optStringFromMap(infoElementAsHash, "render", StoreElementRender.Banner.name()));
        }
    }

    /**
     * Adds a missing '#' and falls back to white when Color.parseColor rejects the value, e.g.
     * "ff0000" becomes "#ff0000" while "zz" becomes "#FFFFFF". Null or empty input is returned
     * unchanged.
     */
    private String getValidBackgroundColor(String backgroundColor) {
        if (!TextUtils.isEmpty(backgroundColor)) {
            if (backgroundColor.charAt(0) != '#') {
                backgroundColor = "#" + backgroundColor;
            }
            try {
                Color.parseColor(backgroundColor);
            } catch (IllegalArgumentException e) {
                backgroundColor = "#FFFFFF";
            }
        }
        return backgroundColor;
    }

    /**
     * @return the StoreElement's id
     */
    public String getId() {
        return _id;
    }

    /**
     * Set the StoreElement's id.
     *
     * @param id StoreElement's id.
     */
    public void setId(final String id) {
        _id = id;
    }

    /**
     * @return the StoreElement's height
     */
    public int getHeight() {
        return _height;
    }

    /**
     * Set the StoreElement's height.
     *
     * @param height StoreElement's height.
     */
    public void setHeight(final int height) {
        _height = height;
    }

    /**
     * @return the StoreElement's backgroundColor
     */
    public String getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * Set the StoreElement's backgroundColor.
     *
     * @param backgroundColor StoreElement's background color.
     */
    public void setBackgroundColor(final String backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    /**
     * @return the StoreElement's extraFields
     */
    public HashMap<String, Object> getExtraFields() {
        return _extraFields;
    }

    /**
     * Set the StoreElement's extraFields.
     *
     * @param extraFields StoreElement's extra fields.
     */
    public void setExtraFields(final HashMap<String, Object> extraFields) {
        _extraFields = extraFields;
    }

    /**
     * @return true if the StoreElement must be displayed as a sticky banner.
     */
    public boolean isSticky() {
        return _sticky;
    }

    /**
     * Set to true to force the StoreElement to be displayed as sticky banner.
     *
     * @param isSticky true, is Sticky.
     */
    public void setIsSticky(final boolean isSticky) {
        _sticky = isSticky;
    }

    /**
     * @return true if the StoreElement must be hidden on the view.
     */
    public boolean isHidden() {
        return _hidden;
    }

    /**
     * Set to true to force the StoreElement to be hidden on the view.
     *
     * @param hidden true, not displayed.
     */
    public void setHidden(final boolean hidden) {
        _hidden = hidden;
    }

    /**
     * @return true if the StoreElement has a background color.
     */
    public boolean hasBackgroundColor() {
        return _hasBackgroundColor;
    }

    /**
     * Set whether the StoreElement has a background color.
     *
     * @param hasBackgroundColor true, has a background color.
     */
    public void setHasBackgroundColor(final boolean hasBackgroundColor) {
        _hasBackgroundColor = hasBackgroundColor;
    }


    /**
     * Same effect as setIsSticky.
     */
    public void setSticky(boolean sticky) {
        this._sticky = sticky;
    }

    public int getOrder() {
        return _order;
    }

    public void setOrder(int order) {
        this._order = order;
    }

    public Content getContent() {
        return _content;
    }

    public void setContent(Content content) {
        this._content = content;
    }

    public StoreElementType getType() {
        return _type;
    }

    public void setType(StoreElementType type) {
        this._type = type;
    }

    public String getReference() {
        return _reference;
    }

    public void setReference(String reference) {
        this._reference = reference;
    }

    public String getReferencesString() {
        return _referencesString;
    }

    public void setReferencesString(String referencesString) {
        this._referencesString = referencesString;
    }

    public List<String> getReferences() {
        return _references;
    }

    public void setReferences(List<String> references) {
        this._references = references;
    }

    public StoreElementTarget getTarget() {
        return _target;
    }

    public void setTarget(StoreElementTarget target) {
        this._target = target;
    }

    public List<String> getImages() {
        return _images;
    }

    public void setImages(List<String> images) {
        this._images = images;
    }

    public StoreElementRender getRender() {
        return _render;
    }

    public void setRender(StoreElementRender render) {
        this._render = render;
    }

    public String getImagesString() {
        return _imagesString;
    }

    public void setImagesString(String imagesString) {
        this._imagesString = imagesString;
    }

    public String getExtraFieldsString() {
        return _extraFieldsString;
    }

    public void setExtraFieldsString(String extraFieldsString) {
        this._extraFieldsString = extraFieldsString;
    }

    @Override
    public String toString() {
        // The cast to Object lets the ternary mix a String and an int without a compile error.
        return "{" + LOG_TAG + " - id:" + _id + " height:" + _height + " type:" + _type + " metadata size:"
                + (_extraFields == null ? "null" : (Object) _extraFields.size()) + "}";
    }
}
