/*
 * Applies one cluster state to a ClusterStateManager and checks that the node health handler,
 * which reads from that manager, reports the local node's name and the cluster's name. Only the
 * last applied state counts, so no cluster service is involved.
 */
package com.huawei.es.security.rest;

import static org.junit.Assert.assertEquals;

import com.huawei.es.security.cluster.ClusterStateManager;

import io.netty.handler.codec.http.HttpMethod;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestResponse;
import org.junit.Test;

public class NodeHealthRestHandlerTest {

    /**
     * The handler answers from the state the node applied last.
     */
    @Test
    public void healthNamesTheNodeAndItsCluster() throws Exception {
        ClusterStateManager clusterStateManager = new ClusterStateManager();
        // Name and id are both node-1; the name is what the handler reports.
        DiscoveryNode node = new DiscoveryNode("node-1", "node-1",
            new TransportAddress(InetAddress.getLoopbackAddress(), 9300), Collections.emptyMap(), Collections.emptySet(),
            Version.CURRENT);
        // Cluster es-test, with node-1 as the local node and no master, coming from the empty
        // state.
        clusterStateManager.clusterChanged(new ClusterChangedEvent("test", ClusterState.builder(
            new ClusterName("es-test")).nodes(DiscoveryNodes.builder().add(node).localNodeId(node.getId())).build(),
            ClusterState.EMPTY_STATE));

        RestResponse response = TestRestRequests.execute(new NodeHealthRestHandler(clusterStateManager),
            HttpMethod.GET, "/_node/monitor/health", null);

        // The status is checked as a plain number: 200.
        assertEquals(200, response.status().getStatus());
        Map<String, Object> body = XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2();
        assertEquals("node-1", body.get("name"));
        assertEquals("es-test", body.get("cluster_name"));
    }
}
