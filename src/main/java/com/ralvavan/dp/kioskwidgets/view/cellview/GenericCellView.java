package com.ralvavan.dp.kioskwidgets.view.cellview;

import android.content.Context;
import android.widget.RelativeLayout;

import com.ralvavan.dp.kioskwidgets.data.cellview.CellViewItem;

/**
 * A cell of a kiosk list or pager, showing one {@link CellViewItem}.
 *
 * @param <T> the type of the data of the items
 */
public abstract class GenericCellView<T> extends RelativeLayout {

    public GenericCellView(Context context) {
        super(context);
    }

    /**
     * Shows the item.
     */
    public abstract void cellViewUpdated(CellViewItem<T> cellViewItem);

    /**
     * Shows the item while the cell is only shown for a while (e.g. during a scroll).
     */
    public abstract void cellViewUpdatedTemp(CellViewItem<T> cellViewItem);
}
