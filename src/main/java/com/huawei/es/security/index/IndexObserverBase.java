package com.huawei.es.security.index;

import com.huawei.es.security.author.cache.BasicOwnerCache;

/**
 * Base of the caches that SecurityIndexManager notifies when the security index becomes
 * available. Observers register before init() sets the owner cache, so the cache may still be
 * null when the first notification arrives.
 */
public class IndexObserverBase {

    private volatile BasicOwnerCache subOwnerCache;

    private volatile String type;

    public void setSubOwnerCache(BasicOwnerCache subOwnerCache) {
        this.subOwnerCache = subOwnerCache;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Reloads the owner cache from the security index when that cache reads from it.
     */
    public void securityIndexAvailableNotify() {
        BasicOwnerCache cache = subOwnerCache;
        if (cache != null && cache.isUseSecurityIndex()) {
            cache.updateOwnerCacheFromIndex(type);
        }
    }
}
