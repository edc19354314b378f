package com.dalvetix.client.b;

public abstract class StringUtils {
    /**
     * Checks string for blank value
     * @param value String to check
     * @return True when blank
     */
    public static final boolean isBlank(String value) {
        return value == null || value.trim().equals("");
    }

    /**
     * Checks string for not blank value
     * @param value String to check
     * @return True when not blank
     */
    public static final boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
