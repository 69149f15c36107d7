/*
 * Carries one reflow article's number, display name, image path and click listener, with equality
 * decided by the article number alone.
 */
package com.ralvavan.dp.reader.reflownextgen.dto;

import com.ralvavan.dp.reader.reflownextgen.listener.ReflowNextgenArticleListener;

public class ReflowNextgenArticleDTO {

    private String _articleNumber;

    private String _name;

    private String _imagePath;

    private ReflowNextgenArticleListener _listener;

    public String getArticleNumber() {
        return _articleNumber;
    }

    public void setArticleNumber(String id) {
        this._articleNumber = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getImagePath() {
        return _imagePath;
    }

    public void setImagePath(String imagePath) {
        this._imagePath = imagePath;
    }

    public ReflowNextgenArticleListener getListener() {
        return _listener;
    }

    public void setListener(ReflowNextgenArticleListener listener) {
        this._listener = listener;
    }

    @Override
    public boolean equals(Object object) {

        // Identity is checked first, so a DTO with no number still equals itself; otherwise two
        // DTOs with number "12" are equal even when their names, images or listeners differ.
        boolean res = super.equals(object);

        if (!res && object  instanceof ReflowNextgenArticleDTO) {

            ReflowNextgenArticleDTO dto = (ReflowNextgenArticleDTO) object;

            // Not equal when this DTO has no article number set.
            res = getArticleNumber() != null && getArticleNumber().equals(dto.getArticleNumber());
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Matches equals: DTOs sharing a number hash alike, and a DTO without one falls back to
        // the identity hash, since it can only equal itself.
        return _articleNumber == null ? super.hashCode() : _articleNumber.hashCode();
    }
}
