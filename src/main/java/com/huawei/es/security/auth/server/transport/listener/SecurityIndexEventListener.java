package com.huawei.es.security.auth.server.transport.listener;

import com.huawei.es.security.audit.AuditLog;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.indices.cluster.IndicesClusterStateService.AllocatedIndices.IndexRemovalReason;

/**
 * Audits index creations, on the master, and index deletions, on every node that held the index.
 * An index service is also removed when a shard moves away, the index closes or the node stops;
 * those removals are not deletions and are not audited.
 */
public class SecurityIndexEventListener implements IndexEventListener {

    private static final String CREATE_INDEX_ACTION = "indices:admin/create";

    private static final String DELETE_INDEX_ACTION = "indices:admin/delete";

    private final AuditLog auditLog;

    private final ClusterService clusterService;

    public SecurityIndexEventListener(AuditLog auditLog, ClusterService clusterService) {
        this.auditLog = auditLog;
        this.clusterService = clusterService;
    }

    @Override
    public void beforeIndexAddedToCluster(Index index, Settings indexSettings) {
        auditLog.logIndexOps(CREATE_INDEX_ACTION, describe(index, "created"));
    }

    @Override
    public void afterIndexRemoved(Index index, IndexSettings indexSettings, IndexRemovalReason reason) {
        if (reason == IndexRemovalReason.DELETED) {
            auditLog.logIndexOps(DELETE_INDEX_ACTION, describe(index, "deleted"));
        }
    }

    private String describe(Index index, String operation) {
        return "index [" + index.getName() + "] " + operation + " on node [" + clusterService.localNode().getName()
            + "]";
    }
}
