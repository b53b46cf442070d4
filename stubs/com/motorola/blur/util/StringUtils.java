/*
 * Stand-in for the account service library's string helper: masks an email or token for the log.
 */
package com.motorola.blur.util;

public class StringUtils {

    /**
     * Keeps the first character and an email's domain, and masks the rest with '*', so the
     * result has the input's length.
     */
    public static String obfuscate(String input) {
        if (input == null || input.length() < 2) {
            return input;
        }
        int at = input.indexOf('@');
        int end = at > 0 ? at : input.length();
        StringBuilder sb = new StringBuilder(input);
        for (int i = 1; i < end; i++) {
            sb.setCharAt(i, '*');
        }
        return sb.toString();
    }
}
