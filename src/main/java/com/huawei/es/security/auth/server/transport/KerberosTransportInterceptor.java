package com.huawei.es.security.auth.server.transport;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.common.AuthConstants;
import com.huawei.es.security.auth.common.HttpHelper;
import com.huawei.es.security.auth.common.KerberosUtil;
import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.auth.server.transport.actions.AuthenticateAction;
import com.huawei.es.security.auth.server.transport.common.TransportConstant;
import com.huawei.es.security.auth.server.transport.common.TransportUtils;
import com.huawei.es.security.auth.signer.Signer;
import com.huawei.solr.security.auth.common.AuthenticationException;
import com.huawei.solr.security.auth.server.AuthenticationToken;
import com.huawei.solr.security.auth.util.SignerException;

import io.netty.handler.codec.http.cookie.Cookie;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.action.admin.cluster.node.liveness.TransportLivenessAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.CheckedRunnable;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

/**
 * Transport authentication of the secured mode.
 *
 * <p>Every request this node sends carries, in hw.transport.cookie.remote, a token of the node
 * principal signed with the cluster's shared secret; a request carrying a valid one comes from a
 * node of the cluster and passes. Any other request that arrives over the network comes from a
 * transport client and must carry the es.auth cookie of cluster:token/get in hw.transport.cookie,
 * or a Kerberos authorization in hw.transport.authorization. An accepted client request is marked
 * with the headers the action filter, the audit log and KerberosUpdateInfoHandler read; any other
 * is answered with 401.
 */
public class KerberosTransportInterceptor implements TransportInterceptor {

    /**
     * Turns the token check off; requests then pass unmarked.
     */
    public static final Setting<Boolean> SKIP_CHECK_TOKEN = Setting.boolSetting("skip.check.token", false,
        Setting.Property.NodeScope);

    private static final Logger LOG = LogManager.getLogger(KerberosTransportInterceptor.class);

    private static final String CLIENT_MODE = "client";

    private static final String NETWORK_CHANNEL_TYPE = "transport";

    /**
     * A client needs these before it has a token: the connection handshake, the liveness check,
     * and the token and realm actions.
     */
    private static final Set<String> ACTIONS_WITHOUT_TOKEN = new HashSet<>(Arrays.asList(
        TransportService.HANDSHAKE_ACTION_NAME, TransportLivenessAction.NAME, "cluster:token/get",
        "server:serverrealm/get", AuthenticateAction.NAME));

    private final ThreadContext threadContext;

    private final ClusterService clusterService;

    private final AuditLog auditLog;

    private final Signer signer;

    private final boolean skipCheckToken;

    private final long validity;

    private AuthenticationToken nodeToken;

    private String signedNodeToken;

    public KerberosTransportInterceptor(Settings settings, ThreadContext threadContext, ClusterService clusterService,
        AuditLog auditLog, Signer signer) {
        this.threadContext = threadContext;
        this.clusterService = clusterService;
        this.auditLog = auditLog;
        this.signer = signer;
        this.skipCheckToken = SKIP_CHECK_TOKEN.get(settings);
        this.validity = Long.parseLong(settings.get("token.validity", "36000")) * 1000L;
    }

    /**
     * Adds the node token unless the context already has one, and hands the response to the
     * caller's own context, so that no node token stays behind in it.
     */
    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action,
                TransportRequest request, TransportRequestOptions options, TransportResponseHandler<T> handler) {
                Supplier<ThreadContext.StoredContext> original = threadContext.newRestorableContext(true);
                try (ThreadContext.StoredContext ignore = threadContext.newStoredContext(true)) {
                    TransportUtils.putHeaderIfNonExisting(threadContext, TransportConstant.CUSTOMISED_COOKIE_REMOTE,
                        getSignedNodeToken());
                    sender.sendRequest(connection, action, request, options,
                        new TransportService.ContextRestoreResponseHandler<>(original, handler));
                }
            }
        };
    }

    @Override
    public <T extends TransportRequest> TransportRequestHandler<T> interceptHandler(String action, String executor,
        boolean forceExecution, TransportRequestHandler<T> actualHandler) {
        return (request, channel, task) -> {
            // The sender's node token is dropped here, so that it goes no further than one hop.
            Map<String, String> headers = new HashMap<>(threadContext.getHeaders());
            String remoteNodeToken = headers.remove(TransportConstant.CUSTOMISED_COOKIE_REMOTE);
            if (skipCheckToken || ACTIONS_WITHOUT_TOKEN.contains(action)
                || !NETWORK_CHANNEL_TYPE.equals(channel.getChannelType()) || isNodeToken(remoteNodeToken)) {
                if (remoteNodeToken == null) {
                    actualHandler.messageReceived(request, channel, task);
                } else {
                    runWithHeaders(headers, () -> actualHandler.messageReceived(request, channel, task));
                }
                return;
            }
            AuthenticationToken token = authenticateClient();
            headers.put(TransportConstant.REMOTE_ADDRESS, String.valueOf(request.remoteAddress()));
            headers.put(TransportConstant.ORIGIN_REQ, AuditLog.OriginReq.TRANSPORT.toString());
            if (token == null) {
                runWithHeaders(headers, () -> {
                    auditLog.logTransportAuthenticate(action, null, false);
                    channel.sendResponse(new ElasticsearchSecurityException(
                        "Transport request [{}] requires a valid token.", RestStatus.UNAUTHORIZED, action));
                });
                return;
            }
            DiscoveryNode localNode = clusterService.localNode();
            headers.put(TransportConstant.CUSTOMISED_MODE, CLIENT_MODE);
            headers.put(TransportConstant.CUSTOMISED_USER, token.getUserName());
            headers.put(TransportConstant.ORIGIN_LOCAL_ADDRESS,
                localNode.getHostAddress() + ":" + localNode.getAddress().getPort());
            runWithHeaders(headers, () -> {
                auditLog.logTransportAuthenticate(action, token.getUserName(), true);
                actualHandler.messageReceived(request, channel, task);
            });
        };
    }

    /**
     * Runs the step in a context that holds exactly these headers; headers a client sent under the
     * same names are replaced.
     */
    private void runWithHeaders(Map<String, String> headers, CheckedRunnable<Exception> step) throws Exception {
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            // stashContext keeps X-Opaque-Id, so headers already present are skipped.
            headers.forEach((key, value) -> TransportUtils.putHeaderIfNonExisting(threadContext, key, value));
            step.run();
        }
    }

    /**
     * The node token is renewed, and signed again, once it comes close to expiry.
     */
    private synchronized AuthenticationToken getNodeToken() {
        if (nodeToken == null || KerberosUtil.isAlmostExpired(nodeToken, validity)) {
            try {
                AuthenticationToken token = KerberosUtil.generateAuthenticationToken();
                token.setExpires(System.currentTimeMillis() + validity);
                signedNodeToken = signer.sign(token.toString());
                nodeToken = token;
            } catch (IOException e) {
                throw new ElasticsearchException("Unable to generate the node token.", e);
            }
        }
        return nodeToken;
    }

    private synchronized String getSignedNodeToken() {
        getNodeToken();
        return signedNodeToken;
    }

    /**
     * A node token is one signed with the cluster's secret, not expired, for the user that the
     * node principal maps to.
     */
    private boolean isNodeToken(String signed) {
        if (signed == null) {
            return false;
        }
        try {
            AuthenticationToken token = AuthenticationToken.parse(signer.verifyAndExtract(signed));
            return !token.isExpired() && getNodeToken().getUserName().equals(token.getUserName());
        } catch (SignerException | AuthenticationException e) {
            LOG.warn("Invalid node token: {}.", e.getMessage());
            return false;
        }
    }

    /**
     * Returns null when the request carries no valid token.
     */
    private AuthenticationToken authenticateClient() {
        try {
            String cookie = threadContext.getHeader(TransportConstant.CUSTOMISED_COOKIE);
            if (cookie != null) {
                return verifyCookie(cookie);
            }
            if (threadContext.getHeader(TransportConstant.CUSTOMISED_AUTHORIZATION) != null
                && KerberosHandler.getAuthExecutor() != null) {
                AuthenticationToken token = KerberosHandler.getAuthExecutor().authenticate(threadContext);
                return token == AuthenticationToken.ANONYMOUS ? null : token;
            }
        } catch (IOException | AuthenticationException e) {
            LOG.warn("Transport authentication failed: {}.", e.getMessage());
        }
        return null;
    }

    private AuthenticationToken verifyCookie(String cookie) throws AuthenticationException {
        for (Cookie c : HttpHelper.getCookies(cookie)) {
            if (AuthConstants.AUTH_COOKIE.equals(c.name())) {
                AuthenticationToken token;
                try {
                    token = AuthenticationToken.parse(signer.verifyAndExtract(c.value()));
                } catch (SignerException e) {
                    throw new AuthenticationException(e);
                }
                if (token.isExpired()) {
                    throw new AuthenticationException("AuthenticationToken expired at " + token.getExpires());
                }
                return token;
            }
        }
        throw new AuthenticationException("No " + AuthConstants.AUTH_COOKIE + " cookie in "
            + TransportConstant.CUSTOMISED_COOKIE);
    }
}
