package com.ralvavan.dp.kioskkit;

/**
 * An SQL trigger that can be installed on a table of the kiosk database.
 */
public interface Trigger {

    /**
     * The statement that removes the trigger; it does nothing when the trigger is absent.
     */
    String getTriggerDrop();

    /**
     * The statement that installs the trigger.
     */
    String getTriggerCreate();
}
