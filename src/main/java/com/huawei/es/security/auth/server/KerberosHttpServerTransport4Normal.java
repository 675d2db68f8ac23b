/*
 * Netty HTTP transport for normal mode that adds a bulk-size check and rate limiting to each
 * channel. The constructor publishes the node settings to AuthorityConstants and builds one
 * RateLimiterHandler and one BulkSizeChecker from them. configureServerChannelHandler returns an
 * inner channel handler. That handler wraps the checker in a single KerberosHandler4Normal and
 * adds it, with the rate limiter, to every new channel.
 */
package com.huawei.es.security.auth.server;

import com.huawei.es.security.author.handler.BulkSizeChecker;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.cluster.ClusterStateManager;
import com.huawei.es.security.ratelimiter.RateLimiterHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.http.HttpHandlingSettings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.http.netty4.Netty4HttpServerTransport;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.SharedGroupFactory;

/**
 * Http server transport for normal mode, adds bulk size checks and rate limiting.
 */
public class KerberosHttpServerTransport4Normal extends Netty4HttpServerTransport {

    private final ThreadContext threadContext;
    private final HttpHandlingSettings handlingSettings;

    private RateLimiterHandler rateLimiterHandler;
    private BulkSizeChecker bulkSizeChecker;

    public KerberosHttpServerTransport4Normal(Settings settings, NetworkService networkService, BigArrays bigArrays,
                                              ThreadPool threadPool, NamedXContentRegistry xContentRegistry,
                                              HttpServerTransport.Dispatcher dispatcher, ClusterStateManager clusterStateManager,
                                              ClusterSettings clusterSettings) {
        // The event-loop group factory gets empty settings, not the node settings passed in.
        super(settings, networkService, bigArrays, threadPool, xContentRegistry, dispatcher, clusterSettings,
                new SharedGroupFactory(Settings.EMPTY));
        this.threadContext = threadPool.getThreadContext();
        AuthorityConstants.setSettings(settings);
        this.handlingSettings = HttpHandlingSettings.fromSettings(settings);
        this.rateLimiterHandler = new RateLimiterHandler(clusterStateManager, settings, clusterSettings);
        this.bulkSizeChecker = new BulkSizeChecker(settings, clusterSettings);
    }

    @Override
    public ChannelHandler configureServerChannelHandler() {
        // A new channel handler is created on each call, and each one creates its own
        // KerberosHandler4Normal.
        return new KerberosHttpChannelHandlerForNormal(this);
    }

    private class KerberosHttpChannelHandlerForNormal extends HttpChannelHandler {
        private KerberosHandler4Normal krbHandlerForNormal;

        /**
         * The transport argument goes to the superclass; the handling settings come from the
         * enclosing instance.
         */
        protected KerberosHttpChannelHandlerForNormal(Netty4HttpServerTransport transport) {
            super(transport, KerberosHttpServerTransport4Normal.this.handlingSettings);
            // The one instance is reused across all channels initialised by this channel handler,
            // which KerberosHandler4Normal's Sharable marking allows.
            this.krbHandlerForNormal = new KerberosHandler4Normal(bulkSizeChecker);
        }

        private static final String KERBEROS_FORNORMAL_HANDLER_NAME = "kerberos_handler_4normal";

        @Override
        protected void initChannel(Channel ch) throws Exception {
            // Rejects a null channel before super.initChannel builds the standard HTTP pipeline.
            if (null == ch) {
                throw new IllegalArgumentException("the input paramter ch is null.");
            }
            super.initChannel(ch);
            // Both inserts target "handler", so the one added second sits closer to it. Inbound
            // order becomes kerberos_handler_4normal, rate-limiter, handler, so the bulk-size
            // check runs before rate limiting.
            ch.pipeline().addBefore("handler", KERBEROS_FORNORMAL_HANDLER_NAME, krbHandlerForNormal);
            ch.pipeline().addBefore("handler", "rate-limiter", rateLimiterHandler);
        }
    }
}
