/*
 * Holds the group mapping cache timeout in milliseconds. The value comes from a dynamic node
 * setting bounded between 60 and 315360000 seconds, with a 180-second default. init must run
 * before getCacheTimeout returns a real value, because until then it returns 0. init reads the
 * starting value and registers setCacheTimeout so that cluster setting updates replace it.
 */
package com.huawei.es.security.author.tool;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;

public class GroupCacheTimeSetting {
    private static long cacheTimeout;

    public static final Setting<TimeValue> GROUP_MAPPING_CACHE_TIMEOUT = Setting.timeSetting(AuthorityConstants.GROUP_MAPPING_CACHE_TIMEOUT_KEY,
            TimeValue.timeValueSeconds(180),
            TimeValue.timeValueSeconds(60),
            TimeValue.timeValueSeconds(315360000),
            Setting.Property.Dynamic, Setting.Property.NodeScope);

    public static void init(Settings settings, ClusterSettings clusterSettings) {
        cacheTimeout = GROUP_MAPPING_CACHE_TIMEOUT.get(settings).getSeconds() * 1000;
        clusterSettings.addSettingsUpdateConsumer(GROUP_MAPPING_CACHE_TIMEOUT, GroupCacheTimeSetting::setCacheTimeout);
    }

    public static long getCacheTimeout() {
        return cacheTimeout;
    }

    /**
     * Only whole seconds are kept, because getSeconds drops the sub-second part: 90.5 seconds is
     * stored as 90000 ms.
     */
    public static void setCacheTimeout(TimeValue cacheTimeout) {
        GroupCacheTimeSetting.cacheTimeout = cacheTimeout.getSeconds() * 1000;
    }
}
