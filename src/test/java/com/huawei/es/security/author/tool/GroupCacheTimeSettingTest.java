package com.huawei.es.security.author.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.es.security.plugin.KerberosPlugin;

import java.util.HashSet;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

public class GroupCacheTimeSettingTest {

    /**
     * The node's cluster settings hold the plug-in's settings; a cluster settings update reaches
     * the group cache, and one under the minimum is refused before it is applied.
     */
    @Test
    public void timeoutIsDynamicWithAMinimumOfAMinute() {
        Settings node = Settings.builder().put("group.mapping.cache.timeout", "90s").build();
        ClusterSettings clusterSettings = new ClusterSettings(node,
            new HashSet<>(new KerberosPlugin(node, null).getSettings()));
        GroupCacheTimeSetting.init(node, clusterSettings);
        assertEquals(90000L, GroupCacheTimeSetting.getCacheTimeout());

        clusterSettings.applySettings(Settings.builder().put("group.mapping.cache.timeout", "120s").build());
        assertEquals(120000L, GroupCacheTimeSetting.getCacheTimeout());

        assertThrows(IllegalArgumentException.class, () -> clusterSettings.applySettings(
            Settings.builder().put("group.mapping.cache.timeout", "30s").build()));
        assertEquals(120000L, GroupCacheTimeSetting.getCacheTimeout());
    }
}
