package com.ralvavan.dp.connection.model.request;

import java.util.HashMap;

/**
 * Order of a purchased issues request: the issue field (column) to sort on and the direction.
 * Two orders holding the same values have the same hash code and text, so an order can take part
 * in a cache key.
 */
public final class PurchasedIssueOrder {

    private final String _column;
    private final boolean _ascending;

    /**
     * @param column    the issue field to sort on, e.g. "publicationDate"
     * @param ascending true for the ascending order
     */
    public PurchasedIssueOrder(String column, boolean ascending) {
        _column = column;
        _ascending = ascending;
    }

    /**
     * @return the issue field (database column) to sort on
     */
    public String getColumnString() {
        return _column;
    }

    public boolean getOrderAscBoolean() {
        return _ascending;
    }

    /**
     * @return the order as sent to the server: {"field": column, "order": "asc"|"desc"}
     */
    public HashMap<String, Object> getOrderMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("field", _column);
        map.put("order", _ascending ? "asc" : "desc");
        return map;
    }


    @Override
    public int hashCode() {
        return getOrderMap().hashCode();
    }

    @Override
    public String toString() {
        return "PurchasedIssueOrder" + getOrderMap();
    }
}
