package com.ralvavan.utils;

import java.util.regex.Pattern;

/**
 * Web related helpers.
 */
public class WebUtils {

    private static final Pattern sEmailPattern = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    /**
     * Checks that the given text is a well formed e-mail address (local part, "@", domain with a
     * top level domain of at least two letters).
     *
     * @param email the address to check
     * @return true if the address is well formed
     */
    public static boolean validateEmail(String email) {
        return email != null && sEmailPattern.matcher(email.trim()).matches();
    }
}
