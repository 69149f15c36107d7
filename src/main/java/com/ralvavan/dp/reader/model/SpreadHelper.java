package com.ralvavan.dp.reader.model;

/**
 * Display helpers for pages and spreads.
 */
public class SpreadHelper
{
    /**
     * The caption of a page for display: its name, or for a spread the names of its first and last
     * pages joined by "-" (for example "2-3"); an empty string for no page.
     */
    public static String getPageCaptionForDisplay(Page page)
    {
        if (page == null)
            return "";
        if (page instanceof Spread && ((Spread) page).getNumberOfPages() > 0)
        {
            Spread spread = (Spread) page;
            String first = spread.getPages().get(0).getName();
            String last = spread.getPages().get(spread.getNumberOfPages() - 1).getName();
            if (spread.getNumberOfPages() == 1 || first == null || first.equals(last))
                return first == null ? "" : first;
            return first + "-" + last;
        }
        return page.getName() == null ? "" : page.getName();
    }
}
