package com.ralvavan.dp.reader.model.gui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of a menu bar: its type (the reader action it stands for), title, menu group, order,
 * show-as-action policy (MenuItem.SHOW_AS_ACTION_*), icon (a drawable resource, or image files of
 * the document for the normal and selected states) and the AVE actions it runs.
 */
public class MenuBarItemDescription
{
    private int _type;
    private String _title;
    private int _groupID;
    private int _order;
    private int _showAsActionPolicy;
    private int _materialResID = -1;
    private String _imageFilePath;
    private String _selectImageFilePath;
    private List<String> _aveActions = new ArrayList<String>();

    public MenuBarItemDescription()
    {
    }

    public int getType()
    {
        return _type;
    }

    public void setType(int type)
    {
        _type = type;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * The title, or when it is empty the app's string resource named
     * "afdpreader_menu_item_type_&lt;type&gt;" (a minus sign written "m"), or "" when there is none.
     */
    public String getTitleOrDefault(Context context)
    {
        if (_title != null && _title.length() > 0)
            return _title;
        String name = "afdpreader_menu_item_type_" + (_type < 0 ? "m" + (-_type) : String.valueOf(_type));
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : "";
    }

    public int getGroupID()
    {
        return _groupID;
    }

    public void setGroupID(int groupID)
    {
        _groupID = groupID;
    }

    public int getOrder()
    {
        return _order;
    }

    public void setOrder(int order)
    {
        _order = order;
    }

    public int getShowAsActionPolicy()
    {
        return _showAsActionPolicy;
    }

    public void setShowAsActionPolicy(int showAsActionPolicy)
    {
        _showAsActionPolicy = showAsActionPolicy;
    }

    /**
     * Drawable resource of the built-in icon, -1 if none.
     */
    public int getMaterialResID()
    {
        return _materialResID;
    }

    public void setMaterialResID(int materialResID)
    {
        _materialResID = materialResID;
    }

    public String getImageFilePath()
    {
        return _imageFilePath;
    }

    public void setImageFilePath(String imageFilePath)
    {
        _imageFilePath = imageFilePath;
    }

    public String getSelectImageFilePath()
    {
        return _selectImageFilePath;
    }

    public void setSelectImageFilePath(String selectImageFilePath)
    {
        _selectImageFilePath = selectImageFilePath;
    }

    /**
     * The AVE actions the item runs, in order (for example "goto:0,3,0" or a URL).
     */
    public List<String> getAveActions()
    {
        return _aveActions;
    }

    public void addAveAction(String action)
    {
        _aveActions.add(action);
    }
}
