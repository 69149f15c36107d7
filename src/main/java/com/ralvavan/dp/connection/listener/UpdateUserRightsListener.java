package com.ralvavan.dp.connection.listener;

/**
 * Listener told when the rights of the user have been refreshed.
 */
public interface UpdateUserRightsListener {

    /**
     * Called when the rights update request is over.
     * @param success true when the server answered without error
     */
    void onUserRightsUpdated(boolean success);
}
