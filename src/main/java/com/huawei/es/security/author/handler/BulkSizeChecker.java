/*
 * Enforces an upper bound, in bytes, on a bulk request body size, taken from a megabyte setting
 * that can change at runtime. The constructor reads the first value and registers a
 * cluster-settings callback that rewrites the same byte field. checkBulkSize compares a given size
 * against whichever value was stored last.
 */
package com.huawei.es.security.author.handler;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.breaker.CircuitBreaker;
import org.elasticsearch.common.breaker.CircuitBreakingException;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;

/**
 * check the size of bulk
 */
public class BulkSizeChecker {
    private static final Logger LOG = LogManager.getLogger(BulkSizeChecker.class);
    private long bulkLimitBytes;

    /**
     * Limit in megabytes: default 15, accepted range 1 to 1000, dynamic and node-scoped.
     */
    public static final Setting<Integer> BULK_SIZE_LIMIT =
        Setting.intSetting("bulk.size.limit", 15, 1, 1000,
            Setting.Property.Dynamic, Setting.Property.NodeScope);

    public BulkSizeChecker(Settings settings, ClusterSettings clusterSettings) {
        // Example: 15 * 1024 is 15360 in int arithmetic, and times 1024L gives 15,728,640 bytes;
        // the int step stays in range since 1000 * 1024 is about one million.
        bulkLimitBytes = BULK_SIZE_LIMIT.get(settings) * 1024 * 1024L;
        clusterSettings.addSettingsUpdateConsumer(BULK_SIZE_LIMIT, this::setBulkLimitBytes);
    }

    private void setBulkLimitBytes(int bulkLimitMb) {
        // Update callback for the dynamic setting. The argument is in megabytes.
        // The long factor makes the product long arithmetic.
        this.bulkLimitBytes = 1024 * 1024L * bulkLimitMb;
    }

    /**
     * check the size of bulk
     *
     * @param bulkSize the bulk size
     */
    public void checkBulkSize(long bulkSize) {
        // The field is read once, so the comparison, the message and the exception all use one
        // limit even if the setting changes meanwhile.
        long limitBytes = bulkLimitBytes;
        // A size equal to the limit passes; only strictly larger sizes are rejected.
        if (bulkSize > limitBytes) {
            String errorMsg = String.format(Locale.ENGLISH,
                " Data too large, data for [bulk] would be [ %s / %s ] , which is larger than the limit of [  %s /%s ], the best size of single bulk submission is 5-15M.", bulkSize,
                new ByteSizeValue(bulkSize), limitBytes, new ByteSizeValue(limitBytes));
            throw new CircuitBreakingException(errorMsg, bulkSize, limitBytes, CircuitBreaker.Durability.PERMANENT);
        }
        LOG.trace("Bulk request body's size is {} / {}. ", bulkSize, new ByteSizeValue(bulkSize));
    }
}
