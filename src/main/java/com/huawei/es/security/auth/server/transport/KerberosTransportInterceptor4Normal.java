package com.huawei.es.security.auth.server.transport;

import com.huawei.es.security.auth.server.transport.common.TransportConstant;
import com.huawei.es.security.auth.server.transport.common.TransportUtils;

import java.util.function.Supplier;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponse;
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

/**
 * Transport interceptor of the plain mode. Every request a node sends carries hw.transport.mode,
 * as "node" or as the "client" mark it already had; a request that arrives over the network
 * without it comes from a transport client and is marked with hw.transport.mode=client and the
 * remote address, so that TransportNormalFilter audits it.
 */
public class KerberosTransportInterceptor4Normal implements TransportInterceptor {

    private static final String CLIENT_MODE = "client";

    private static final String NODE_MODE = "node";

    private static final String NETWORK_CHANNEL_TYPE = "transport";

    private final ThreadContext threadContext;

    /**
     * The cluster service is taken for symmetry with the secured interceptor; the node mark needs
     * no cluster state.
     */
    public KerberosTransportInterceptor4Normal(ThreadContext threadContext, ClusterService clusterService) {
        this.threadContext = threadContext;
    }

    /**
     * The response is handed to the caller's own context, so that the node mark stays only on
     * the request.
     */
    @Override
    public AsyncSender interceptSender(AsyncSender sender) {
        return new AsyncSender() {
            @Override
            public <T extends TransportResponse> void sendRequest(Transport.Connection connection, String action,
                TransportRequest request, TransportRequestOptions options, TransportResponseHandler<T> handler) {
                Supplier<ThreadContext.StoredContext> original = threadContext.newRestorableContext(true);
                try (ThreadContext.StoredContext ignore = threadContext.newStoredContext(true)) {
                    TransportUtils.putHeaderIfNonExisting(threadContext, TransportConstant.CUSTOMISED_MODE, NODE_MODE);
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
            if (threadContext.getHeader(TransportConstant.CUSTOMISED_MODE) == null
                && NETWORK_CHANNEL_TYPE.equals(channel.getChannelType())) {
                threadContext.putHeader(TransportConstant.CUSTOMISED_MODE, CLIENT_MODE);
                TransportUtils.putHeaderIfNonExisting(threadContext, TransportConstant.REMOTE_ADDRESS,
                    String.valueOf(request.remoteAddress()));
            }
            actualHandler.messageReceived(request, channel, task);
        };
    }
}
