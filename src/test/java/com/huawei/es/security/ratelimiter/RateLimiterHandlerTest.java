/*
 * Sends one GET /_search through RateLimiterHandler on an EmbeddedChannel and checks whether it
 * reaches the next inbound handler or is answered with 503. The tests apply cluster states to a
 * shared ClusterStateManager between sends, so a channel built later sees the latest state.
 */
package com.huawei.es.security.ratelimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.huawei.es.security.cluster.ClusterStateManager;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.elasticsearch.Version;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlocks;
import org.elasticsearch.cluster.coordination.NoMasterBlockService;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpResponse;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.junit.Test;

public class RateLimiterHandlerTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with a manager that has
     * applied no state.
     */
    private final ClusterStateManager clusterStateManager = new ClusterStateManager();

    /**
     * Kept so the tests can check that the very same object was passed on.
     */
    private HttpPipelinedRequest request;

    /**
     * Sends one request through the handler as the HTTP transport's pipeline holds it.
     */
    private EmbeddedChannel send(boolean enabled) {
        // Only the switch is set; both permit settings keep their defaults.
        Settings settings = Settings.builder().put(RateLimiterHandler.RATE_LIMITER_SWITCH.getKey(), enabled).build();
        EmbeddedChannel channel = new EmbeddedChannel(new RateLimiterHandler(clusterStateManager, settings,
            new ClusterSettings(settings, new HashSet<>(Arrays.asList(RateLimiterHandler.RATE_LIMITER_SWITCH,
                RateLimiterHandler.PERMITS_NODE_PER_SECOND, RateLimiterHandler.PERMITS_CLIENT_PER_SECOND))))) {
            // EmbeddedChannel reports a remote address of its own that is not an IP socket
            // address; this gives the handler a loopback client address instead.
            @Override
            public InetSocketAddress remoteAddress() {
                return new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
            }
        };
        request = TestRestRequests.pipelined(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/_search"));
        // The handler runs during the write; what it passes on or writes back waits in the
        // channel's queues.
        channel.writeInbound(request);
        return channel;
    }

    private void applyState(ClusterBlocks.Builder blocks, boolean withMaster) {
        DiscoveryNode node = new DiscoveryNode("node-1", new TransportAddress(InetAddress.getLoopbackAddress(), 9300),
            Version.CURRENT);
        DiscoveryNodes.Builder nodes = DiscoveryNodes.builder().add(node).localNodeId(node.getId());
        if (withMaster) {
            nodes.masterNodeId(node.getId());
        }
        ClusterState state = ClusterState.builder(ClusterName.DEFAULT).nodes(nodes).blocks(blocks).build();
        clusterStateManager.clusterChanged(new ClusterChangedEvent("test", state, ClusterState.EMPTY_STATE));
    }

    private static void assertServiceUnavailable(EmbeddedChannel channel) {
        // readInbound gives null when the handler did not pass the request on.
        assertNull("the request must not go on", channel.readInbound());
        HttpPipelinedResponse sent = channel.readOutbound();
        assertEquals(503, ((Netty4HttpResponse) sent.getDelegateRequest()).status().code());
    }

    /**
     * Before the first cluster state, and while the node knows no master, requests are refused.
     */
    @Test
    public void requestsAreRefusedWhileNoMasterIsKnown() {
        assertServiceUnavailable(send(true));

        // A no-master write block and no master id, as on a node that has lost its master.
        applyState(ClusterBlocks.builder().addGlobalBlock(NoMasterBlockService.NO_MASTER_BLOCK_WRITES), false);
        assertServiceUnavailable(send(true));
    }

    @Test
    public void requestsPassWithAMasterOrWithTheLimiterOff() {
        // With the switch off, the request passes even though no state has been applied.
        EmbeddedChannel off = send(false);
        assertSame(request, off.readInbound());

        applyState(ClusterBlocks.builder(), true);
        EmbeddedChannel channel = send(true);
        assertSame(request, channel.readInbound());
        // Nothing was written back, so the handler sent no answer of its own.
        assertNull(channel.readOutbound());
    }
}
