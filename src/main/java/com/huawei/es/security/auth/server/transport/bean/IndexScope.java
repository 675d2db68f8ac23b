/*
 * Maps the lower-case strings all, one and none to scope constants; toInstance lower-cases its
 * input with the default locale, so ALL or One match, while null, empty or unknown text returns
 * null.
 */
package com.huawei.es.security.auth.server.transport.bean;

import java.util.Locale;

public enum IndexScope {
    ALL("all"),
    ONE("one"),
    NONE("none");

    private String name;

    IndexScope(String name) {
        this.name = name;
    }

    public static IndexScope toInstance(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (IndexScope scope : IndexScope.values()) {
            if (scope.name.equals(name.toLowerCase(Locale.getDefault()))) {
                return scope;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
