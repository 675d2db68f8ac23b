/*
 * Template counterpart of the owner caches: a static BasicOwnerCache with type "template", bound
 * to a ZooKeeper path from settings, holds the owner map. Construction creates it and registers
 * with the security index manager. init gives it to the base class and loads it, and lookups,
 * refreshes and clears all go to it. The static field lets the static getOwner work without an
 * instance, but a newer instance swaps the sub-cache out for everyone.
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

public class TemplateOwnerCache extends IndexObserverBase
{

    private static final Logger LOGGER = LogManager.getLogger(TemplateOwnerCache.class);

    /**
     * Until a TemplateOwnerCache is constructed this is null, and getOwner would throw
     * NullPointerException.
     */
    private static BasicOwnerCache subOwnerCache = null;

    public TemplateOwnerCache(SolrZkClient solrZkClient, Settings settings,
            SecurityIndexManager securityIndexManager)
    {
        // Replaces any sub-cache that an earlier instance created.
        subOwnerCache = new BasicOwnerCache(solrZkClient,
                getZkPath(settings), settings, securityIndexManager,
                "template");
        securityIndexManager.registerIndexObserver(this);

    }

    /**
     * 初始化TemplateOwnerCache
     * 
     * @throws KeeperException the keeper exception
     * @throws InterruptedException the interrupted exception
     */
    public void init() throws InterruptedException, KeeperException
    {
        // The base class receives the sub-cache before it is loaded.
        this.setSubOwnerCache(subOwnerCache);
        this.setType("template");
        subOwnerCache.init();

        LOGGER.debug("finished init owner cache : {}", subOwnerCache.getOwnerMap().keySet());
    }

    public static String getZkPath(Settings settings)
    {
        // Returns the configured path or, when unset, the template default constant.
        return settings.get("author.templateowner.zkpath",
                AuthorityConstants.ES_AUTHOR_TEMPLATE_OWNER_ZKPATH_DEFAULT);
    }

    /**
     * 获取某个Template的Owner
     * 
     * @param index template的名称
     * @return template的Owner
     */
    public static IndexOwner getOwner(String index)
    {
        // Returns null for a template without a cached owner.
        return subOwnerCache.getOwnerMap().get(index);
    }

    /**
     * 更新“TEMPLATE”目录所对应的owner映射。
     */
    public synchronized void updateOwnerCache()
    {
        // The instance monitor serializes refreshes that go through the same instance.
        subOwnerCache.updateOwnerCache();
        LOGGER.debug("finished update owner cache : {}", subOwnerCache.getOwnerMap().keySet());
    }

    public void clear()
    {
        // Affects only the template owner sub-cache.
        subOwnerCache.clear();
        LOGGER.info("Finished clear owner cache:{}.", subOwnerCache.getOwnerMap().keySet());
    }
}
