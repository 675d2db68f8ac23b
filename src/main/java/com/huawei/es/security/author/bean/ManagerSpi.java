package com.huawei.es.security.author.bean;

import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.solr.security.author.bean.ManagerException;

import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.common.settings.Settings;

/**
 * Lifecycle contract for managers: init receives the zk client, settings and index manager, and
 * stop ends the manager.
 */
public interface ManagerSpi {
    /**
     *
     * @param client        zk客户端
     * @param settings      配置项
     * @param securityIndexManager 索引信息管理类
     * @throws ManagerException     初始化异常
     */
    void init(SolrZkClient client, Settings settings, SecurityIndexManager securityIndexManager) throws ManagerException;

    /**
     * stop
     */
    void stop();
}
