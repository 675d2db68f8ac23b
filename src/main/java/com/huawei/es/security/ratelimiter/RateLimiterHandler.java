/*
 * Netty handler that, when enabled, checks each pipelined HTTP request before passing it down the
 * pipeline. It first rejects the request if the cluster state shows no master or unrecovered
 * metadata, then takes one permit from a Guava RateLimiter, waiting when the rate is exceeded.
 * Because the class is marked sharable, that one limiter is shared by every channel the instance
 * serves. The switch and the two limits are read from settings when the handler is built and kept
 * current by dynamic-setting consumers. The limiter's own rate is brought up to date on each
 * throttled request. A caught circuit-breaking, cluster-block or no-master exception becomes a 429
 * or 503 response that is handed to KerberosHandler in place of the request.
 */
package com.huawei.es.security.ratelimiter;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.RateLimiter;
import com.huawei.es.security.auth.common.HttpHelper;
import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.cluster.ClusterStateManager;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlocks;
import org.elasticsearch.cluster.coordination.NoMasterBlockService;
import org.elasticsearch.common.breaker.CircuitBreakingException;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.discovery.MasterNotDiscoveredException;
import org.elasticsearch.gateway.GatewayService;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.netty4.Netty4HttpRequest;

/**
 * rate limiter handler.
 */
@ChannelHandler.Sharable
public class RateLimiterHandler extends ChannelDuplexHandler {

    /**
     * logger of RateLimiterHandler.
     */
    private static final Logger logger = LogManager.getLogger(RateLimiterHandler.class);

    /**
     * use google guava rate limiter for throttling.
     */
    private RateLimiter rateLimiter;

    /**
     * switch for rate limiter.
     */
    public static final Setting<Boolean> RATE_LIMITER_SWITCH
            = Setting.boolSetting("rate.limiter.enable", false, Setting.Property.Dynamic,
            Setting.Property.NodeScope);

    /**
     * permits per second.
     */
    public static final Setting<Integer> PERMITS_NODE_PER_SECOND
            = Setting.intSetting("rate.limiter.node.max_qps", 100, 1, 10000,
            Setting.Property.Dynamic, Setting.Property.NodeScope);

    /**
     * permits per second.
     */
    public static final Setting<Integer> PERMITS_CLIENT_PER_SECOND
            = Setting.intSetting("rate.limiter.client.max_qps", 200, 1, 10000,
            Setting.Property.Dynamic, Setting.Property.NodeScope);


    /**
     * cluster state manager.
     */
    private ClusterStateManager clusterStateManager;

    /**
     * Read on every request and written by the settings-update consumer, hence volatile; when
     * false, channelRead forwards every message untouched.
     */
    private volatile boolean rateLimitEnable;

    /**
     * Limit used when the local node is not a client node; it is also the limiter's starting rate.
     */
    private volatile int permitsNodePerSecond;

    /**
     * Limit used instead when ClusterStateManager reports the local node as a client.
     */
    private volatile int permitsClientPerSecond;


    /**
     * Registers the three update consumers so later dynamic changes reach the volatile fields
     * without rebuilding the handler.
     */
    public RateLimiterHandler(ClusterStateManager clusterStateManager,
                              Settings settings, ClusterSettings clusterSettings) {
        this.clusterStateManager = clusterStateManager;
        rateLimitEnable = RATE_LIMITER_SWITCH.get(settings);
        permitsNodePerSecond = PERMITS_NODE_PER_SECOND.get(settings);
        permitsClientPerSecond = PERMITS_CLIENT_PER_SECOND.get(settings);

        clusterSettings.addSettingsUpdateConsumer(RATE_LIMITER_SWITCH, this::setRateLimiterSwitch);
        clusterSettings.addSettingsUpdateConsumer(PERMITS_NODE_PER_SECOND, this::setPermitsNodePerSecond);
        clusterSettings.addSettingsUpdateConsumer(PERMITS_CLIENT_PER_SECOND, this::setPermitsClientPerSecond);

        // The limiter starts at the node rate even on a client node; breakerWhenRequestIsHuge
        // moves it to the client rate on the first throttled request, e.g. from 100 to the default
        // 200.
        rateLimiter = RateLimiter.create(permitsNodePerSecond);
    }

    private void setRateLimiterSwitch(boolean limiterSwitch) {
        this.rateLimitEnable = limiterSwitch;
    }

    private void setPermitsNodePerSecond(int permitsNodePerSecond) {
        this.permitsNodePerSecond = permitsNodePerSecond;
    }

    private void setPermitsClientPerSecond(int permitsClientPerSecond) {
        this.permitsClientPerSecond = permitsClientPerSecond;
    }

    /**
     * Chooses the client or node limit from the local node's role at call time, so a role change
     * takes effect on the next request.
     */
    private int getPermitsPerSecond() {
        int permitsPerSecond;
        if (clusterStateManager.isLocalNodeAsClient()) {
            permitsPerSecond = permitsClientPerSecond;
        } else {
            permitsPerSecond = permitsNodePerSecond;
        }
        // A non-positive value falls back to the limiter's current rate, which leaves the rate
        // unchanged.
        if (permitsPerSecond <= 0) {
            permitsPerSecond = (int) rateLimiter.getRate();
        }
        return permitsPerSecond;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Only pipelined HTTP requests are checked; other messages, and every message while the
        // switch is off, pass straight through.
        if (rateLimitEnable && msg instanceof HttpPipelinedRequest) {
            HttpPipelinedRequest pipelinedRequest = (HttpPipelinedRequest) msg;
            // The delegate is cast to the Netty request so its protocol version is available if a
            // rejection response has to be built.
            Netty4HttpRequest netty4HttpRequest = (Netty4HttpRequest) pipelinedRequest.getDelegateRequest();
            try {
                // 如果集群不可用或者启动中，快速返回
                rejectRequestWhenBlock();
                // 流量控制
                breakerWhenRequestIsHuge();
                // Reached only after both checks pass; the block check runs first, so a request to
                // an unavailable cluster is refused without waiting for a permit.
                ctx.fireChannelRead(msg);
            } catch (CircuitBreakingException | ClusterBlockException | MasterNotDiscoveredException e) {
                // A rejected request is not forwarded; the error response takes its place.
                dealWithRateLimiterException(ctx, msg, netty4HttpRequest, pipelinedRequest, e);
            }
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Builds a 503 response for the request's HTTP version, then sets its status and body from the
     * exception: 429 for circuit breaking, 503 for a cluster block or a missing master.
     */
    private void dealWithRateLimiterException(ChannelHandlerContext ctx, Object msg,
                                              Netty4HttpRequest netty4HttpRequest,
                                              HttpPipelinedRequest pipelinedRequest, Exception ex) {
        FullHttpRequest request = netty4HttpRequest.nettyRequest();
        FullHttpResponse response =
                new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.SERVICE_UNAVAILABLE);
        if (ex instanceof CircuitBreakingException) {
            HttpHelper.reBuildResponse(response, HttpResponseStatus.TOO_MANY_REQUESTS, ex.getMessage());
        } else if (ex instanceof ClusterBlockException || ex instanceof MasterNotDiscoveredException) {
            HttpHelper.reBuildResponse(response, HttpResponseStatus.SERVICE_UNAVAILABLE, ex.getMessage());
        } else {
            logger.error("RateLimiterHandler has error occurred:", ex);
            HttpHelper.reBuildResponse(response, HttpResponseStatus.SERVICE_UNAVAILABLE, ex.getMessage());
        }

        // The response is wrapped together with the pipelined request before being passed, with
        // the original message, to KerberosHandler.
        KerberosHandler.whenAuthFailureOrException(ctx, msg, netty4HttpRequest,
                HttpHelper.buildHttpPipelinedResponseWithOutJson(pipelinedRequest, response));
    }


    /**
     * 流量控制：按照当前配置的每秒许可数获取令牌，超出速率时等待.
     */
    void breakerWhenRequestIsHuge() {
        // 有些情况下permitsPerSecond会动态修改,RateLimiter不会自动动态变化
        int permitsPerSecond = getPermitsPerSecond();
        // The int limit is compared with the limiter's double rate, and setRate applies it on a
        // mismatch. For example, changing the node limit from 100 to 50 makes the next request set
        // 50 and log the change once; later requests then see 50.0 and skip this step.
        if (permitsPerSecond != rateLimiter.getRate()) {
            rateLimiter.setRate(permitsPerSecond);
            logger.info("PermitsPerSecond changed, the new value is :{}.", permitsPerSecond);
        }

        // acquire blocks the calling thread until a permit is free and returns the time slept in
        // seconds, or 0.0 when no wait was needed.
        double waitTime = rateLimiter.acquire(1);
        logger.debug("Wait {} ms for this request.", waitTime);
    }

    /**
     * 集群状态为空或者存在id为2的全局block时，抛出MasterNotDiscoveredException，返回503
     * 存在元数据未恢复的block时，抛出ClusterBlockException，返回503
     */
    void rejectRequestWhenBlock() {

        // Uses whatever cluster state ClusterStateManager holds at this moment.
        ClusterState state = clusterStateManager.getClusterState();
        ClusterBlocks blocks = state.blocks();
        // An empty state and the global no-master block both mean no elected master is known.
        if (state.equals(ClusterState.EMPTY_STATE)
                || blocks.hasGlobalBlockWithId(NoMasterBlockService.NO_MASTER_BLOCK_ID)) {
            throw new MasterNotDiscoveredException("Master not discovered or blocked");
        }

        // Metadata has not yet been recovered by the gateway; this is checked after the master
        // test, so a missing master is reported first.
        if (blocks.hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            throw new ClusterBlockException(Sets.newHashSet(GatewayService.STATE_NOT_RECOVERED_BLOCK));
        }
    }

}
