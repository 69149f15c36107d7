package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Source;

/**
 * When a stored source is replaced by one that has no url or no DRM (as sources coming with an
 * issue list have), keeps the url and DRM that were received for it before.
 */
class KeepSourceOldValuesTrigger implements Trigger {

    private static final String TRIGGER_NAME = "KeepSourceOldValues";

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS `" + TRIGGER_NAME + "`";
    }

    @Override
    public String getTriggerCreate() {
        String table = "`" + Source.DB_TABLE_NAME + "`";
        String url = "`" + Source.URL_FIELD_NAME + "`";
        String drm = "`" + Source.DRM_FIELD_NAME + "`";
        String id = "`" + Source.ID_FIELD_NAME + "`";
        return "CREATE TRIGGER IF NOT EXISTS `" + TRIGGER_NAME + "` AFTER UPDATE ON " + table
                + " FOR EACH ROW WHEN (NEW." + url + " IS NULL AND OLD." + url + " IS NOT NULL)"
                + " OR (NEW." + drm + " IS NULL AND OLD." + drm + " IS NOT NULL)"
                + " BEGIN UPDATE " + table
                + " SET " + url + " = COALESCE(NEW." + url + ", OLD." + url + "),"
                + " " + drm + " = COALESCE(NEW." + drm + ", OLD." + drm + ")"
                + " WHERE " + id + " = NEW." + id + "; END";
    }
}
