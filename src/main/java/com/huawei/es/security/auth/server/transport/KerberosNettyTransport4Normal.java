package com.huawei.es.security.auth.server.transport;

import com.huawei.es.security.auth.server.transport.bean.KerberosNettyTransport4NormalBean;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.transport.SharedGroupFactory;
import org.elasticsearch.transport.netty4.Netty4Transport;

/**
 * Node transport of the plain mode: Netty4Transport as it is, registered under the plug-in's own
 * transport name. Client requests are marked for audit by KerberosTransportInterceptor4Normal.
 */
public class KerberosNettyTransport4Normal extends Netty4Transport {

    /**
     * The cluster service is taken for symmetry with the secured transport; plain mode needs no
     * channel handlers that use it.
     */
    public KerberosNettyTransport4Normal(KerberosNettyTransport4NormalBean bean, ClusterService clusterService) {
        super(bean.getSettings(), bean.getVersion(), bean.getThreadPool(), bean.getNetworkService(),
            bean.getPageCacheRecycler(), bean.getNamedWriteableRegistry(), bean.getCircuitBreakerService(),
            new SharedGroupFactory(bean.getSettings()));
    }
}
