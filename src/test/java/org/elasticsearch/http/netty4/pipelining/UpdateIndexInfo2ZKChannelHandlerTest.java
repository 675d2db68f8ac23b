package org.elasticsearch.http.netty4.pipelining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.cache.IndexOwnerCache;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.plugin.KerberosPlugin;
import com.huawei.es.security.util.ZkAclUtil;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Collections;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Index owners in ZooKeeper, written by the handler KerberosHandler installs after "pipelining"
 * once a request that creates or deletes an index is authorized. Owners are read back through
 * the owner cache that authorization and /_indexowner use.
 */
public class UpdateIndexInfo2ZKChannelHandlerTest {

    private static TestingServer zooKeeper;

    /**
     * The plug-in's ZooKeeper client; KerberosUpdateInfoHandlerTest starts the same set-up.
     */
    public static SolrZkClient zkClient;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        // The service name is the ZooKeeper root; AuthorityConstants reads it once, when it loads.
        new KerberosPlugin(Settings.builder().put("muti.cluster.service.name", "es_owner")
            .put("muti.cluster.group.name", "elasticsearch").build(), null);
        zooKeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
            Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        zkClient = ZkAclUtil.createSolrZkClient(zooKeeper.getConnectString(), 30000);
        // As a secured node starts (KerberosPlugin.initZkClient): the caches make the owner znodes.
        KerberosPlugin.CACHE_MANAGER.init(zkClient, Settings.EMPTY, new SecurityIndexManager(null, null));
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        KerberosPlugin.CACHE_MANAGER.close();
        zkClient.close();
        zooKeeper.close();
    }

    /**
     * The handler as KerberosHandler.readyToUpdateIndexInfo makes it, from the response headers
     * that authorization filled in for user esuser2.
     */
    private static EmbeddedChannel channel(String index, OpType type) {
        FullHttpResponse authorized = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        authorized.headers().add(AuthorityConstants.CUSTOMISED_HTTP_RESPONSE_HEAD_NAME_FOR_USERNAME, "esuser2");
        HttpResponseParser.addIndexOpTypeResultForFuture(authorized, index, type);
        return new EmbeddedChannel(new UpdateIndexInfo2ZKChannelHandler(zkClient,
            authorized.headers().get(AuthorityConstants.CUSTOMISED_HTTP_RESPONSE_HEAD_NAME_FOR_USERNAME),
            HttpResponseParser.parseIndex2TypeFromHttpResponse(authorized),
            HttpResponseParser.parseTemplate2TypeFromHttpResponse(authorized),
            HttpResponseParser.parsePipeline2TypeFromHttpResponse(authorized),
            HttpResponseParser.parseRollup2TypeFromHttpResponse(authorized)));
    }

    /**
     * Sends the node's answer to the request through the channel, which must pass it on.
     */
    private static void answer(EmbeddedChannel channel, HttpMethod method, String uri, RestStatus status) {
        HttpPipelinedRequest request = TestRestRequests.pipelined(
            new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri));
        HttpPipelinedResponse response = request.createResponse(status, BytesArray.EMPTY);
        channel.writeOutbound(response);
        assertSame(response, channel.readOutbound());
    }

    private static IndexOwner owner(String index) {
        KerberosPlugin.CACHE_MANAGER.updateCache();
        return IndexOwnerCache.getOwner(index);
    }

    /**
     * PUT /logs answered with 400 (the index exists, say) records no owner; answered with 200 it
     * records the caller under author/indexowner/logs.
     */
    @Test
    public void onlySuccessfulCreationRecordsOwner() {
        EmbeddedChannel channel = channel("logs", OpType.CREATE);
        answer(channel, HttpMethod.PUT, "/logs", RestStatus.BAD_REQUEST);
        assertNull(owner("logs"));
        answer(channel, HttpMethod.PUT, "/logs", RestStatus.OK);
        assertEquals("esuser2", owner("logs").getUser());
        assertEquals("logs", owner("logs").getIndex());
    }

    @Test
    public void deletionRemovesOwner() {
        answer(channel("metrics", OpType.CREATE), HttpMethod.PUT, "/metrics", RestStatus.OK);
        assertEquals("esuser2", owner("metrics").getUser());
        answer(channel("metrics", OpType.DELETE), HttpMethod.DELETE, "/metrics", RestStatus.OK);
        assertNull(owner("metrics"));
    }
}
