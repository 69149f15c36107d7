package com.ralvavan.dp.kioskwidgets.account;

/**
 * Actions of the account screen, handled by the {@link AccountController}.
 */
public interface AccountActionListener {

    /**
     * The user asks to link the device with an account.
     */
    void onLinkAccount(String password, String login, boolean checkMailFormat);

    /**
     * The user asks to unlink the device from its account.
     */
    void onUnlinkAccount();
}
