/*
 * Builds the SQL for a product-table trigger that puts back the old subscribed flag whenever an
 * update clears it; SuperDao drops it, creates it, saves a batch, then drops it again.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Product;

/**
 * When a stored product is replaced by one that is not subscribed, keeps the subscribed flag
 * stored before.
 */
class KeepProductSubscribedValueTrigger implements Trigger {

    private static final String TRIGGER_NAME = "KeepProductSubscribedValue";

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS `" + TRIGGER_NAME + "`";
    }

    @Override
    public String getTriggerCreate() {
        String table = "`" + Product.DB_TABLE_NAME + "`";
        String subscribed = "`" + Product.IS_SUBSCRIBED_FIELD_NAME + "`";
        String id = "`" + Product.ID_FIELD_NAME + "`";
        // Fires only on a change from subscribed to not subscribed, e.g. OLD 1 and NEW 0; any
        // other update keeps its new value.
        return "CREATE TRIGGER IF NOT EXISTS `" + TRIGGER_NAME + "` AFTER UPDATE ON " + table
                + " FOR EACH ROW WHEN NOT NEW." + subscribed + " AND OLD." + subscribed
                + " BEGIN UPDATE " + table
                + " SET " + subscribed + " = OLD." + subscribed
                + " WHERE " + id + " = NEW." + id + "; END";
    }
}
