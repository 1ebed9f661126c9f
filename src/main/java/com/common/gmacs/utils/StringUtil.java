package com.common.gmacs.utils;

public class StringUtil {

    /**
     * Null becomes ""; any other string is returned as given.
     */
    public static String replaceNull(String str) {
        // Lets callers concatenate or compare without a null check.
        return str == null ? "" : str;
    }
}
