package com.ralvavan.dp.reader.reflownextgen.listener;

import android.graphics.Point;

import com.ralvavan.dp.reader.reflownextgen.dto.ReflowNextgenArticleDTO;

/**
 * Notified when the user taps an article in the reflow bar.
 */
public interface ReflowNextgenArticleListener {

    /**
     * Call back call when user tap on an article
     * @param pAbstract article abstract clicked
     * @param position  position in the view
     */
    void onArticleClicked(ReflowNextgenArticleDTO pAbstract, Point position);
}
