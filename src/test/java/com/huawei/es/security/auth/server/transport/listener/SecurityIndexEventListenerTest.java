/*
 * Checks that SecurityIndexEventListener audits an index removal only when the reason is deletion.
 * The AuditLog proxy turns each call's arguments into one string, so the expected entry shows the
 * delete action and a message naming the index and the local node, node-1.
 */
package com.huawei.es.security.auth.server.transport.listener;

import static org.junit.Assert.assertEquals;

import com.huawei.es.security.audit.AuditLog;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.index.Index;
import org.elasticsearch.indices.cluster.IndicesClusterStateService.AllocatedIndices.IndexRemovalReason;
import org.junit.Test;

public class SecurityIndexEventListenerTest {

    /**
     * One Arrays.toString text per audit call, such as "[indices:admin/delete, index [logs]
     * deleted on node [node-1]]".
     */
    private final List<String> audits = new ArrayList<>();

    private final SecurityIndexEventListener listener = new SecurityIndexEventListener(
        (AuditLog) Proxy.newProxyInstance(AuditLog.class.getClassLoader(), new Class<?>[] {AuditLog.class},
            (proxy, method, args) -> audits.add(Arrays.toString(args))), clusterService());

    /**
     * Unlike the helper in KerberosTransportInterceptorTest, this DiscoveryNode constructor sets
     * both the node name and the id to node-1, with no attributes and no roles. The name is what
     * the audit message shows.
     */
    private static ClusterService clusterService() {
        Settings settings = Settings.builder().put("node.name", "node-1").build();
        ClusterService clusterService = new ClusterService(settings,
            new ClusterSettings(settings, ClusterSettings.BUILT_IN_CLUSTER_SETTINGS), null);
        DiscoveryNode node = new DiscoveryNode("node-1", "node-1",
            new TransportAddress(InetAddress.getLoopbackAddress(), 9300), Collections.emptyMap(), Collections.emptySet(),
            Version.CURRENT);
        clusterService.getClusterApplierService().setInitialState(ClusterState.builder(ClusterName.DEFAULT)
            .nodes(DiscoveryNodes.builder().add(node).localNodeId(node.getId())).build());
        return clusterService;
    }

    @Test
    public void indexDeletionIsAudited() {
        // No index settings are passed; the index and the removal reason are all the listener is
        // given here.
        listener.afterIndexRemoved(new Index("logs", "uuid"), null, IndexRemovalReason.DELETED);
        assertEquals(Arrays.asList("[indices:admin/delete, index [logs] deleted on node [node-1]]"), audits);
    }

    @Test
    public void removalOfShardsThatMovedAwayIsNoDeletion() {
        // NO_LONGER_ASSIGNED means the shards left this node while the index still exists, so
        // nothing is audited.
        listener.afterIndexRemoved(new Index("logs", "uuid"), null, IndexRemovalReason.NO_LONGER_ASSIGNED);
        assertEquals(0, audits.size());
    }
}
