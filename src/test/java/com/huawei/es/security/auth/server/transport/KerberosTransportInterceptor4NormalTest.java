/*
 * Tests KerberosTransportInterceptor4Normal with a shared ThreadContext. receive wraps a handler
 * with interceptHandler, feeds it an empty request from loopback port 50000, and records the
 * headers the handler sees. A request that arrives with no headers is expected to be marked
 * client, together with its remote address. After the headers that interceptSender set on an
 * outgoing request are copied into the context, the request is expected to be marked node instead.
 */
package com.huawei.es.security.auth.server.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.es.security.auth.server.transport.common.TransportConstant;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportInterceptor.AsyncSender;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportRequestOptions;
import org.junit.Test;

/**
 * Plain mode: requests of transport clients are marked for TransportNormalFilter's audit.
 */
public class KerberosTransportInterceptor4NormalTest {

    private static final String ACTION = "indices:admin/create";

    private final ThreadContext threadContext = new ThreadContext(Settings.EMPTY);

    private final KerberosTransportInterceptor4Normal interceptor = new KerberosTransportInterceptor4Normal(
        threadContext, null);

    /**
     * Headers seen inside the wrapped handler; set by receive.
     */
    private Map<String, String> handled;

    private void receive() throws Exception {
        TransportRequest request = new TransportRequest.Empty();
        request.remoteAddress(new TransportAddress(InetAddress.getLoopbackAddress(), 50000));
        // Every method of the proxy channel returns the string "transport".
        interceptor.interceptHandler(ACTION, "same", false, (req, channel, task) -> handled = threadContext.getHeaders())
            .messageReceived(request, (TransportChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransportChannel.class}, (proxy, method, args) -> "transport"), null);
    }

    @Test
    public void clientRequestIsMarked() throws Exception {
        receive();
        assertEquals("client", handled.get(TransportConstant.CUSTOMISED_MODE));
        assertEquals("127.0.0.1:50000", handled.get(TransportConstant.REMOTE_ADDRESS));
    }

    @Test
    public void requestSentByNodeIsNotMarked() throws Exception {
        Map<String, String> sent = new HashMap<>();
        // The sender proxy records the context headers present when sendRequest reaches it, which
        // include any the interceptor added.
        interceptor.interceptSender((AsyncSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AsyncSender.class}, (proxy, method, args) -> {
                sent.putAll(threadContext.getHeaders());
                return null;
            })).sendRequest(null, ACTION, new TransportRequest.Empty(), TransportRequestOptions.EMPTY, null);
        // Copying the sent headers into the receiving context makes the next request arrive as one
        // sent by a node.
        threadContext.putHeader(sent);
        receive();
        assertEquals("node", handled.get(TransportConstant.CUSTOMISED_MODE));
        // For a node request, no remote address is recorded.
        assertNull(handled.get(TransportConstant.REMOTE_ADDRESS));
    }
}
