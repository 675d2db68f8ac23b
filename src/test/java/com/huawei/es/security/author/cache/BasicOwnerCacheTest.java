package com.huawei.es.security.author.cache;

import static org.junit.Assert.assertEquals;

import com.huawei.es.security.index.SecurityIndexManager;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

/**
 * The owner cache behind IndexOwnerCache and the other owner caches (S7, S8): owners come from the
 * znodes under its path, or with auth.with.security.info.index from .security_info.
 */
public class BasicOwnerCacheTest {

    @Test
    public void securityIndexModeLoadsWithoutZooKeeper() throws Exception {
        SecurityIndexManager securityIndex = new SecurityIndexManager(null, null) {
            @Override
            public List<String> getNamesByType(String type) {
                return Collections.singletonList("logs");
            }

            @Override
            public String getUser(String index, String type) {
                return "esuser1";
            }
        };
        BasicOwnerCache cache = new BasicOwnerCache(null, null,
            Settings.builder().put("auth.with.security.info.index", true).build(), securityIndex, "index");
        cache.init();
        assertEquals("esuser1", cache.getOwnerMap().get("logs").getUser());
    }
}
