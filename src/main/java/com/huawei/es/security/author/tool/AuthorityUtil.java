/*
 * Reports whether external authorization is enabled by a node setting, treating a missing key as
 * true.
 */
package com.huawei.es.security.author.tool;

import org.elasticsearch.common.settings.Settings;

public class AuthorityUtil {
    public static boolean isRangerAuthzEnable(Settings settings){
        return settings.getAsBoolean("elasticsearch.ranger.authorization.enable", true);
    }
}
