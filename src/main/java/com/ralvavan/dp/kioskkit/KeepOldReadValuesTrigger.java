package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * When a stored issue is replaced, keeps its stored read flag, and its stored read date unless
 * that is empty.
 */
class KeepOldReadValuesTrigger implements Trigger {

    private static final String TRIGGER_NAME = "KeepOldReadValues";

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS `" + TRIGGER_NAME + "`";
    }

    @Override
    public String getTriggerCreate() {
        String table = "`" + Issue.DB_TABLE_NAME + "`";
        String read = "`" + Issue.READ_FIELD_NAME + "`";
        String readDate = "`" + Issue.READDATE_FIELD_NAME + "`";
        String id = "`" + Issue.ID_FIELD_NAME + "`";
        return "CREATE TRIGGER IF NOT EXISTS `" + TRIGGER_NAME + "` AFTER UPDATE ON " + table
                + " FOR EACH ROW BEGIN UPDATE " + table
                + " SET " + read + " = OLD." + read + ","
                + " " + readDate + " = COALESCE(OLD." + readDate + ", NEW." + readDate + ")"
                + " WHERE " + id + " = NEW." + id + "; END";
    }
}
