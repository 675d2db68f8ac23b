/*
 * Intercepts each pipelined HTTP request, authenticates it from a signed "es.auth" cookie, Basic
 * credentials or Kerberos SPNEGO, then authorizes it, and only then forwards the original message
 * downstream. A local response object collects status, cookies and the "hw-username" header during
 * those checks. On success, its headers and parsed index, template, pipeline and rollup info are
 * handed to helper handlers inserted after "pipelining", and an audit hook is added. On failure or
 * exception, that local response is written, the channel is closed and the request references are
 * released. The Kerberos executor is a static field shared by every instance, set during
 * construction and cleared by destroy.
 */
package com.huawei.es.security.auth.server;

import com.huawei.es.security.audit.AuditLogUtil;
import com.huawei.es.security.auth.common.AuthenticationExcutor;
import com.huawei.es.security.auth.common.BasicAuthenticationExecutor;
import com.huawei.es.security.auth.common.HttpHelper;
import com.huawei.es.security.auth.common.InitHandlerException;
import com.huawei.es.security.auth.common.KerberosAuthenticationExecutor;
import com.huawei.es.security.auth.signer.Signer;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.handler.BulkSizeChecker;
import com.huawei.es.security.author.parsers.customized.CustomizedAuthorizeTool;
import com.huawei.es.security.author.server.AuthorityLeaderHandler;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.cluster.ClusterStateManager;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.plugin.KerberosPlugin;
import com.huawei.es.security.util.ZkAclUtil;
import com.huawei.solr.security.auth.common.AuthenticationException;
import com.huawei.solr.security.auth.server.AuthenticationToken;
import com.huawei.solr.security.auth.util.SignerException;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpRequest;
import org.elasticsearch.http.netty4.Netty4HttpResponse;
import org.elasticsearch.http.netty4.pipelining.AddHeadersChannelHandler;
import org.elasticsearch.http.netty4.pipelining.UpdateIndexInfo2HiddenIndexChannelHandler;
import org.elasticsearch.http.netty4.pipelining.UpdateIndexInfo2ZKChannelHandler;

/**
 * One instance serves every channel, so per-request data must travel in the request, the local
 * response or the pipeline handlers installed per request, never in instance fields.
 */
@ChannelHandler.Sharable
public class KerberosHandler extends ChannelInboundHandlerAdapter {

    /**
     * Settings key for the cookie Path attribute; when it is unset, cookies are built without a
     * Path.
     */
    public static final String COOKIE_PATH = "cookie.path";

    private static final Logger LOG = Loggers.getLogger(KerberosHandler.class, "KerberosHandler");

    private static final String USER_NAME_KEY = "userName";

    /**
     * Converts between the seconds used in settings and the milliseconds used for token expiry.
     */
    private static final int SECOND_TO_MILLI = 1000;

    /**
     * Static, so every handler instance uses whichever executor the most recent init installed,
     * and destroy on any instance clears it for all.
     */
    private static AuthenticationExcutor authExecutor;

    private final SecurityIndexManager securityIndexManager;

    private final Settings settings;

    private KerberosHttpServerTransport transport;

    private AuthorityLeaderHandler authorityLeaderHandler;

    private Signer signer;

    private BasicAuthenticationExecutor basicAuthenticationExcutor;

    /**
     * Held in milliseconds; getValidity converts it back to seconds.
     */
    private long validity;

    private String cookiePath;

    private BulkSizeChecker bulkSizeChecker;

    public static AuthenticationExcutor getAuthExecutor() {
        return authExecutor;
    }

    /**
     * init runs before signer and authorityLeaderHandler are assigned, so it may rely only on
     * transport; it can throw InitHandlerException or a NumberFormatException from parsing.
     */
    public KerberosHandler(KerberosHttpServerTransport transport, SolrZkClient zkClient, ClusterStateManager clusterStateManager,
                           BulkSizeChecker bulkSizeChecker, Signer signer, SecurityIndexManager securityIndexManager, Settings settings) throws Exception {
        this.transport = transport;
        init();
        this.signer = signer;
        this.authorityLeaderHandler = new AuthorityLeaderHandler(transport, zkClient, clusterStateManager);
        this.bulkSizeChecker = bulkSizeChecker;
        this.securityIndexManager = securityIndexManager;
        this.settings = settings;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg){
        // Only pipelined HTTP requests are checked; any other message passes through untouched.
        if(!(msg instanceof HttpPipelinedRequest)){
            ctx.fireChannelRead(msg);
            return;
        }
        HttpPipelinedRequest pipelinedRequest = (HttpPipelinedRequest) msg;
        Netty4HttpRequest netty4HttpRequest = (Netty4HttpRequest) pipelinedRequest.getDelegateRequest();
        FullHttpRequest request = netty4HttpRequest.nettyRequest();
        // A request that failed decoding skips authentication and is passed on so later handlers
        // can report the decode error.
        if(pipelinedRequest.getInboundException() != null) {
            LOG.error("The request : {} decoder result is failure, cause : {}.",
                    pipelinedRequest.uri(), pipelinedRequest.getInboundException().getCause());
            ctx.fireChannelRead(msg);
            return;
        }
        // Never written on the success path; only headers copied from it by the helper handlers
        // reach the client. On failure it becomes the error response.
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK);
        try {
            // Uses the Content-Length header; if the checker throws, the catch below turns its
            // message into a 500 response.
            if (request.uri().contains("_bulk")) {
                bulkSizeChecker.checkBulkSize(HttpUtil.getContentLength(request));
            }
            // Short-circuit: authorization runs only after authentication succeeded, and either
            // step leaves its failure status and message in response.
            if (doAuthenticate(ctx, request, response) && doAuthorize(request, response)) {
                // add handle to add header after authentication and authorization success.
                readyToAddFutureResponseHeader(ctx, response);
                // add handle to upload indexInfo after intercept the response.
                readyToUpdateIndexInfo(ctx, response);
                AuditLogUtil.readyToAddAuditLog(ctx, netty4HttpRequest, response);
                ctx.fireChannelRead(msg);
            } else {
                whenAuthFailureOrException(ctx, msg, netty4HttpRequest,
                        HttpHelper.buildHttpPipelinedResponseWithOutJson(pipelinedRequest, response));
            }
        } catch (Exception e) {
            LOG.error("Some error occur.", e);
            // Replaces whatever status authentication or authorization set with 500 and the
            // exception message.
            HttpHelper.reBuildResponse(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.getMessage());
            whenAuthFailureOrException(ctx, msg, netty4HttpRequest,
                    HttpHelper.buildHttpPipelinedResponseWithOutJson(pipelinedRequest, response));
        }
    }

    /**
     * The user name comes from the "hw-username" header that generateResponse set after
     * authentication.
     */
    private void readyToUpdateIndexInfo(ChannelHandlerContext ctx, FullHttpResponse response) {
        String userName = response.headers().get("hw-username");
        Map<String, OpType> index2TypeInZk = HttpResponseParser.parseIndex2TypeFromHttpResponse(response);
        Map<String, OpType> template2TypeInZk = HttpResponseParser.parseTemplate2TypeFromHttpResponse(response);
        Map<String, OpType> pipeline2TypeInZk = HttpResponseParser.parsePipeline2TypeFromHttpResponse(response);
        Map<String, OpType> rollup2TypeInZk = HttpResponseParser.parseRollup2TypeFromHttpResponse(response);
        // Nothing is registered without a user name or when all four parsed maps are null or
        // empty.
        if (userName != null && needUpdateIndexInfo(index2TypeInZk, template2TypeInZk, pipeline2TypeInZk, rollup2TypeInZk)) {
            // When Ranger handles authorization, index info is not written to ZooKeeper.
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                readyToUpdateIndexInfo2Zk(ctx, response, userName, index2TypeInZk, template2TypeInZk, pipeline2TypeInZk, rollup2TypeInZk);
            }
            // The hidden-index update is independent of the Ranger check and is gated only by its
            // own setting.
            readyToUpdateIndexInfo2HiddenIndex(ctx, userName, index2TypeInZk, template2TypeInZk, pipeline2TypeInZk, rollup2TypeInZk);
        }
    }

    private void readyToUpdateIndexInfo2HiddenIndex(ChannelHandlerContext ctx, String userName,
                                                    Map<String, OpType> index2TypeInZk, Map<String, OpType> template2TypeInZk,
                                                    Map<String, OpType> pipeline2TypeInZk, Map<String, OpType> rollup2TypeInZk) {
        // Skipped unless the store-security-info plugin setting is true.
        if (!KerberosPlugin.STORE_SECURITY_INFO.get(settings)) {
            return;
        }
        // A handler from an earlier request on this keep-alive channel is removed first, because
        // Netty rejects adding a second handler under an existing name.
        if (ctx.pipeline().get("update-index-security-info") != null) {
            ctx.pipeline().remove("update-index-security-info");
        }
        // Placed directly after the ZooKeeper update handler when that one is installed, otherwise
        // directly after "pipelining".
        if (ctx.pipeline().get("update-indexInfo") != null) {
            ctx.pipeline().addAfter("update-indexInfo",
                    "update-index-security-info",
                    new UpdateIndexInfo2HiddenIndexChannelHandler(securityIndexManager, userName, index2TypeInZk,
                            template2TypeInZk, pipeline2TypeInZk, rollup2TypeInZk));
        } else {
            ctx.pipeline().addAfter("pipelining",
                    "update-index-security-info",
                    new UpdateIndexInfo2HiddenIndexChannelHandler(securityIndexManager, userName, index2TypeInZk,
                            template2TypeInZk, pipeline2TypeInZk, rollup2TypeInZk));
        }
    }

    /**
     * Records the failure in the audit log, then sends the error and closes the connection.
     */
    public static void whenAuthFailureOrException(ChannelHandlerContext ctx, Object msg, Netty4HttpRequest request, HttpPipelinedResponse response) {
        AuditLogUtil.writeAuditlogWhenAuthFailure(ctx, request, (Netty4HttpResponse) response.getDelegateRequest());
        releaseReference(ctx, msg, request, response);
    }

    /**
     * Closes the channel once the write completes and releases both the wrapped request and the
     * original message, since neither is forwarded downstream.
     */
    public static void releaseReference(ChannelHandlerContext ctx, Object msg, Netty4HttpRequest request, HttpPipelinedResponse response) {
        ChannelFuture future = ctx.channel().writeAndFlush(response);
        if (future != null) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
        request.release();
        if (null != msg) {
            ReferenceCountUtil.release(msg);
        }
    }

    /**
     * The customized tool decides per request whether it authorizes the request itself or leaves
     * it to the leader handler.
     */
    private boolean doAuthorize(final FullHttpRequest request, FullHttpResponse response) {
        if (CustomizedAuthorizeTool.isDoAuthorizeByUserOrDefault(request)) {
            return CustomizedAuthorizeTool.doAuthorize(request, response);
        } else {
            return authorityLeaderHandler.doAuthorize(request, response);
        }
    }

    /**
     * True when at least one map is non-null and non-empty; for example, four null maps give
     * false, and one non-empty template map gives true.
     */
    public static boolean needUpdateIndexInfo(Map<String, OpType> indexInfo, Map<String, OpType> templateInfo,
                                              Map<String, OpType> pipelineInfo, Map<String, OpType> rollupInfo) {
        return (indexInfo != null && !indexInfo.isEmpty())
                || (templateInfo != null && !templateInfo.isEmpty())
                || (pipelineInfo != null && !pipelineInfo.isEmpty())
                || (rollupInfo != null && !rollupInfo.isEmpty());
    }

    private void readyToUpdateIndexInfo2Zk(ChannelHandlerContext ctx, FullHttpResponse response, String userName,
                                                    Map<String, OpType> index2TypeInZk, Map<String, OpType> template2TypeInZk,
                                                    Map<String, OpType> pipeline2TypeInZk, Map<String, OpType> rollup2Type){
        // Drops the handler left by a previous request so the new one can reuse the name.
        if (ctx.pipeline().get("update-indexInfo") != null) {
            LOG.debug("Remove old handler : {}.", "update-indexInfo");
            ctx.pipeline().remove("update-indexInfo");
        }
        // Check that the index owner path exists before registering the handler.
        try {
            // When the index-owner path is absent, the local response is rewritten to 503 and no
            // ZooKeeper handler is registered.
            if(!authorityLeaderHandler.getZkClient().exists(AuthorityConstants.ES_AUTHOR_INDEXOWNER_ZKPATH_DEFAULT, false)){
                setResponseWhenZookeeperUnavailable(response);
                return;
            }
        } catch (KeeperException | InterruptedException e) {
            // Any failure while the session is still open counts as ZooKeeper being unavailable;
            // only a CLOSED session leads to a new client being built and stored on
            // authorityLeaderHandler before registering.
            if(authorityLeaderHandler.getZkClient().getSolrZooKeeper().getState() != ZooKeeper.States.CLOSED) {
                LOG.error("Test Zk failed.", e);
                setResponseWhenZookeeperUnavailable(response);
                return;
            }
            LOG.error("Test Zk failed, because keeper was closed, will create a new one.");
            SolrZkClient zkClient = ZkAclUtil.getNewZkClient(authorityLeaderHandler.getZkClient());
            authorityLeaderHandler.setZkClient(zkClient);
        }
        LOG.debug("Add new handler named as {}.", "update-indexInfo");
        // Uses the client read again after the catch, so a client rebuilt above is the one the
        // handler writes with.
        ctx.pipeline().addAfter("pipelining", "update-indexInfo",
                new UpdateIndexInfo2ZKChannelHandler(authorityLeaderHandler.getZkClient(), userName, index2TypeInZk,
                        template2TypeInZk, pipeline2TypeInZk, rollup2Type));
    }

    private static void setResponseWhenZookeeperUnavailable(FullHttpResponse response) {
        String errorMessage = "Zookeeper service is unavailable.";
        LOG.error(errorMessage);
        HttpHelper.reBuildResponse(response, HttpResponseStatus.SERVICE_UNAVAILABLE, errorMessage);
    }

    /**
     * Copies the first value of Set-Cookie, WWW-Authenticate and Server from the local response,
     * so an AddHeadersChannelHandler can put them on the response produced downstream.
     */
    private void readyToAddFutureResponseHeader(ChannelHandlerContext ctx, FullHttpResponse response) {
        String[] needAddHeaders = {HttpHeaderNames.SET_COOKIE.toString(), HttpHeaderNames.WWW_AUTHENTICATE.toString(),
                HttpHeaderNames.SERVER.toString()};
        Map<String, String> futureResponseHeader = new HashMap<>();
        for (String headName : needAddHeaders) {
            if (null != response.headers().get(headName)) {
                futureResponseHeader.put(headName, response.headers().get(headName));
            }
        }
        // When none of the three headers is present, no handler is added or removed.
        if (!futureResponseHeader.isEmpty()) {
            if (ctx.pipeline().get("add-headers") != null) {
                LOG.debug("remove old handler : {}. ", "add-headers");
                ctx.pipeline().remove("add-headers");
            }
            LOG.debug("need to add [{}] headers to future response.", futureResponseHeader.size());
            ctx.pipeline().addAfter("pipelining", "add-headers",
                    new AddHeadersChannelHandler(futureResponseHeader));
        }
    }

     private void init() throws InitHandlerException {
        Settings settings = transport.settings();

        // The setting is in seconds and defaults to 36000, so the stored value is 36,000,000 ms; a
        // non-numeric setting throws NumberFormatException here.
        validity = Long.parseLong(settings.get("token.validity", "36000")) * SECOND_TO_MILLI;
        // getValidity turns the value back into seconds, so the Basic executor also receives
        // milliseconds: 36000 * 1000 = 36,000,000.
        basicAuthenticationExcutor = new BasicAuthenticationExecutor(getValidity() * SECOND_TO_MILLI);
        // Any executor setup failure is logged and rethrown as InitHandlerException, which aborts
        // construction.
        try {
            initializeAuthHandler(settings);
        } catch (Exception ex) {
            LOG.error("Failed to init the authentication filter and signer secret provider for exception.", ex);
            throw new InitHandlerException(ex.getMessage(), ex);
        }
        cookiePath = settings.get(COOKIE_PATH, null);

        // Loads the customized-authorization settings from the same transport settings.
        CustomizedAuthorizeTool.initCustomizedAuthorizeSettings(settings);
    }

    /**
     * Replaces the static executor; reflective failures and any other exception from init reach
     * init, which wraps them.
     */
    private void initializeAuthHandler(Settings settings) throws Exception {
        try {
            authExecutor = new KerberosAuthenticationExecutor();
            authExecutor.init(settings);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            throw new InitHandlerException(ex.getMessage(), ex);
        }
    }

    /**
     * Seconds, for example 36,000,000 ms gives 36000.
     */
    protected long getValidity() {
        return validity / SECOND_TO_MILLI;
    }

    protected String getCookiePath() {
        return cookiePath;
    }

    /**
     * Destroys and clears the shared static executor, so later requests on any instance would find
     * it null.
     */
    public void destroy() {
        if (authExecutor != null) {
            authExecutor.destroy();
            authExecutor = null;
        }
    }

    /**
     * Returns null when no "es.auth" cookie exists, which makes the caller run a fresh
     * authentication. A bad signature, wrong token type or expired token throws
     * AuthenticationException instead.
     */
    protected AuthenticationToken getToken(FullHttpRequest request, String authType)throws AuthenticationException {
        AuthenticationToken token = null;
        String tokenStr = null;
        Set<Cookie> cookieSet = HttpHelper.getCookies(request);
        if (cookieSet != null) {
            // Only the first cookie named "es.auth" is used; its value must pass signature
            // verification before it is parsed.
            for (Cookie c: cookieSet) {
                if (c.name().equals("es.auth")) {
                    tokenStr = c.value();
                    try {
                        tokenStr = this.signer.verifyAndExtract(tokenStr);
                    } catch (SignerException ex) {
                        throw new AuthenticationException(ex);
                    }
                    break;
                }
            }
        }
        if (tokenStr != null) {
            token = AuthenticationToken.parse(tokenStr);
            String tokenType = token.getType();
            // For "Unknown", a token from either the Kerberos or the Basic executor is accepted;
            // otherwise the token type must equal authType exactly.
            if ("Unknown".equals(authType)) {
                // accept either a Kerberos or a Basic token when the auth type is unknown
                if (!tokenType.equals(authExecutor.getType()) && !tokenType.equals(basicAuthenticationExcutor.getType())) {
                    throw new AuthenticationException(String.format(Locale.ROOT, "Invalid AuthenticationToken type, the token type is : %s", tokenType));
                }
            } else {
                if (!tokenType.equals(authType)) {
                    throw new AuthenticationException(String.format(Locale.ROOT,
                            "Invalid AuthenticationToken type, the token type is : %s, the auty type is %s", tokenType, authType));
                }
            }
            if (token.isExpired()) {
                throw new AuthenticationException(String.format(Locale.ROOT, "AuthenticationToken expired, the token expires time is : %s", token.getExpires()));
            }
        }
        return token;
    }

    /**
     * Returns true on success. On failure, response already holds the final status and message
     * built by generateResponse. A rejected cookie ends the call early with 401, and an exception
     * from an executor gives 403.
     */
    public boolean doAuthenticate(ChannelHandlerContext ctx, FullHttpRequest request, FullHttpResponse response) throws IOException {
        FullHttpRequest currentRequest = request;
        String kibanaUser = request.headers().get("custom-proxy-username");
        boolean isAuthenticationSuccess = false;
        HttpResponseStatus httpResponseStatus = HttpResponseStatus.UNAUTHORIZED;
        AuthenticationException authenticationEx = null;
        AuthenticationToken token = null;
        String authType = HttpHelper.getAuthType(currentRequest.headers().get("Authorization"));
        // A non-empty proxy user header forces Basic: any existing Authorization header is
        // replaced by "Basic " plus the header value, used as given.
        if (kibanaUser != null && !kibanaUser.isEmpty() && !authType.startsWith("Basic")) {
            authType = "Basic";
            currentRequest.headers().remove("Authorization");
            currentRequest.headers().add("Authorization", "Basic " + kibanaUser);
        }
        try {
            boolean isNewToken = false;
            try {
                token = getToken(currentRequest, authType);
            } catch (AuthenticationException ex) {
                LOG.warn("AuthenticationToken ignored: {}.", ex.getMessage());
                // Setting WWW-Authenticate makes generateResponse keep status 401 instead of
                // lowering it to 403.
                response.headers().set("WWW-Authenticate", authType);
                generateResponse(currentRequest, response, isAuthenticationSuccess, httpResponseStatus, ex, KerberosPlugin.isRestSslEnable(), token);
                return isAuthenticationSuccess;
            }
            if (token == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Request [{}] triggering authentication and Method [{}]", currentRequest.uri(), currentRequest.method());
                }
                // Any type other than "Basic", "Unknown" included, goes to the Kerberos executor.
                if ("Basic".equals(authType)) {
                    token = basicAuthenticationExcutor.authenticate(currentRequest, response);
                } else {
                    //support kerberos SPNEGO
                    token = authExecutor.authenticate(currentRequest, response);
                }

                // Expiry is reset to now plus validity, for example now + 36000 * 1000 ms, unless
                // the token is anonymous or has expiry 0; the user name is also copied into a
                // "userName" request header.
                if (token != null && token.getExpires() != 0L && token != AuthenticationToken.ANONYMOUS) {
                    token.setExpires(System.currentTimeMillis() + getValidity() * SECOND_TO_MILLI);
                    currentRequest.headers().add(USER_NAME_KEY, token.getUserName());
                }
                // Set even when authentication returned null, which leaves isAuthenticationSuccess
                // false and the status at 401.
                isNewToken = true;
            }
            if (token != null) {
                isAuthenticationSuccess = true;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Request [{}] authenticated", currentRequest.uri());
                }

                currentRequest = new DefaultFullHttpRequest(currentRequest.protocolVersion(), currentRequest.method(), currentRequest.uri()) {};
                // add cookie header to response if token is valid
                if (isNewToken && !token.isExpired() && token != AuthenticationToken.ANONYMOUS) {
                    String signedToken = this.signer.sign(token.toString());
                    createAuthCookie(response, signedToken, getCookiePath(), token.getExpires(), KerberosPlugin.isRestSslEnable());
                }
            }
        } catch (AuthenticationException ex) {
            // Executor failures become 403 carrying the exception message.
            httpResponseStatus = HttpResponseStatus.FORBIDDEN;
            authenticationEx = ex;
            LOG.warn("Authentication exception:", ex);
        }
        generateResponse(currentRequest, response, isAuthenticationSuccess, httpResponseStatus, authenticationEx, KerberosPlugin.isRestSslEnable(), token);
        return isAuthenticationSuccess;
    }

    /**
     * On failure the cookie is cleared and the response body is rebuilt. On success the response
     * is left as the executors set it. In both cases the token's user name, when present, is added
     * as "hw-username".
     */
    private void generateResponse(FullHttpRequest request, FullHttpResponse response, boolean isAuthenticationSuccess,
                                  HttpResponseStatus status, AuthenticationException authenticationEx, boolean isHttps, AuthenticationToken token) {
        if (!isAuthenticationSuccess) {
            // An empty value with expiry 0 produces "Expires=Thu, 01-Jan-1970 00:00:00 GMT", which
            // deletes the browser's cookie.
            createAuthCookie(response, "", getCookiePath(), 0L, isHttps);
            // 401 survives only when a WWW-Authenticate challenge is present; for example, a null
            // token with no challenge header becomes 403 "Authentication required".
            if (status.code() == HttpResponseStatus.UNAUTHORIZED.code() &&
                    !response.headers().contains("WWW-Authenticate")) {
                status = HttpResponseStatus.FORBIDDEN;
            }
            String message = (authenticationEx == null) ? "Authentication required" : authenticationEx.getMessage();
            HttpHelper.reBuildResponse(response, status, message);
        }
        if (token != null && token.getUserName() != null) {
            response.headers().add("hw-username", token.getUserName());
        }
    }

    /**
     * Adds HttpOnly to the built cookie and appends it as a new Set-Cookie header, keeping any
     * existing ones.
     */
    public static void createAuthCookie(FullHttpResponse resp, String token, String path, long expires, boolean isSecure) {
        StringBuilder stringBuilder = createAuthCookie(token, path, expires, isSecure);
        stringBuilder.append("; HttpOnly");
        resp.headers().add("Set-Cookie", stringBuilder.toString());
    }

    /**
     * For example, token "abc", path "/", expiry 0 and isSecure false give: es.auth="abc"; Path=/;
     * Expires=Thu, 01-Jan-1970 00:00:00 GMT.
     */
    public static StringBuilder createAuthCookie(String token, String path, long expires, boolean isSecure) {
        StringBuilder stringBuilder = new StringBuilder("es.auth").append("=");
        // A null or empty token leaves the value empty, as in "es.auth=".
        if (token != null && token.length() > 0) {
            stringBuilder.append("\"").append(token).append("\"");
        }
        if (path != null) {
            stringBuilder.append("; Path=").append(path);
        }
        // A negative expiry omits Expires entirely; 0 is kept and formatted as the epoch.
        if (expires >= 0L) {
            Date date = new Date(expires);
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe
            // and this method is called concurrently from a shared handler.
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            stringBuilder.append("; Expires=").append(df.format(date));
        }
        if (isSecure) {
            stringBuilder.append("; Secure");
        }
        return stringBuilder;
    }
}
