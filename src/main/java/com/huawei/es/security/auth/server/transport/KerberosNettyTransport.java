/*
 * Extends the Netty4 node transport so that each channel's pipeline gets extra handlers. Server
 * channels get owner bookkeeping handlers that record to ZooKeeper, to the hidden security index,
 * or to both, and channels on both sides get an SslHandler when transport TLS is on. The ZooKeeper
 * client, audit log, cluster service and index manager are held only to build those server
 * handlers, while the key store makes a new SSLEngine for each channel. The base transport calls
 * the two overridden initializer factories, and each initializer runs the base pipeline setup
 * before adding its own handlers.
 */
package com.huawei.es.security.auth.server.transport;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.common.AuthConstants;
import com.huawei.es.security.auth.server.transport.bean.KerberosNettyTransport4NormalBean;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.plugin.KerberosPlugin;
import com.huawei.es.security.ssl.HwSslKeyStore;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;

import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.transport.netty4.KerberosUpdateInfo2HiddenIndexHandler;
import org.elasticsearch.transport.netty4.KerberosUpdateInfoHandler;
import org.elasticsearch.transport.netty4.Netty4Transport;

/**
 * Node transport of the secured mode. Server and client channels get TLS when
 * security.ssl.transport.enabled is set, and every server channel gets its own owner bookkeeping
 * handlers, placed after "logging" so that they see the plaintext responses.
 */
public class KerberosNettyTransport extends Netty4Transport {

    /**
     * The same name is used in server and client pipelines; Netty allows only one handler of a
     * given name in a pipeline.
     */
    private static final String SSL_HANDLER_NAME = "ssl_handler";

    private final HwSslKeyStore hwSslKeyStore;

    private final SolrZkClient zkClient;

    private final AuditLog auditLog;

    private final ClusterService clusterService;

    private final SecurityIndexManager securityIndexManager;

    public KerberosNettyTransport(KerberosNettyTransport4NormalBean bean, HwSslKeyStore hwSslKeyStore,
        SolrZkClient zkClient, AuditLog auditLog, ClusterService clusterService,
        SecurityIndexManager securityIndexManager) {
        super(bean.getSettings(), bean.getVersion(), bean.getThreadPool(), bean.getNetworkService(),
            bean.getPageCacheRecycler(), bean.getNamedWriteableRegistry(), bean.getCircuitBreakerService(),
            new SharedGroupFactory(bean.getSettings()));
        this.hwSslKeyStore = hwSslKeyStore;
        this.zkClient = zkClient;
        this.auditLog = auditLog;
        this.clusterService = clusterService;
        this.securityIndexManager = securityIndexManager;
    }

    @Override
    protected ChannelHandler getServerChannelInitializer(String name) {
        // The profile name is passed through to the base initializer unchanged.
        return new SecurityServerChannelInitializer(name);
    }

    @Override
    protected ChannelHandler getClientChannelInitializer(DiscoveryNode node) {
        return new SecurityClientChannelInitializer(node);
    }

    /**
     * Follows the rules KerberosHandler uses for HTTP: owners go to ZooKeeper unless Ranger
     * authorizes, and to the hidden index when store.security.info is set.
     */
    protected class SecurityServerChannelInitializer extends ServerChannelInitializer {

        protected SecurityServerChannelInitializer(String name) {
            super(name);
        }

        @Override
        protected void initChannel(Channel ch) throws Exception {
            // Base setup must come first because the logging handler it installs is the anchor for
            // addAfter below, and Netty's addAfter throws when the named handler is missing.
            super.initChannel(ch);
            ThreadContext threadContext = threadPool.getThreadContext();
            // previous follows the last handler inserted, so with both handlers the order is
            // logging, ZooKeeper handler, index handler; with Ranger on, the index handler comes
            // straight after logging.
            String previous = AuthConstants.HANDLER_NAME_LOGGING;
            if (!AuthorityUtil.isRangerAuthzEnable(settings)) {
                ch.pipeline().addAfter(previous, AuthConstants.UPDATE_ZK_INFO_HANDLER_NAME_TRANSPORT,
                    new KerberosUpdateInfoHandler(threadContext, zkClient, auditLog, clusterService));
                previous = AuthConstants.UPDATE_ZK_INFO_HANDLER_NAME_TRANSPORT;
            }
            if (KerberosPlugin.STORE_SECURITY_INFO.get(settings)) {
                ch.pipeline().addAfter(previous, AuthConstants.UPDATE_INDEX_SECURITY_INFO_HANDLER_NAME_TRANSPORT,
                    new KerberosUpdateInfo2HiddenIndexHandler(threadContext, zkClient, auditLog, clusterService,
                        securityIndexManager));
            }
            if (KerberosPlugin.isTransportSslEnable()) {
                // addFirst puts TLS at the head of the pipeline, so every other handler, including
                // the two just added, works on decrypted data.
                ch.pipeline().addFirst(SSL_HANDLER_NAME, new SslHandler(hwSslKeyStore.createServerTransportSslEngine()));
            }
        }
    }

    /**
     * The client engine is made for the remote node's host and port.
     */
    protected class SecurityClientChannelInitializer extends ClientChannelInitializer {

        private final DiscoveryNode node;

        protected SecurityClientChannelInitializer(DiscoveryNode node) {
            this.node = node;
        }

        @Override
        protected void initChannel(Channel ch) throws Exception {
            super.initChannel(ch);
            if (KerberosPlugin.isTransportSslEnable()) {
                // The remote node's published host string and port are given to the client engine,
                // so each outgoing channel's engine is made for that particular peer.
                InetSocketAddress address = node.getAddress().address();
                ch.pipeline().addFirst(SSL_HANDLER_NAME, new SslHandler(
                    hwSslKeyStore.createClientTransportSslEngine(address.getHostString(), address.getPort())));
            }
        }
    }
}
