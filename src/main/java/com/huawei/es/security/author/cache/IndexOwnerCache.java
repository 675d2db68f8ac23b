package com.huawei.es.security.author.cache;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.index.IndexObserverBase;
import com.huawei.es.security.index.SecurityIndexManager;

import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.common.settings.Settings;

/**
 * Cache owner index
 */
public class IndexOwnerCache extends IndexObserverBase {
    private static final Logger LOGGER = LogManager.getLogger(IndexOwnerCache.class);
    /**
     * Static and shared by all instances. Each constructor call replaces what getOwner and
     * getOwnerMap read. Before any construction (always in plain mode) getOwner throws
     * NullPointerException and getOwnerMap gives an empty map.
     */
    private static BasicOwnerCache subOwnerCache = null;

    public IndexOwnerCache(SolrZkClient solrZkClient, Settings settings,
        SecurityIndexManager securityIndexManager) {
        subOwnerCache = new BasicOwnerCache(solrZkClient, getZkPath(settings), settings, securityIndexManager, "index");
        // Registers with the security index manager so that it receives index observer callbacks.
        securityIndexManager.registerIndexObserver(this);
    }

    /**
     * Get zk path according to the input {@code Settings}
     *
     * @param settings This object stores information about the ES system
     * @return The path of index owner
     */
    private static String getZkPath(Settings settings) {
        // Falls back to the default index-owner path when "author.collectionowner.zkpath" is
        // unset.
        return settings.get("author.collectionowner.zkpath", AuthorityConstants.ES_AUTHOR_INDEXOWNER_ZKPATH_DEFAULT);
    }

    /**
     * Prepare this cache.
     * <p>
     * After the preparation is complete, other methods in this class can be called.
     *
     * @throws InterruptedException This exception is thrown if a thread is interrupted
     * @throws KeeperException      This exception is thrown if a ZooKeeper operation fails
     */
    public void init() throws InterruptedException, KeeperException {
        // Hands the shared cache and the type "index" to the base class before loading, so
        // observer callbacks reach this cache.
        setSubOwnerCache(subOwnerCache);
        setType("index");
        subOwnerCache.init();
        LOGGER.debug("Finished init owner cache: {} .", subOwnerCache.getOwnerMap().keySet());
    }

    /**
     * Get owner of an index contained in a cluster.
     *
     * @param index Indeed the index name
     * @return The owner of {@code index}
     */
    public static IndexOwner getOwner(String index) {
        // Returns null for an index that has no cached owner.
        return subOwnerCache.getOwnerMap().get(index);
    }


    /**
     * Get the mapping between indexes and owners contained in a cluster
     *
     * @return The returned {@code Map} contains current indexes and their owners
     */
    public static Map<String, IndexOwner> getOwnerMap() {
        return subOwnerCache == null ? Collections.emptyMap() : subOwnerCache.getOwnerMap();
    }


    /**
     * Update the cached information
     */
    public void updateOwnerCache() {
        subOwnerCache.updateOwnerCache();
        LOGGER.debug("Finished update owner cache:{}.", subOwnerCache.getOwnerMap().keySet());
    }

    /**
     * Clear the cached information
     */
    public void clear() {
        subOwnerCache.clear();
        LOGGER.info("Finished clear owner cache:{}.", subOwnerCache.getOwnerMap().keySet());
    }
}
