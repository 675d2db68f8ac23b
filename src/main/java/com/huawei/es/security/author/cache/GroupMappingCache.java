/*
 * Caches each user's group list from a shell-based group lookup, stamped with a monotonic
 * millisecond clock. getGroups serves an entry younger than one cache timeout without locking.
 * Otherwise it takes updateLock, checks again and runs the lookup, so lookups run one at a time.
 * After a failed lookup an older entry is still served for two timeouts, or four after an unknown
 * error, and a missing user is dropped. A task started by init removes entries older than one
 * timeout each minute, and close stops it.
 */
package com.huawei.es.security.author.cache;

import com.huawei.es.security.auth.signer.DefaultThreadFactory;
import com.huawei.es.security.author.tool.GroupCacheTimeSetting;
import com.huawei.es.security.author.tool.GroupExecutionResult;
import com.huawei.es.security.author.tool.ShellBasedHWUnixGroupsMapping;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache group mapping
 */
public class GroupMappingCache {
    private static final Logger LOGGER = LogManager.getLogger(GroupMappingCache.class);

    /**
     * Converts System.nanoTime to milliseconds; these values measure elapsed time only and cannot
     * be compared with wall-clock time.
     */
    private static final long NANOSECONDS_PER_MILLISECOND = 1_000_000L;

    /**
     * Delay before the first reclaim pass and between the end of one pass and the start of the
     * next, because scheduleWithFixedDelay is used.
     */
    private static final long RECLAIM_INTERVAL_MS = 60000L;

    /**
     * Number of cache timeouts a cached entry stays valid
     */
    private static final int DEFAULT_CACHE_PERIOD = 1;

    /**
     * Number of cache timeouts a stale entry is still served after a query error
     */
    private static final int GROUP_MAX_CACHE_PERIOD = 2;

    /**
     * Number of cache timeouts a stale entry is still served after an unknown query error
     */
    private static final int GROUP_MAX_CACHE_PERIOD_WHEN_UNKNOWN_ERROR = 4;

    /**
     * Lock for group update
     */
    private final Object updateLock = new Object();

    /**
     * Group mapping service provider
     */
    private final ShellBasedHWUnixGroupsMapping groupMappingServiceProvider = new ShellBasedHWUnixGroupsMapping();

    /**
     * User to group mapping
     */
    private final Map<String, CachedGroups> userToGroupsMap = new ConcurrentHashMap<>();

    /**
     * Executor of handlers
     */
    private ScheduledExecutorService cacheCollector;

    /**
     * Init group mapping
     */
    public void init() {
        // A single thread runs the reclaim task, so passes never overlap.
        cacheCollector =
            new ScheduledThreadPoolExecutor(1, new DefaultThreadFactory("GroupMappingCache-Handler-Executor"));
        cacheCollector.scheduleWithFixedDelay(this::reclaimGroupCache, RECLAIM_INTERVAL_MS, RECLAIM_INTERVAL_MS,
            TimeUnit.MILLISECONDS);
    }

    /**
     * Time is read once before locking, so every entry in a pass is judged against the same
     * moment. The one-timeout period means a pass also removes stale entries that getGroups could
     * otherwise still serve after a failed lookup.
     */
    private void reclaimGroupCache() {
        final long startMs = now();
        synchronized (updateLock) {
            // Removing through the entry-set iterator of the ConcurrentHashMap removes the entry
            // from the map itself.
            Iterator<Map.Entry<String, CachedGroups>> iterator = userToGroupsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CachedGroups> entry = iterator.next();
                CachedGroups groups = entry.getValue();

                if (hasExpired(groups, startMs, DEFAULT_CACHE_PERIOD)) {
                    iterator.remove();
                }
            }
        }
    }

    // Return cached groups
    public List<String> getGroups(String user) {
        // A null or empty user returns an empty list without running a lookup or caching anything.
        if ((null == user) || user.isEmpty()) {
            return Collections.emptyList();
        }
        CachedGroups groups = userToGroupsMap.get(user);
        final long startMs = now();
        // hasExpired counts a missing entry as expired, so groups is non-null whenever this branch
        // returns it.
        if (!hasExpired(groups, startMs, DEFAULT_CACHE_PERIOD)) {
            return groups.getGroups();
        }
        // when user alias was null or empty string, this code block will not be running.
        synchronized (updateLock) {
            // Another thread may have refreshed this user while this one waited for the lock;
            // startMs from before the wait is reused.
            groups = userToGroupsMap.get(user);
            if (!hasExpired(groups, startMs, DEFAULT_CACHE_PERIOD)) {
                return groups.getGroups();
            }
            GroupExecutionResult result = null;
            try {
                // The lookup runs while updateLock is held, so it also blocks reclaim, clear and
                // lookups for other users until it returns.
                result = groupMappingServiceProvider.getGroups(user);
            } catch (IOException e) {
                LOGGER.error("Failed to obtain {} group info.", user, e);
            }
            // An IOException leaves result null. Example with a timeout of 300000 ms: an entry
            // stamped at 1000 is served until startMs reaches 601000.
            if (result == null) {
                LOGGER.warn("Failed to obtain {} group, because of result code is null.", user);
                return getGroupList(groups, startMs, GROUP_MAX_CACHE_PERIOD);
            }
            switch (result.getExecutionResult()) {
                case SUCCESS:
                    long endMs = now();
                    // The stamp is taken after the lookup returns, so the validity period starts
                    // when the data arrived.
                    groups = new CachedGroups(result.getGroupList(), endMs);
                    userToGroupsMap.put(user, groups);
                    return groups.getGroups();
                case ERROR:
                    LOGGER.warn("Failed to obtain {} group, because of result code is ERROR.", user);
                    return getGroupList(groups, startMs, GROUP_MAX_CACHE_PERIOD);
                case NO_SUCH_USER:
                    LOGGER.warn("{} no such user.", user);
                    // An unknown user keeps no entry, so the next call runs the lookup again.
                    userToGroupsMap.remove(user);
                    return Collections.emptyList();
                case UNKNOWN_ERROR:
                    LOGGER.warn("Failed to obtain {} group, because of result code is UNKNOWN.", user);
                    // Unknown errors keep the old entry usable for four timeouts instead of two.
                    return getGroupList(groups, startMs, GROUP_MAX_CACHE_PERIOD_WHEN_UNKNOWN_ERROR);
                // Any other result code returns an empty list and leaves the cache unchanged.
                default:
                    break;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Fallback for failed lookups: returns the stale list only while its age, measured up to
     * startMs, is under maxCachePeriod timeouts.
     */
    private List<String> getGroupList(CachedGroups group, long startMs, int maxCachePeriod) {
        if (group == null) {
            return Collections.emptyList();
        }
        if (!hasExpired(group, startMs, maxCachePeriod)) {
            return group.getGroups();
        }
        return Collections.emptyList();
    }

    /**
     * Clear group info
     */
    public void clear() {
        if (userToGroupsMap != null) {
            // The lock keeps a clear from running in the middle of a lookup that is about to store
            // its result.
            synchronized (updateLock) {
                LOGGER.warn("Start to clear user group map {}.", userToGroupsMap);
                userToGroupsMap.clear();
            }
        }
    }

    /**
     * Close group cacher
     */
    public void close() {
        if (cacheCollector != null) {
            // shutdownNow cancels the scheduled reclaim and interrupts a pass in progress; cached
            // entries remain until clear.
            cacheCollector.shutdownNow();
        }
    }

    private boolean hasExpired(CachedGroups groups, long startMs, int period) {
        if (groups == null) {
            return true;
        }
        // Example: timeout 1000 ms, period 2, stamp 5000: the entry is still valid at 6999 and
        // expired at 7000.
        return groups.getTimestamp() + (GroupCacheTimeSetting.getCacheTimeout() * period) <= startMs;
    }

    private static long now() {
        return System.nanoTime() / NANOSECONDS_PER_MILLISECOND;
    }

    /**
     * Store a group list and timestamp
     */
    private static class CachedGroups {
        /**
         * Milliseconds from now(), taken when the lookup returned.
         */
        final long timestamp;
        final List<String> groups;

        CachedGroups(List<String> groups, long timestamp) {
            // The lookup's list is stored as given and handed out unchanged by getGroups.
            this.groups = groups;
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<String> getGroups() {
            return groups;
        }
    }
}
