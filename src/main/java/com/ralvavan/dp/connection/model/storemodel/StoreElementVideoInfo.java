/*
 * Adds video playback flags to the media element model: public provider, resizable, loop and
 * autoplay. The parent constructors run first, so the inherited _active flag is already set when
 * loop and autoplay are chosen. A null map leaves every flag false.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

public class StoreElementVideoInfo extends StoreElementMediaInfo {

    private boolean _isProviderPublic;
    private boolean _resizable;
    private boolean _loop;
    private boolean _autoplay;

    public boolean isProviderPublic() {
        return _isProviderPublic;
    }

    public boolean isResizable() {
        return _resizable;
    }

    public void setResizable(boolean resizable) {
        _resizable = resizable;
    }

    public boolean isLoop() {
        return _loop;
    }

    public void setLoop(boolean loop) {
        _loop = loop;
    }

    public boolean isAutoplay() {
        return _autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        _autoplay = autoplay;
    }

    public void setProviderPublic(boolean providerPublic) {
        _isProviderPublic = providerPublic;
    }

    public StoreElementVideoInfo(Context context, HashMap<String, Object> infoElementAsHash) {
        super(context, infoElementAsHash);
        if (infoElementAsHash != null) {
            _isProviderPublic = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "publicProvider", false);
            // An inactive element ignores the response and always loops and autoplays. Only an
            // active one reads "loop" and "autoplay", each defaulting to false. For example,
            // active=false with loop=false in the map still gives loop true.
            if (!_active) {
                _loop = true;
                _autoplay = true;
            } else {
                _loop = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "loop", false);
                _autoplay = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "autoplay", false);
            }
            _resizable = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "resizable", false);
        }
    }
}
