package com.ralvavan.dp.reader.model.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of the reader described by the document (the menu bar or the browse bar): its position
 * (1 top, 0 bottom), whether it is translucent, whether it is shown at all, and its items.
 */
public class MenuBarDescription
{
    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_TOP = 1;

    private int _position = POSITION_TOP;
    private boolean _translucent;
    private boolean _enable = true;
    private List<MenuBarItemDescription> _items = new ArrayList<MenuBarItemDescription>();

    public int getPosition()
    {
        return _position;
    }

    public void setPosition(int position)
    {
        _position = position;
    }

    public boolean isTranslucent()
    {
        return _translucent;
    }

    public void setTranslucent(boolean translucent)
    {
        _translucent = translucent;
    }

    public boolean isEnable()
    {
        return _enable;
    }

    public void setEnable(boolean enable)
    {
        _enable = enable;
    }

    public List<MenuBarItemDescription> getItems()
    {
        return _items;
    }

    public void addItem(MenuBarItemDescription item)
    {
        _items.add(item);
    }

    /**
     * The first item of the type, or null.
     */
    public MenuBarItemDescription getItem(int type)
    {
        for (MenuBarItemDescription item : _items)
        {
            if (item.getType() == type)
                return item;
        }
        return null;
    }
}
