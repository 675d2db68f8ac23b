/*
 * Extends the Netty HTTP transport with a secured channel pipeline. The constructor builds the
 * rate limiter and bulk size checker from the bean's settings and publishes those settings to
 * AuthorityConstants. configureServerChannelHandler returns an inner channel handler that builds
 * the Kerberos and server-realm handlers once. Its initChannel then inserts those same handler
 * instances, plus the rate limiter, into each new channel's pipeline. It also inserts an SSL
 * handler when security.ssl.http.enabled is true.
 */
package com.huawei.es.security.auth.server;

import com.huawei.es.security.auth.bean.KerberosHttpServerTransportBean;
import com.huawei.es.security.auth.signer.Signer;
import com.huawei.es.security.author.handler.BulkSizeChecker;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.cluster.ClusterStateManager;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.ratelimiter.RateLimiterHandler;
import com.huawei.es.security.ssl.HwSslKeyStore;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.ssl.SslHandler;

import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpHandlingSettings;
import org.elasticsearch.http.netty4.Netty4HttpServerTransport;
import org.elasticsearch.transport.SharedGroupFactory;

/**
 * Netty4HttpServerTransport kerberos extension
 *
 */

public class KerberosHttpServerTransport extends Netty4HttpServerTransport {
    private static final Logger LOG = Loggers.getLogger(KerberosHttpServerTransport.class,
        "KerberosHttpServerTransport");
    private HwSslKeyStore hwSslKeyStore;
    private SolrZkClient solrZkClient;
    /**
     * Read by the inner channel handler for the SSL flag and passed to KerberosHandler; set from
     * the bean in the constructor.
     */
    private Settings settings;

    private ClusterStateManager clusterStateManager;

    private final HttpHandlingSettings handlingSettings;
    private RateLimiterHandler rateLimiterHandler;

    private BulkSizeChecker bulkSizeChecker;
    private Signer signer;

    private SecurityIndexManager securityIndexManager;

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public KerberosHttpServerTransport(HwSslKeyStore hwKeyStore, SolrZkClient solrZkClient,
                                       ClusterStateManager clusterStateManager,
                                       KerberosHttpServerTransportBean kerberosHttpServerTransportBean,
                                       Signer signer, SecurityIndexManager securityIndexManager) {
        // The event-loop group factory is built from empty settings, not from the bean's settings.
        super(kerberosHttpServerTransportBean.getSettings(), kerberosHttpServerTransportBean.getNetworkService(),
                kerberosHttpServerTransportBean.getBigArrays(), kerberosHttpServerTransportBean.getThreadPool(),
                kerberosHttpServerTransportBean.getNamedXContentRegistry(), kerberosHttpServerTransportBean.getDispatcher(),
                kerberosHttpServerTransportBean.getClusterSettings(), new SharedGroupFactory(Settings.EMPTY));
        this.hwSslKeyStore = hwKeyStore;
        this.solrZkClient = solrZkClient;
        this.signer = signer;
        this.clusterStateManager = clusterStateManager;
        setSettings(kerberosHttpServerTransportBean.getSettings());
        this.rateLimiterHandler = new RateLimiterHandler(clusterStateManager, kerberosHttpServerTransportBean.getSettings(),
            kerberosHttpServerTransportBean.getClusterSettings());
        this.bulkSizeChecker = new BulkSizeChecker(kerberosHttpServerTransportBean.getSettings(), kerberosHttpServerTransportBean.getClusterSettings());
        AuthorityConstants.setSettings(kerberosHttpServerTransportBean.getSettings());
        // Computed from the same settings and passed to the HttpChannelHandler super constructor
        // of each channel handler.
        this.handlingSettings = HttpHandlingSettings.fromSettings(kerberosHttpServerTransportBean.getSettings());
        this.securityIndexManager = securityIndexManager;
    }

    /**
     * Private, but reachable from the inner class, which uses it to create the HTTP SSL engine per
     * channel.
     */
    private HwSslKeyStore getHwSslKeyStore() {
        return hwSslKeyStore;
    }

    @Override
    public ChannelHandler configureServerChannelHandler() {
        // The returned handler receives this transport, so the inner class's transport field and
        // the outer instance are the same object.
        return new KerberosHttpChannelHandler(this, solrZkClient);
    }

    protected class KerberosHttpChannelHandler extends HttpChannelHandler {
        private final KerberosHttpServerTransport transport;
        private KerberosHandler krbHandler;
        private ServerRealmHandler serverRealmHandler;

        /**
         * These names act as anchors for the addBefore calls in initChannel.
         */
        private static final String KERBEROS_HANDLER_NAME = "kerberos_handler";
        private static final String SERVER_REALM_HANDLER_NAME = "get_serverrealm_handler";

        private KerberosHttpChannelHandler(final KerberosHttpServerTransport transport, SolrZkClient solrZkClient) {
            super(KerberosHttpServerTransport.this, KerberosHttpServerTransport.this.handlingSettings);
            this.transport = transport;
            // If KerberosHandler construction throws, the error is only logged and construction
            // continues with krbHandler left unset.
            try {
                this.krbHandler = new KerberosHandler(this.transport, solrZkClient, clusterStateManager, bulkSizeChecker,
                    signer, securityIndexManager, settings);
            } catch (Exception e) {
                LOG.error("failed to init KerberosHandler because : " + e.getMessage());
            }
            this.serverRealmHandler = new ServerRealmHandler();
        }

        @Override
        protected void initChannel(Channel ch) throws Exception {
            // Rejects a null channel before the superclass sets up the HTTP codec pipeline.
            if (null == ch) {
                throw new IllegalArgumentException("the input parameter ch is null.");
            }
            super.initChannel(ch);
            // Insertion order matters. Kerberos goes directly before "handler"; the rate limiter
            // then goes before Kerberos, and the realm handler between the two. The inbound order
            // ends as rate-limiter, get_serverrealm_handler, kerberos_handler, handler. Realm
            // queries are therefore rate-limited but answered before any Kerberos check.
            ch.pipeline().addBefore("handler", KERBEROS_HANDLER_NAME, krbHandler);
            ch.pipeline().addBefore(KERBEROS_HANDLER_NAME, "rate-limiter", rateLimiterHandler);
            ch.pipeline().addBefore(KERBEROS_HANDLER_NAME, SERVER_REALM_HANDLER_NAME, serverRealmHandler);
            // The flag defaults to false. addFirst puts SSL at the head, so bytes are decrypted
            // before the HTTP decoder added by super.initChannel sees them.
            if (getSettings().getAsBoolean("security.ssl.http.enabled", false)) {
                ch.pipeline().addFirst("ssl_handler", new SslHandler(this.transport.getHwSslKeyStore().createHttpSslEngine()));
            }
        }
    }
}
