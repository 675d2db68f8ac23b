/*
 * Runs GET requests through a real KerberosHandler in a Netty EmbeddedChannel to check how URIs
 * matching the customized-authorize pattern are decided. Class setup fixes the default group,
 * starts an in-process Kerby KDC with a server keytab and two user principals, and points the JVM
 * Kerberos properties at it. It then builds the handler from a KerberosHttpServerTransport whose
 * dispatcher does nothing and a node client that fails every action. Each test sends one
 * Basic-authenticated request through send and looks at both sides of the channel. An inbound
 * message means the handler passed the request on; an outbound 403, read by refusal, means it
 * answered itself.
 */
package com.huawei.es.security.author.parsers.customized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.es.security.auth.bean.KerberosHttpServerTransportBean;
import com.huawei.es.security.auth.common.AuthConstants;
import com.huawei.es.security.auth.common.KerberosAuthenticationExecutorTest;
import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.auth.server.KerberosHttpServerTransport;
import com.huawei.es.security.auth.signer.Signer;
import com.huawei.es.security.auth.signer.SignerSecretProvider;
import com.huawei.es.security.author.handler.BulkSizeChecker;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.plugin.KerberosPlugin;
import com.huawei.es.security.ratelimiter.RateLimiterHandler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.security.authentication.util.KerberosName;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.support.AbstractClient;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.http.netty4.Netty4HttpResponse;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.threadpool.ThreadPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The node setting customized.authorize.pattern2implementClassName.mapping names the pattern
 * "_groupinfo" alone, with no implementation class. Requests go through the secured node's
 * KerberosHandler, logged in with Basic against an in-process Kerby KDC. A URI that holds the
 * pattern is decided by CustomizedAuthorizeImpl (default group or supergroup), not by the plain
 * REST authorization, which wants a super user for /_groupinfo. Groups come from `id` on this
 * machine: the default group is "daemon", so user daemon is in it and user bin is not.
 */
public class CustomizedAuthorizeToolTest {

    /**
     * Realm of every principal created below; it is also set as the server default realm.
     */
    private static final String REALM = "EXAMPLE.COM";

    /**
     * Both user principals share this password, which send places in the Basic header.
     */
    private static final String PASSWORD = "secret-1";

    /**
     * The OS user whose groups, as id reports them, include the group named the default group
     * below.
     */
    private static final String IN_DEFAULT_GROUP = "daemon";

    /**
     * An OS user that id does not list in the default group.
     */
    private static final String OUTSIDE_DEFAULT_GROUP = "bin";

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static SimpleKdcServer kdc;

    private static ThreadPool threadPool;

    /**
     * Shared by every test and destroyed in stop; each send adds it to a new channel.
     */
    private static KerberosHandler handler;

    @BeforeClass
    public static void startSecuredHttpHandler() throws Exception {
        // Sets KerberosPlugin's static names before anything loads AuthorityConstants, which keeps
        // them from its first use on. No OS group is named like the supergroup.
        new KerberosPlugin(Settings.builder()
            .put("muti.cluster.service.name", "es")
            .put("muti.cluster.group.name", IN_DEFAULT_GROUP)
            .put("multi.cluster.supergroup.name", "es-supergroup-zz")
            .build(), null);
        // Fails setup at once if AuthorityConstants had already loaded with other names in this
        // JVM, which the later assertions would otherwise misread.
        assertEquals(IN_DEFAULT_GROUP, AuthorityConstants.ES_GROUP_DEFAULT);

        File dir = FOLDER.getRoot();
        // newKdc works in this folder; the krb5.conf named below is read from the same place.
        kdc = KerberosAuthenticationExecutorTest.newKdc(dir);
        File keytab = new File(dir, "server.keytab");
        // Only the service principal is exported to the keytab, for the handler's own login; the
        // user principals need only passwords, which Basic login supplies.
        kdc.createAndExportPrincipals(keytab, "elasticsearch/hadoop.example.com@" + REALM);
        kdc.createPrincipal(IN_DEFAULT_GROUP, PASSWORD);
        kdc.createPrincipal(OUTSIDE_DEFAULT_GROUP, PASSWORD);
        // Set before the handler is built, because its constructor logs in; resetDefaultRealm
        // drops any default realm KerberosName already holds.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getAbsolutePath());
        System.setProperty(AuthConstants.SERVER_DEFAULT_REALM, REALM);
        KerberosName.resetDefaultRealm();

        // Ranger authorization is off, so the plugin's own REST checks decide; the mapping value
        // holds only the pattern, with no class after it.
        Settings settings = Settings.builder()
            .put("node.name", "node-1")
            .put("kerberos.keytab", keytab.getAbsolutePath())
            .put("elasticsearch.ranger.authorization.enable", false)
            .put("customized.authorize.pattern2implementClassName.mapping", "_groupinfo")
            .build();
        // Backs both the node client and the transport, and is terminated in stop.
        threadPool = new ThreadPool(settings);
        // AuthorityLeaderHandler reads elasticsearch_indexcheck_enable from this client's settings.
        Alias2IndexTurner.setRpcClient(new AbstractClient(
            Settings.builder().put("elasticsearch_indexcheck_enable", false).build(), threadPool) {
            @Override
            protected <Q extends ActionRequest, R extends ActionResponse> void doExecute(ActionType<R> action,
                Q request, ActionListener<R> listener) {
                listener.onFailure(new UnsupportedOperationException(action.name()));
            }

            @Override
            public void close() {
            }
        });
        // ClusterSettings refuses settings that are not registered, so the bulk size and rate
        // limiter settings are added to the built-in set before the checker and handler use them.
        Set<Setting<?>> registered = new HashSet<>(ClusterSettings.BUILT_IN_CLUSTER_SETTINGS);
        registered.add(BulkSizeChecker.BULK_SIZE_LIMIT);
        registered.add(RateLimiterHandler.RATE_LIMITER_SWITCH);
        registered.add(RateLimiterHandler.PERMITS_NODE_PER_SECOND);
        registered.add(RateLimiterHandler.PERMITS_CLIENT_PER_SECOND);
        ClusterSettings clusterSettings = new ClusterSettings(settings, registered);
        // A fixed single secret: getAllSecrets returns only the current one, and init ignores the
        // validity it is given.
        Signer signer = new Signer(new SignerSecretProvider() {
            private final byte[] secret = "customized-secret".getBytes(StandardCharsets.UTF_8);

            @Override
            public void init(long validity) {
            }

            @Override
            public byte[] getCurrentSecret() {
                return secret;
            }

            @Override
            public byte[][] getAllSecrets() {
                return new byte[][]{secret};
            }
        });
        // The Dispatcher discards everything; the tests read what would reach the REST layer from
        // the channel's inbound side instead.
        KerberosHttpServerTransport transport = new KerberosHttpServerTransport(null, null, null,
            new KerberosHttpServerTransportBean(settings, new NetworkService(Collections.emptyList()),
                BigArrays.NON_RECYCLING_INSTANCE, threadPool, new HttpServerTransport.Dispatcher() {
                    @Override
                    public void dispatchRequest(RestRequest request, RestChannel channel, ThreadContext context) {
                    }

                    @Override
                    public void dispatchBadRequest(RestChannel channel, ThreadContext context, Throwable cause) {
                    }
                }, NamedXContentRegistry.EMPTY, clusterSettings),
            signer, null);
        // The handler KerberosHttpServerTransport puts in each HTTP channel; its constructor reads the
        // mapping and logs the server principal in from the keytab.
        handler = new KerberosHandler(transport, null, null, new BulkSizeChecker(settings, clusterSettings), signer,
            null, settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each resource is released only if setup got far enough to create it, so a failed setup
        // still runs the rest of the teardown.
        if (handler != null) {
            handler.destroy();
        }
        if (threadPool != null) {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
        if (kdc != null) {
            kdc.stop();
        }
        // Clears the JVM-wide Kerberos properties so later test classes do not see this KDC.
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty(AuthConstants.SERVER_DEFAULT_REALM);
    }

    @Test
    public void callerOutsideTheDefaultGroupIsRefusedByTheCustomizedCheck() {
        // bin authenticates correctly but is outside the default group, and the supergroup name
        // matches no OS group, so the customized check has no way to pass it.
        EmbeddedChannel channel = send(OUTSIDE_DEFAULT_GROUP, "/_groupinfo?user=root");
        // readInbound returns null when the handler passed nothing on to the REST layer.
        assertNull("the request went on to the REST layer", channel.readInbound());
        Map<String, Object> body = refusal(channel);
        assertEquals(403, body.get("status"));
        // This reason text separates the customized refusal from the plain REST refusal checked in
        // the next test.
        assertEquals("Customized authorize failed.", ((Map<?, ?>) body.get("error")).get("reason"));
    }

    @Test
    public void callerInTheDefaultGroupPassesWhereThePlainCheckWantsASuperUser() {
        EmbeddedChannel channel = send(IN_DEFAULT_GROUP, "/_groupinfo?user=root");
        // A null outbound read means the handler wrote no answer; if it did write one, the message
        // lists it.
        assertNull("the request was answered: " + channel.outboundMessages(), channel.readOutbound());
        HttpPipelinedRequest passed = channel.readInbound();
        assertNotNull("the request did not go on to the REST layer", passed);
        // The URI is passed on unchanged, query included.
        assertEquals("/_groupinfo?user=root", passed.uri());

        // Counterpart: the same caller on a super-user endpoint outside the pattern gets the plain
        // REST authorization, which refuses it.
        channel = send(IN_DEFAULT_GROUP, "/_indexowner?index=*");
        // _indexowner is outside the mapping, so the same caller now meets the plain check and is
        // refused for lacking the supergroup.
        assertNull(channel.readInbound());
        Map<String, Object> body = refusal(channel);
        assertEquals(403, body.get("status"));
        assertTrue(body.toString(), ((Map<?, ?>) body.get("error")).get("reason").toString()
            .contains("this request needs super group"));
    }

    /**
     * Sends one GET with Basic credentials through a channel laid out like the node's: the handler
     * adds its own handlers after "pipelining".
     */
    private static EmbeddedChannel send(String user, String uri) {
        // An EmbeddedChannel's own remote address is not an InetSocketAddress; this override gives
        // one on loopback port 40000.
        EmbeddedChannel channel = new EmbeddedChannel() {
            @Override
            public InetSocketAddress remoteAddress() {
                return new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
            }
        };
        // A pass-through duplex handler that only provides the name the handler looks for.
        channel.pipeline().addLast("pipelining", new ChannelDuplexHandler());
        channel.pipeline().addLast("kerberos_handler", handler);
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
        // The Basic value is base64 of user:password in UTF-8.
        request.headers().set("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((user + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // Wrapped as a pipelined request; writeInbound runs the pipeline on this thread, so the
        // handler has finished when send returns.
        channel.writeInbound(TestRestRequests.pipelined(request));
        return channel;
    }

    private static Map<String, Object> refusal(EmbeddedChannel channel) {
        // The handler writes an HttpPipelinedResponse whose delegate holds the Netty response with
        // status and JSON body.
        HttpPipelinedResponse sent = channel.readOutbound();
        assertNotNull("no answer was written", sent);
        Netty4HttpResponse response = (Netty4HttpResponse) sent.getDelegateRequest();
        assertEquals(403, response.status().code());
        // The JSON body becomes a map, so the callers can read status and error.reason.
        return XContentHelper.convertToMap(JsonXContent.jsonXContent,
            response.content().toString(StandardCharsets.UTF_8), false);
    }
}
