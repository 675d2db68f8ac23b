package com.huawei.es.security.author.handler;

import com.huawei.es.security.audit.AuditLogAppender;
import com.huawei.es.security.audit.AuditLogInfo;
import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.cluster.ClusterStateManager;
import com.huawei.es.security.util.EsException;
import com.huawei.es.security.util.ZkAclUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.logging.Loggers;

/**
 * Check the index between zk and es
 * This checker runs only on the node which has been elected as the master node.
 * Check the index between zk and es every 5 minutes.
 * If the index is present in zk but not exists in es, it is only logged and kept in zk
 * If the index is present in elasticsearch but not exists in zookeeper, it is created in zk with the owner "elasticsearch"
 */
public class IndexChecker extends Thread {
    private static final Logger LOG = Loggers.getLogger(IndexChecker.class, "IndexChecker");

    private SolrZkClient zkClient;

    private Client rpcClient;
    private List<String> indexesInZk = new LinkedList<>();
    private List<String> indexesInEs = new LinkedList<>();

    private List<IndexOwner> addedIndexesInZk = new LinkedList<>();
    private List<IndexOwner> residualIndexesInZk = new LinkedList<>();

    private String masterIp;

    private ClusterStateManager clusterStateManager;

    public IndexChecker(SolrZkClient solrZkClient, Client rpcClient, ClusterStateManager clusterStateManager) {
        this.zkClient = solrZkClient;
        this.rpcClient = rpcClient;
        this.clusterStateManager = clusterStateManager;
    }

    private void init() {
        indexesInZk.clear();
        indexesInEs.clear();
        addedIndexesInZk.clear();
        residualIndexesInZk.clear();
    }

    @Override
    public void run() {
        // Runs until the thread is interrupted.
        while (!isInterrupted()) {
            // Mastership is rechecked every cycle because the elected master can change. Other
            // nodes only sleep.
            if (isCurrentNodeElectedAsMaster()) {
                LOG.debug("{} : is elected as master, begin to check indexes ", masterIp);
                doIndexChecker();
            }
            doSleep();
        }
    }

    private void doSleep() {
        try {
            // Five minutes.
            Thread.sleep(AuthorityConstants.INTERVAL_CHECK_INDEX);
        } catch (InterruptedException e) {
            LOG.warn("failed to sleep because : ", e);
            // Keeps the interrupt, so that the loop in run ends.
            interrupt();
        }
    }

    private void doIndexChecker() {
        try {
            // Clears the lists first; otherwise names from an earlier pass would skew the
            // comparison in doCheck.
            init();
            getIndexesInZk();
            getIndexesInEs();
            doCheck();
            updateInfo2Zk();
        } catch (Exception e) {
            // A closed ZooKeeper session makes the client unusable, so it is replaced for the next
            // cycle. Other failures are logged and the whole pass is retried after the next sleep.
            if (ZooKeeper.States.CLOSED == zkClient.getSolrZooKeeper().getState()) {
                LOG.error("IndexChecker failed , because keeper was closed.", e);
                zkClient = ZkAclUtil.getNewZkClient(zkClient);
            } else {
                LOG.error("IndexChecker failed , check thread occurs exception : ", e);
            }
        }
    }

    // records the local node address and tells whether the local node is the elected master
    private boolean isCurrentNodeElectedAsMaster() {
        masterIp = clusterStateManager.getLocalNodeAddress();
        return clusterStateManager.isLocalNodeElectedMaster();
    }

    /**
     * Check indexes between zk and es
     */
    private void doCheck() {
        for (String index : indexesInZk) {
            if (!indexesInEs.contains(index)) {
                // Index names present only in ZooKeeper are collected for logging;
                // logResidualIndicesInZk leaves their nodes in place.
                residualIndexesInZk.add(new IndexOwner(index, "elasticsearch"));
            }
        }
        for (String index : indexesInEs) {
            if (!indexesInZk.contains(index)) {
                addedIndexesInZk.add(new IndexOwner(index, "elasticsearch"));
            }
        }
    }

    /**
     * Update the information between zk and es
     */
    private void updateInfo2Zk() throws KeeperException, InterruptedException {
        // Nothing is written to ZooKeeper when both sides already agree.
        if (residualIndexesInZk.isEmpty() && addedIndexesInZk.isEmpty()) {
            LOG.debug("no difference about indexes between ZK and ES.");
            return;
        }
        String indexParentPath = AuthorityConstants.ES_AUTHORIZATION_ZK_INDEX_PATH_DEFAULT;
        String indexOwnerParentPath = AuthorityConstants.ES_AUTHOR_INDEXOWNER_ZKPATH_DEFAULT;

        addIndicesInZk(indexParentPath, indexOwnerParentPath);
        logResidualIndicesInZk();
    }

    /**
     * @param indexParentPath      parent zk path of the indexes
     * @param indexOwnerParentPath parent zk path of the index owners
     */
    private void addIndicesInZk(String indexParentPath,
                                String indexOwnerParentPath) throws KeeperException, InterruptedException {
        LOG.debug("Do addIndicesInZk : {}.", addedIndexesInZk);
        for (IndexOwner owner : addedIndexesInZk) {
            String indexName = owner.getIndex();
            // No existence check here, because doCheck adds only names missing from the ZooKeeper
            // child list. A KeeperException stops the remaining additions until the next cycle.
            zkClient.create(indexParentPath + "/" + indexName, IndexOwner.serialize(owner), CreateMode.PERSISTENT, true);

            LOG.info("Create index in ZK : {}.", indexName);
            // The owner node can exist independently of the index node. An existing owner is kept,
            // not overwritten with "elasticsearch".
            if (!zkClient.exists(indexOwnerParentPath + "/" + indexName, true)) {
                zkClient.create(indexOwnerParentPath + "/" + indexName,
                    IndexOwner.serialize(owner),
                    CreateMode.PERSISTENT,
                    true);
                LOG.info("Create index owner in ZK :{}.", indexName);
            }

            // Records each index registered by this checker in the audit log, with the fixed
            // loopback source and status 200.
            AuditLogAppender.auditLog(new AuditLogInfo("127.0.0.1:00",
                owner.getUser(),
                "PUT /addIndicesInZk" + "/" + owner.getIndex(),
                "PUT"), 200, "success");
        }
    }

    private void logResidualIndicesInZk() {
        LOG.debug("Got residuals owner info in ZK : {}, skip it.", residualIndexesInZk);
    }

    /**
     * Get the index information that zk has recorded
     */
    private void getIndexesInZk() throws Exception {
        try {
            // Replaces the list with the returned children; no watcher is set.
            indexesInZk = zkClient.getChildren(AuthorityConstants.ES_AUTHORIZATION_ZK_INDEX_PATH_DEFAULT, null, false);
        } catch (KeeperException | InterruptedException e) {
            throw new EsException("failed to get indexes in zookeeper", e);
        }
        LOG.debug("indexesInZK : {}", indexesInZk);
    }

    /**
     * Get the index information that elasticsearch has created
     */
    private void getIndexesInEs() throws Exception {
        // Requests aliases for all indices with the "*" pattern. The keys of the returned map are
        // taken as the index names.
        String[] aliases = new String[0];
        GetAliasesRequest getAliasesRequest = new GetAliasesRequest(aliases);
        String[] indices = {"*"};
        getAliasesRequest.indices(indices);
        try {
            ActionFuture<GetAliasesResponse> response = rpcClient.admin()
                .indices()
                .getAliases(getAliasesRequest);
            ImmutableOpenMap<String, List<AliasMetadata>> aliasMap = response.actionGet()
                .getAliases();
            Iterator<String> it = aliasMap.keysIt();
            while (it.hasNext()) {
                indexesInEs.add(it.next());
            }
        } catch (Throwable throwable) {
            throw new EsException("failed to get alias", throwable);
        }
        LOG.debug("indexesInES : {} ", indexesInEs);
    }
}
