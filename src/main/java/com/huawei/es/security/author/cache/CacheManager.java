/*
 * Builds and holds a group mapping cache, a permission mapping cache and five owner caches (index,
 * template, script, pipeline, rollup), all sharing one ZooKeeper client, the settings and the
 * security index manager. init constructs and initializes them in order and then makes sure the
 * authorization index znode exists. updateCache refreshes every cache except the group cache, stop
 * empties each cache that was created, and close stops the group cache's scheduled reclaim task.
 */
package com.huawei.es.security.author.cache;

import com.huawei.es.security.author.bean.ManagerSpi;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.solr.security.author.bean.ManagerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.common.settings.Settings;

/**
 * ES manager cache class
 */
public class CacheManager implements ManagerSpi {
    private static final Logger LOGGER = LogManager.getLogger(CacheManager.class);
    private GroupMappingCache groupMappingCache;
    private PermissionMappingCache permissionMappingCache;
    private IndexOwnerCache indexOwnerCache;
    private TemplateOwnerCache templateOwnerCache;
    private ScriptOwnerCache scriptOwnerCache;
    private PipelineOwnerCache pipelineOwnerCache;
    private RollupOwnerCache rollupOwnerCache;

    /**
     * If one cache's init throws a ZooKeeper error, the caches after it stay null and a
     * ManagerException is thrown; the group cache is set up first, outside the try block.
     */
    @Override
    public void init(SolrZkClient solrZkClient, Settings settings, SecurityIndexManager securityIndexManager)
        throws ManagerException {
        groupMappingCache = new GroupMappingCache();
        groupMappingCache.init();
        try {
            // IndexOwnerCache keeps its inner cache in a static field, so constructing it here
            // replaces what its static getOwner and getOwnerMap read.
            indexOwnerCache = new IndexOwnerCache(solrZkClient, settings, securityIndexManager);
            indexOwnerCache.init();

            permissionMappingCache = new PermissionMappingCache(solrZkClient, settings, securityIndexManager);
            permissionMappingCache.init();

            templateOwnerCache = new TemplateOwnerCache(solrZkClient, settings, securityIndexManager);
            templateOwnerCache.init();
            scriptOwnerCache = new ScriptOwnerCache(solrZkClient, settings, securityIndexManager);
            scriptOwnerCache.init();
            pipelineOwnerCache = new PipelineOwnerCache(solrZkClient, settings, securityIndexManager);
            pipelineOwnerCache.init();
            rollupOwnerCache = new RollupOwnerCache(solrZkClient, settings, securityIndexManager);
            rollupOwnerCache.init();
        } catch (KeeperException | InterruptedException e) {
            LOGGER.error("Zk operation failed.");
            throw new ManagerException(e);
        }

        // This znode is created only after all caches are initialized; NodeExistsException from a
        // concurrent creation is just logged, while any other ZooKeeper failure aborts init.
        String zkPath = AuthorityConstants.ES_AUTHORIZATION_ZK_INDEX_PATH_DEFAULT;
        try {
            if (!solrZkClient.exists(zkPath, true)) {
                LOGGER.info("Create index zkpath:{}.", zkPath);
                solrZkClient.makePath(zkPath, true);
            }
        } catch (KeeperException.NodeExistsException e) {
            LOGGER.warn("The path {} already exists in ZK.", zkPath);
        } catch (KeeperException | InterruptedException e) {
            LOGGER.error("Create index zkpath :{}. failed.", zkPath);
            throw new ManagerException(e);
        }

        LOGGER.info("Finished init cache manager.");
    }

    /**
     * Update caches
     */
    public synchronized void updateCache() {
        // Synchronized so two full refreshes cannot interleave; the group cache is not listed
        // because it loads entries on demand and expires them itself.
        indexOwnerCache.updateOwnerCache();
        permissionMappingCache.updatePermissionCache();
        templateOwnerCache.updateOwnerCache();
        scriptOwnerCache.updateOwnerCache();
        pipelineOwnerCache.updateOwnerCache();
        rollupOwnerCache.updateOwnerCache();
    }

    /**
     * The null checks let stop run after a partial or failed init; caches are only emptied, so the
     * group cache's scheduled task keeps running until close.
     */
    @Override
    public void stop() {
        LOGGER.info("Start to clear cache map.");
        if (groupMappingCache != null) {
            groupMappingCache.clear();
        }
        if (permissionMappingCache != null) {
            permissionMappingCache.clear();
        }
        if (indexOwnerCache != null) {
            indexOwnerCache.clear();
        }
        if (templateOwnerCache != null) {
            templateOwnerCache.clear();
        }
        if (scriptOwnerCache != null) {
            scriptOwnerCache.clear();
        }
        if (pipelineOwnerCache != null) {
            pipelineOwnerCache.clear();
        }
        if (rollupOwnerCache != null) {
            rollupOwnerCache.clear();
        }

        LOGGER.info("Clear cache map completed.");
    }

    /**
     * Close the group mapping cache
     */
    public void close() {
        // Only the group cache is closed here, which stops its reclaim executor.
        if (null != groupMappingCache) {
            groupMappingCache.close();
        }
    }
}
