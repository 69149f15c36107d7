package com.ralvavan.dp.kioskwidgets.data.cellview;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;

/**
 * One item shown by a cell view: its data, how its media is displayed and who handles a click on it.
 *
 * @param <T> the type of the data
 */
public class CellViewItem<T> {

    /**
     * Handles a click on a cell in place of the cell's own link.
     */
    public interface CellViewListener<T> {
        void onCellViewClick(CellViewItem<T> cellViewItem);
    }

    private T _data;
    private FeaturedItemInfo.FeaturedItemMediaType _mediaType;
    private CellViewListener<T> _cellViewListener;

    /**
     * @param data      the data of the cell
     * @param mediaType how its media is displayed
     */
    public CellViewItem(T data, FeaturedItemInfo.FeaturedItemMediaType mediaType) {
        _data = data;
        _mediaType = mediaType;
    }

    public T getData() {
        return _data;
    }

    public FeaturedItemInfo.FeaturedItemMediaType getMediaType() {
        return _mediaType;
    }

    /**
     * @return who handles a click on the cell, or null for the cell's own link
     */
    public CellViewListener<T> getCellViewListener() {
        return _cellViewListener;
    }

    public void setCellViewListener(CellViewListener<T> cellViewListener) {
        _cellViewListener = cellViewListener;
    }
}
