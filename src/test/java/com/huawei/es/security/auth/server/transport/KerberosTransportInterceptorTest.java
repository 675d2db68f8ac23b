/*
 * Tests the transport interceptor's inbound handler and outbound sender. The setup uses a Signer
 * with one fixed secret, a one-node cluster service on loopback and an AuditLog proxy that records
 * each call's argument array. Each test puts headers into the shared ThreadContext, then receive()
 * passes an empty request from a loopback address through the intercepted handler. The inner
 * handler copies the context headers into handled only if the request gets through, and the
 * channel proxy keeps any exception it is given in failure. The tests then read handled, failure
 * and the third argument of the first audit call.
 */
package com.huawei.es.security.auth.server.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.common.AuthConstants;
import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.auth.server.transport.common.TransportConstant;
import com.huawei.es.security.auth.signer.Signer;
import com.huawei.es.security.auth.signer.SignerSecretProvider;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.Version;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportInterceptor.AsyncSender;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transport authentication of client and node requests, over a Signer with a fixed secret.
 */
public class KerberosTransportInterceptorTest {

    private static final String ACTION = "indices:data/read/search";

    /**
     * One context shared by the interceptor and the tests: headers put here before receive() are
     * the ones the interceptor checks, and handled is this context's header map at the moment the
     * inner handler runs.
     */
    private final ThreadContext threadContext = new ThreadContext(Settings.EMPTY);

    /**
     * The interceptor and signedToken use the same Signer, so tokens signed by the test verify in
     * the interceptor. The provider ignores validity and always returns the same single secret, so
     * no rollover can happen during a test.
     */
    private final Signer signer = new Signer(new SignerSecretProvider() {
        @Override
        public void init(long validity) {
        }

        @Override
        public byte[] getCurrentSecret() {
            return "cluster-secret".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public byte[][] getAllSecrets() {
            return new byte[][] {getCurrentSecret()};
        }
    });

    /**
     * Argument arrays of every AuditLog call, in call order. The tests read index 2 as the
     * outcome: false for a refusal and true for an accepted cookie.
     */
    private final List<Object[]> audits = new ArrayList<>();

    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh interceptor, an
     * empty audits list, and null handled and failure.
     */
    private final KerberosTransportInterceptor interceptor = new KerberosTransportInterceptor(Settings.EMPTY,
        threadContext, clusterService(), (AuditLog) Proxy.newProxyInstance(AuditLog.class.getClassLoader(),
            new Class<?>[] {AuditLog.class}, (proxy, method, args) -> audits.add(args)), signer);

    /**
     * Stays null when the interceptor does not pass the request on.
     */
    private Map<String, String> handled;

    /**
     * Stays null unless the channel proxy received a call with arguments.
     */
    private Exception failure;

    /**
     * The node principal's realm must be the Kerberos default realm, so that it maps to a user.
     */
    @BeforeClass
    public static void setRealm() {
        System.setProperty(AuthConstants.SERVER_DEFAULT_REALM, "EXAMPLE.COM");
        // The JDK takes java.security.krb5.realm and java.security.krb5.kdc as a pair, so both are
        // set and no krb5.conf is needed.
        System.setProperty("java.security.krb5.realm", "EXAMPLE.COM");
        System.setProperty("java.security.krb5.kdc", "localhost");
    }

    @AfterClass
    public static void clearRealm() {
        // Cleared after the class so other test classes in the same JVM do not inherit the realm.
        System.clearProperty(AuthConstants.SERVER_DEFAULT_REALM);
        System.clearProperty("java.security.krb5.realm");
        System.clearProperty("java.security.krb5.kdc");
    }

    public static ClusterService clusterService() {
        Settings settings = Settings.builder().put("node.name", "node-1").build();
        ClusterService clusterService = new ClusterService(settings,
            new ClusterSettings(settings, ClusterSettings.BUILT_IN_CLUSTER_SETTINGS), null);
        DiscoveryNode node = new DiscoveryNode("node-1", new TransportAddress(InetAddress.getLoopbackAddress(), 9300),
            Version.CURRENT);
        // setInitialState gives state() a value without starting the applier.
        clusterService.getClusterApplierService().setInitialState(ClusterState.builder(ClusterName.DEFAULT)
            .nodes(DiscoveryNodes.builder().add(node).localNodeId(node.getId())).build());
        return clusterService;
    }

    /**
     * Hands a request that arrived over the network to the intercepted handler.
     */
    private void receive() throws Exception {
        TransportRequest request = new TransportRequest.Empty();
        request.remoteAddress(new TransportAddress(InetAddress.getLoopbackAddress(), 50000));
        // The arguments are the action, the executor name "same", no forced execution and the real
        // handler. The real handler only captures the headers, so handled is set exactly when the
        // interceptor lets the request through. The task is null.
        interceptor.interceptHandler(ACTION, "same", false, (req, channel, task) -> handled = threadContext.getHeaders())
            .messageReceived(request, (TransportChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransportChannel.class}, (proxy, method, args) -> {
                    // A call with arguments is taken as sendResponse(Exception) and its first
                    // argument is kept. A call without arguments leaves failure as it was and gets
                    // "transport" back.
                    failure = args == null ? failure : (Exception) args[0];
                    return "transport";
                }), null);
    }

    /**
     * A refusal means the handler never ran, the channel got an ElasticsearchSecurityException
     * with status 401, and the first audit call's third argument is false.
     */
    private void assertRefused() {
        assertNull(handled);
        assertEquals(RestStatus.UNAUTHORIZED, ((ElasticsearchSecurityException) failure).status());
        assertEquals(false, audits.get(0)[2]);
    }

    /**
     * The token expires one minute from now and its text carries u=alice, which the tamper test
     * rewrites after signing.
     */
    private String signedToken(String user) {
        AuthenticationToken token = new AuthenticationToken(user, user + "@EXAMPLE.COM", "kerberos");
        token.setExpires(System.currentTimeMillis() + 60000L);
        return signer.sign(token.toString());
    }

    @Test
    public void clientRequestWithoutTokenIsRefused() throws Exception {
        receive();
        assertRefused();
    }

    @Test
    public void tamperedCookieIsRefused() throws Exception {
        // Changing u=alice to u=admin after signing leaves a signature that no longer matches the
        // text, so the cookie must be refused.
        String cookie = KerberosHandler.createAuthCookie(signedToken("alice").replace("u=alice", "u=admin"), null,
            System.currentTimeMillis() + 60000L, true).toString();
        threadContext.putHeader(TransportConstant.CUSTOMISED_COOKIE, cookie);
        receive();
        assertRefused();
    }

    /**
     * The cookie is made as TransportGetTokenAction makes it.
     */
    @Test
    public void cookieFromGetTokenIsAcceptedAndMarked() throws Exception {
        // An untouched signed cookie must pass and have client mode, user, remote address, origin
        // and local node address added to the headers the handler sees.
        String cookie = KerberosHandler.createAuthCookie(signedToken("alice"), null,
            System.currentTimeMillis() + 60000L, true).toString();
        threadContext.putHeader(TransportConstant.CUSTOMISED_COOKIE, cookie);
        receive();
        assertEquals("client", handled.get(TransportConstant.CUSTOMISED_MODE));
        assertEquals("alice", handled.get(TransportConstant.CUSTOMISED_USER));
        assertEquals("127.0.0.1:50000", handled.get(TransportConstant.REMOTE_ADDRESS));
        assertEquals("TRANSPORT", handled.get(TransportConstant.ORIGIN_REQ));
        assertEquals("127.0.0.1:9300", handled.get(TransportConstant.ORIGIN_LOCAL_ADDRESS));
        assertEquals(true, audits.get(0)[2]);
    }

    @Test
    public void requestSentByNodePasses() throws Exception {
        Map<String, String> sent = new HashMap<>();
        // The sender proxy captures the headers present when the interceptor forwards the send.
        // The assertion that follows shows that the node token set for the send does not remain in
        // the caller's context.
        interceptor.interceptSender((AsyncSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AsyncSender.class}, (proxy, method, args) -> {
                sent.putAll(threadContext.getHeaders());
                return null;
            })).sendRequest(null, ACTION, new TransportRequest.Empty(), TransportRequestOptions.EMPTY, null);
        assertNull("the sender's context keeps no node token",
            threadContext.getHeader(TransportConstant.CUSTOMISED_COOKIE_REMOTE));
        // Replaying the captured headers as if they had arrived over the network makes this a
        // request from a node.
        threadContext.putHeader(sent);
        receive();
        // A request from a node is passed on with no client headers added and leaves no audit
        // entry.
        assertTrue(handled.isEmpty());
        assertTrue(audits.isEmpty());
    }
}
