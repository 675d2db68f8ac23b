/*
 * Resolves script owners through a static BasicOwnerCache with type "SCRIPTS", whose ZooKeeper
 * path comes from settings. The constructor builds the sub-cache and registers as an observer of
 * the security index. init passes it to the base class and loads it, and the static getOwner and
 * the update and clear methods act on it. Since the field is static, the last constructed instance
 * decides which sub-cache answers lookups.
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

public class ScriptOwnerCache extends IndexObserverBase
{

    private static final Logger LOGGER = LogManager.getLogger(ScriptOwnerCache.class);

    /**
     * Null until the first instance is created, so getOwner before that throws
     * NullPointerException.
     */
    private static BasicOwnerCache subOwnerCache = null;

    public ScriptOwnerCache(SolrZkClient solrZkClient, Settings settings,
            SecurityIndexManager securityIndexManager)
    {
        // The type string here and in setType must match in case, as both use "SCRIPTS".
        subOwnerCache = new BasicOwnerCache(solrZkClient, getZkPath(settings), settings, securityIndexManager,
                "SCRIPTS");
        securityIndexManager.registerIndexObserver(this);
    }

    /**
     * Returns the configured path or, when unset, the script default constant.
     */
    public static String getZkPath(Settings settings)
    {
        return settings.get("author.scriptowner.zkpath",
                AuthorityConstants.ES_AUTHOR_SCRIPT_OWNER_ZKPATH_DEFAULT);
    }

    /**
     * 初始化ScriptOwnerCache
     * 
     * @throws KeeperException the keeper exception
     * @throws InterruptedException the interrupted exception
     */
    public void init() throws InterruptedException, KeeperException
    {
        // Registers the sub-cache with the base class before its first load.
        this.setSubOwnerCache(subOwnerCache);
        this.setType("SCRIPTS");
        subOwnerCache.init();

        LOGGER.debug("finished init owner cache : {}", subOwnerCache.getOwnerMap().keySet());
    }

    /**
     * 获取某个Script的Owner
     * 
     * @param index script的名称
     * @return script的Owner
     */
    public static IndexOwner getOwner(String index)
    {
        // Returns null for a script without a cached owner.
        return subOwnerCache.getOwnerMap().get(index);
    }

    /**
     * 更新“脚本”目录所对应的Owner映射关系。
     */
    public synchronized void updateOwnerCache()
    {
        // Synchronized on this instance only, so overlapping refreshes through one instance run
        // one after another.
        subOwnerCache.updateOwnerCache();

        LOGGER.debug("finished update owner cache : {}", subOwnerCache.getOwnerMap().keySet());
    }

    public void clear()
    {
        // Clears only the script owner sub-cache.
        subOwnerCache.clear();
        LOGGER.info("Finished clear owner cache:{}.", subOwnerCache.getOwnerMap().keySet());
    }

}
