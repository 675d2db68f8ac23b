/*
 * Answers pipeline-owner lookups by delegating to a static BasicOwnerCache that is bound to a
 * ZooKeeper path from settings and has type "pipeline". The constructor creates that shared
 * sub-cache and registers itself with the security index manager. init gives the sub-cache to the
 * base class and loads it, and the static getOwner reads its owner map. Because the field is
 * static, each construction replaces the sub-cache for all lookups.
 */
package com.huawei.es.security.author.cache;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.index.IndexObserverBase;
import com.huawei.es.security.index.SecurityIndexManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.common.settings.Settings;

public class PipelineOwnerCache extends IndexObserverBase
{

    private static final Logger LOGGER = LogManager.getLogger(PipelineOwnerCache.class);

    /**
     * Shared by every instance and the static getOwner; it stays null until the first
     * construction, so getOwner before then throws NullPointerException.
     */
    private static BasicOwnerCache subOwnerCache = null;

    public PipelineOwnerCache(SolrZkClient solrZkClient, Settings settings,
            SecurityIndexManager securityIndexManager)
    {
        subOwnerCache = new BasicOwnerCache(solrZkClient,
                getZkPath(settings), settings, securityIndexManager,
                "pipeline");
        securityIndexManager.registerIndexObserver(this);
    }

    /**
     * Uses the configured path or the pipeline default constant.
     */
    public static String getZkPath(Settings settings)
    {
        return settings.get("author.pipelineowner.zkpath",
                AuthorityConstants.ES_AUTHOR_PIPELINE_OWNER_ZKPATH_DEFAULT);
    }

    /**
     * 初始化PipelineOwnerCache
     *
     * @throws KeeperException        the keeper exception
     * @throws InterruptedException the interrupted exception
     */
    public void init() throws InterruptedException, KeeperException
    {
        // Gives the sub-cache to the base class before loading it, with the same type string the
        // sub-cache was built with.
        this.setSubOwnerCache(subOwnerCache);
        this.setType("pipeline");
        subOwnerCache.init();

        LOGGER.debug("finished init owner cache : {}", subOwnerCache.getOwnerMap().keySet());
    }

    /**
     * 获取某个Pipeline的Owner
     *
     * @param index pipeline的名称
     * @return pipeline的Owner
     */
    public static IndexOwner getOwner(String index)
    {
        // Returns null for a pipeline without a cached owner.
        return subOwnerCache.getOwnerMap().get(index);
    }

    /**
     * 更新PIPELINE目录所对应的owner映射。
     */
    public void updateOwnerCache()
    {
        // The sub-cache does the refresh itself; this call only logs the key set afterwards.
        subOwnerCache.updateOwnerCache();
        LOGGER.debug("finished update owner cache : {}", subOwnerCache.getOwnerMap().keySet());
    }

    public void clear()
    {
        // Clears only this pipeline sub-cache, not the role permission map.
        subOwnerCache.clear();
        LOGGER.info("Finished clear owner cache:{}.", subOwnerCache.getOwnerMap().keySet());
    }

}
