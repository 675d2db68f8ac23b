/*
 * Calls AuthorityLeaderHandler.doAuthorize directly, with requests and responses built in memory,
 * to check owner, role grant, default-group and request-body rules. Class setup writes root as
 * owner of logs and metrics under the service's ZooKeeper path and sets the plugin's static names
 * and settings. It installs IndicesClient as the node client that resolves index names and
 * initialises the shared caches on a separate plugin client. grantRead adds a role grant at
 * runtime and waits for the cache's watch. authorize asserts on every call that the boolean result
 * and the response status agree. Grants one test writes stay in ZooKeeper and in the static cache
 * for tests that run later.
 */
package com.huawei.es.security.author.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.cache.PermissionMappingCache;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.GroupCacheTimeSetting;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.plugin.KerberosPlugin;
import com.huawei.es.security.util.ZkAclUtil;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.CreateMode;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.client.support.AbstractClient;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.threadpool.ThreadPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * REST authorization as KerberosHandler runs it after authentication: the authenticated user
 * travels in the response header hw-username, owners and role grants come from ZooKeeper through
 * the caches KerberosPlugin.CACHE_MANAGER initialises, and the user's groups from the OS (id).
 * The default group is root, which the OS user root is in and the OS users daemon (group daemon)
 * and bin (group bin) are not; all exist on every Debian machine.
 */
public class AuthorityLeaderHandlerTest {

    /**
     * Service name that roots every znode path used here, for example
     * /es-authz/author/indexowner/logs.
     */
    private static final String SERVICE = "es-authz";

    /**
     * The only names IndicesClient resolves; any other name fails with IndexNotFoundException.
     */
    private static final List<String> EXISTING_INDICES = Arrays.asList("logs", "metrics");

    private static TestingServer zooKeeper;

    /**
     * The client the caches and handler are built with, created through ZkAclUtil; test data is
     * written through adminZkClient instead.
     */
    private static SolrZkClient pluginZkClient;

    private static SolrZkClient adminZkClient;

    private static ThreadPool threadPool;

    private static AuthorityLeaderHandler handler;

    @BeforeClass
    public static void startZooKeeperAndTheCaches() throws Exception {
        zooKeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
            Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        // The index owners the node recorded when root created the indices.
        adminZkClient = new SolrZkClient(zooKeeper.getConnectString(), 30000);
        // The owners exist before CACHE_MANAGER.init, so the first load already maps both indices
        // to root.
        for (String index : EXISTING_INDICES) {
            adminZkClient.makePath("/" + SERVICE + "/author/indexowner/" + index,
                IndexOwner.serialize(new IndexOwner(index, "root")), true);
        }

        Settings settings = Settings.builder()
            .put("muti.cluster.service.name", SERVICE)
            .put("muti.cluster.group.name", "root")
            .put("multi.cluster.supergroup.name", "es-authz-supergroup")
            .put("elasticsearch.ranger.authorization.enable", false)
            .put("elasticsearch_indexcheck_enable", false)
            .build();
        // Sets the service and group names that AuthorityConstants reads when it loads. Secured
        // mode would also need a KDC; its createComponents runs the lines below.
        new KerberosPlugin(settings, null);
        AuthorityConstants.setSettings(settings);
        threadPool = new ThreadPool(Settings.builder().put("node.name", "test").build());
        // One client serves both Alias2IndexTurner and the SecurityIndexManager handed to the
        // caches.
        AbstractClient client = new IndicesClient(settings, threadPool);
        Alias2IndexTurner.setRpcClient(client);
        GroupCacheTimeSetting.init(settings,
            new ClusterSettings(settings, Collections.singleton(GroupCacheTimeSetting.GROUP_MAPPING_CACHE_TIMEOUT)));
        pluginZkClient = ZkAclUtil.createSolrZkClient(zooKeeper.getConnectString(), 30000);
        KerberosPlugin.CACHE_MANAGER.init(pluginZkClient, settings, new SecurityIndexManager(client, null));

        // Built only after the caches are initialised, on the same ZooKeeper client they use.
        handler = new AuthorityLeaderHandler(null, pluginZkClient, null);
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Teardown runs from users to what they use: caches, then clients and pool, with the
        // server last.
        KerberosPlugin.CACHE_MANAGER.stop();
        KerberosPlugin.CACHE_MANAGER.close();
        if (pluginZkClient != null) {
            pluginZkClient.close();
        }
        if (adminZkClient != null) {
            adminZkClient.close();
        }
        if (threadPool != null) {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
        if (zooKeeper != null) {
            zooKeeper.close();
        }
    }

    @Test
    public void ownerReadsAndWritesTheIndex() {
        // root owns logs, so a read (GET _search) and a write (PUT of a document) both pass.
        assertEquals(HttpResponseStatus.OK, authorize("root", HttpMethod.GET, "/logs/_search").status());
        assertEquals(HttpResponseStatus.OK, authorize("root", HttpMethod.PUT, "/logs/_doc/1").status());
    }

    @Test
    public void userOfAnotherGroupIsRefused() {
        // daemon is outside the default group and holds no grant on logs, so ownership alone
        // decides.
        FullHttpResponse read = authorize("daemon", HttpMethod.GET, "/logs/_search");
        assertEquals(HttpResponseStatus.FORBIDDEN, read.status());
        String reason = read.content().toString(StandardCharsets.UTF_8);
        // The refusal body names the recorded owner.
        assertTrue(reason, reason.contains("this index owner is [root]"));
        assertEquals(HttpResponseStatus.FORBIDDEN, authorize("daemon", HttpMethod.PUT, "/logs/_doc/1").status());
    }

    @Test
    public void roleGrantLetsTheGroupReadButNotWrite() throws Exception {
        // Checked before the grant, so the OK below can only come from it.
        assertEquals(HttpResponseStatus.FORBIDDEN, authorize("daemon", HttpMethod.GET, "/metrics/_search").status());

        // Grants daemon permission byte 1 on metrics, which the asserts below show to be
        // read-only.
        grantRead("daemon", "metrics");

        assertEquals(HttpResponseStatus.OK, authorize("daemon", HttpMethod.GET, "/metrics/_search").status());
        // A document write and an index deletion both stay refused under a read grant.
        assertEquals(HttpResponseStatus.FORBIDDEN, authorize("daemon", HttpMethod.PUT, "/metrics/_doc/1").status());
        assertEquals(HttpResponseStatus.FORBIDDEN, authorize("daemon", HttpMethod.DELETE, "/metrics").status());
    }

    @Test
    public void catEndpointOutsideTheListNeedsTheDefaultGroup() {
        // The same GET passes for root, a default-group member, and fails for daemon.
        assertEquals(HttpResponseStatus.OK, authorize("root", HttpMethod.GET, "/_cat/tasks").status());
        assertEquals(HttpResponseStatus.FORBIDDEN, authorize("daemon", HttpMethod.GET, "/_cat/tasks").status());
    }

    @Test
    public void settingsOfAnIndexNamedWithResolveAreChecked() {
        // IndicesClient does not know orders_resolved and no owner znode exists for it, yet root
        // may create it.
        assertEquals(HttpResponseStatus.OK, authorize("root", HttpMethod.PUT, "/orders_resolved").status());
        // For daemon, a settings change on that name is still checked and refused.
        assertEquals(HttpResponseStatus.FORBIDDEN, authorize("daemon", HttpMethod.PUT, "/orders_resolved/_settings",
            "{\"index\":{\"refresh_interval\":\"5s\"}}").status());
    }

    @Test
    public void searchBodiesNameTheIndicesAsElasticsearchReadsThem() {
        // Clearing every scroll, by a scroll_id array, needs the super user.
        assertEquals(HttpResponseStatus.FORBIDDEN,
            authorize("root", HttpMethod.DELETE, "/_search/scroll", "{\"scroll_id\":[\"_all\"]}").status());
        // A search without an index in the URL runs over every index, whatever the index boost.
        assertEquals(HttpResponseStatus.FORBIDDEN,
            authorize("root", HttpMethod.GET, "/_search", "{\"indices_boost\":[{\"logs\":1.0}]}").status());
        // An index array in a multi-search header names the owner's indices.
        assertEquals(HttpResponseStatus.OK, authorize("root", HttpMethod.POST, "/_msearch",
            "{\"index\":[\"logs\",\"metrics\"]}\n{\"query\":{\"match_all\":{}}}\n").status());
    }

    @Test
    public void multiGetChecksTheIndicesItsDocumentsName() throws Exception {
        // bin gets READ on logs; the grant stays in place for every test that runs after this one.
        grantRead("bin", "logs");
        // ids without _index take the URL index logs, which bin may read.
        assertEquals(HttpResponseStatus.OK,
            authorize("bin", HttpMethod.GET, "/logs/_mget", "{\"ids\":[\"1\"]}").status());
        // One document naming metrics in _index is checked against metrics, where bin has no
        // grant, so the whole request is refused.
        assertEquals(HttpResponseStatus.FORBIDDEN, authorize("bin", HttpMethod.GET, "/logs/_mget",
            "{\"docs\":[{\"_index\":\"metrics\",\"_id\":\"1\"}]}").status());
    }

    /**
     * Writes what scripts/Grant.java writes for "GROUP index:1" (READ on the index for the group)
     * and waits until the node's cache follows through its ZooKeeper watch.
     */
    private static void grantRead(String group, String indexName) throws Exception {
        // Same layout as the cache test: DataOutputStream writes the length int big-endian, then
        // the UTF-8 name and the permission byte.
        ByteArrayOutputStream grant = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(grant);
        byte[] index = indexName.getBytes(StandardCharsets.UTF_8);
        out.writeInt(index.length);
        out.write(index);
        out.writeByte(1);
        // The create fails if the role node already exists, so each group can be granted only once
        // per run.
        adminZkClient.create("/" + SERVICE + "/author/role/" + group, grant.toByteArray(),
            CreateMode.PERSISTENT, true);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Waits for any entry for the group, not for this index; each group here gets a single
        // grant.
        while (PermissionMappingCache.getIndexPermission(group) == null && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertNotNull("the grant never reached the cache", PermissionMappingCache.getIndexPermission(group));
    }

    private static FullHttpResponse authorize(String user, HttpMethod method, String uri) {
        // Used for requests that carry no body.
        return authorize(user, method, uri, "");
    }

    /**
     * Authorizes as KerberosHandler does; the answer keeps its status 200 exactly when allowed.
     */
    private static FullHttpResponse authorize(String user, HttpMethod method, String uri, String body) {
        // Starts at 200, so a refusal shows as the status doAuthorize writes over it.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // Supplies the authenticated caller the way the handler receives it after login.
        response.headers().add(AuthorityConstants.CUSTOMISED_HTTP_RESPONSE_HEAD_NAME_FOR_USERNAME, user);
        boolean allowed = handler.doAuthorize(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri,
            Unpooled.copiedBuffer(body, StandardCharsets.UTF_8)), response);
        // On a mismatch, the failure message shows the body doAuthorize wrote.
        assertEquals(response.content().toString(StandardCharsets.UTF_8), allowed,
            HttpResponseStatus.OK.equals(response.status()));
        return response;
    }

    /**
     * The node client as Alias2IndexTurner uses it: the indices logs and metrics exist, without
     * aliases.
     */
    private static final class IndicesClient extends AbstractClient {

        IndicesClient(Settings settings, ThreadPool threadPool) {
            super(settings, threadPool);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <Q extends ActionRequest, R extends ActionResponse> void doExecute(ActionType<R> action,
            Q request, ActionListener<R> listener) {
            // Only alias lookups are answered; any other action fails with its name.
            if (!(request instanceof GetAliasesRequest)) {
                listener.onFailure(new UnsupportedOperationException(action.name()));
                return;
            }
            ImmutableOpenMap.Builder<String, List<AliasMetadata>> found = ImmutableOpenMap.builder();
            // One unknown name fails the whole lookup, as a missing index would; each known name
            // maps to an empty list, meaning it has no alias.
            for (String name : ((GetAliasesRequest) request).indices()) {
                if (!EXISTING_INDICES.contains(name)) {
                    listener.onFailure(new IndexNotFoundException(name));
                    return;
                }
                found.put(name, Collections.emptyList());
            }
            listener.onResponse((R) new GetAliasesResponse(found.build()));
        }

        @Override
        public void close() {
        }
    }
}
