/*
 * Helpers for tests that need HTTP requests shaped as the Netty transport shapes them. One wraps a
 * Netty request in Netty4HttpRequest and runs a REST handler on it, capturing what the handler
 * sends. The other wraps it as an HttpPipelinedRequest for channel handler tests.
 */
package org.elasticsearch.http.netty4;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.rest.AbstractRestChannel;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;

/**
 * Runs a REST handler on a request built the way the Netty HTTP transport builds it, and returns
 * the response the handler sent.
 */
public final class TestRestRequests {

    private TestRestRequests() {
    }

    public static RestResponse execute(BaseRestHandler handler, HttpMethod method, String uri, String json)
        throws Exception {
        // A null json gives an empty body with no content type; any non-null json, even "", is
        // sent as application/json.
        DefaultFullHttpRequest httpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri,
            Unpooled.copiedBuffer(json == null ? "" : json, StandardCharsets.UTF_8));
        if (json != null) {
            httpRequest.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
        }
        RestRequest request = RestRequest.request(NamedXContentRegistry.EMPTY, new Netty4HttpRequest(httpRequest),
            null);
        AtomicReference<RestResponse> sent = new AtomicReference<>();
        // The channel stores the response instead of writing it to a connection; the second
        // argument is the detailed-errors flag.
        handler.handleRequest(request, new AbstractRestChannel(request, true) {
            @Override
            public void sendResponse(RestResponse response) {
                sent.set(response);
            }
        }, null);
        // Returns null if the handler has not sent a response by the time handleRequest returns.
        return sent.get();
    }

    /**
     * Wraps a Netty request the way the HTTP transport hands it to the channel handlers.
     */
    public static HttpPipelinedRequest pipelined(FullHttpRequest request) {
        // Sequence 0 is enough for a single request on a channel.
        return new HttpPipelinedRequest(0, new Netty4HttpRequest(request));
    }
}
