package com.ai.ipu.basic.string;

/**
 * String helpers shared by the database classes.
 */
public class StringUtil {

    /**
     * Only null and "" count as empty; a whitespace-only string does not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

}
