package com.huawei.es.security.auth.server.transport.common;

import java.util.Arrays;
import java.util.List;

import org.elasticsearch.common.regex.Regex;

/**
 * Matches action names against patterns in which '*' stands for any run of characters.
 */
public final class WildcardHelper {

    private WildcardHelper() {
    }

    /**
     * True when any of the patterns matches the value; false for no patterns.
     */
    public static boolean matchAnyone(String[] patterns, String value) {
        return patterns != null && matchAnyone(Arrays.asList(patterns), value);
    }

    /**
     * True when any of the patterns matches the value; false for no patterns.
     */
    public static boolean matchAnyone(List<String> patterns, String value) {
        if (patterns == null || value == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (Regex.simpleMatch(pattern, value)) {
                return true;
            }
        }
        return false;
    }
}
