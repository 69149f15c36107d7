package com.ralvavan.dp.reader.sdk;

/**
 * Names of the user interface feature codes and menu item types, for logs.
 */
public class UserInterfaceUtils
{
    /** Feature code of the toolbar. */
    public static final int FEATURE_TOOLBAR = 1;
    /** Feature code of the table of contents. */
    public static final int FEATURE_TABLE_OF_CONTENTS = 3;
    /** Feature code of the reflow article bar. */
    public static final int FEATURE_REFLOW_NEXTGEN_BAR = 7;

    /** Menu item type of the page navigation item. */
    public static final int MENU_ITEM_NAVIGATION = 7;
    /** Menu item type of the bookmark toggle. */
    public static final int MENU_ITEM_BOOKMARK = 11;
    /** Menu item type of the table of contents. */
    public static final int MENU_ITEM_TABLE_OF_CONTENTS = 20;
    /** Menu item type of the reflow article list. */
    public static final int MENU_ITEM_REFLOW_NEXTGEN = 30;
    /** Menu item type of the debug entry. */
    public static final int MENU_ITEM_DEBUG = -1337;

    /**
     * @return the name of a feature code
     */
    public static String getStringFromSDKFeatureCode(int code)
    {
        switch (code)
        {
            case FEATURE_TOOLBAR:
                return "TOOLBAR";
            case FEATURE_TABLE_OF_CONTENTS:
                return "TABLE_OF_CONTENTS";
            case FEATURE_REFLOW_NEXTGEN_BAR:
                return "REFLOW_NEXTGEN_BAR";
            default:
                return "FEATURE(" + code + ")";
        }
    }

    /**
     * @return the name of a menu item type
     */
    public static String getStringFromSDKMenuItemCode(int code)
    {
        switch (code)
        {
            case MENU_ITEM_NAVIGATION:
                return "NAVIGATION";
            case MENU_ITEM_BOOKMARK:
                return "BOOKMARK";
            case MENU_ITEM_TABLE_OF_CONTENTS:
                return "TABLE_OF_CONTENTS";
            case MENU_ITEM_REFLOW_NEXTGEN:
                return "REFLOW_NEXTGEN";
            case MENU_ITEM_DEBUG:
                return "DEBUG";
            default:
                return "MENU_ITEM(" + code + ")";
        }
    }
}
