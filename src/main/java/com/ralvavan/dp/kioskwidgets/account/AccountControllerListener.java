package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * The account screen: sends its actions to the given {@link AccountActionListener} and shows the
 * results of linking and unlinking.
 */
public interface AccountControllerListener {

    /**
     * @param listener where to send the account actions, null to stop sending them
     */
    void addAccountActionListener(AccountActionListener listener);

    /**
     * @param email the linked account, null on error
     * @param error the result
     */
    void onAccountLinked(String email, ConnectionError error);

    void onAccountUnlinked(ConnectionError error);
}
