/*
 * Outbound Netty handler that adds every entry of a fixed header map to each HttpPipelinedResponse
 * written through the channel; other messages, and all messages when the map is empty, pass
 * through unchanged.
 */
package org.elasticsearch.http.netty4.pipelining;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.http.HttpPipelinedResponse;

/**
 * add headers into http response.
 *
 */
public class AddHeadersChannelHandler extends ChannelOutboundHandlerAdapter {
    private static final Logger LOG = LogManager.getLogger(AddHeadersChannelHandler.class);

    private Map<String, String> headers;

    public AddHeadersChannelHandler(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // An empty map returns before the type check, so no cast or loop runs.
        if (headers.isEmpty()) {
            ctx.write(msg, promise);
            return;
        }

        if (msg instanceof HttpPipelinedResponse) {
            LOG.debug("try to add set-cookie to header.");
            HttpPipelinedResponse response = (HttpPipelinedResponse) msg;
            // Headers are added to the response object itself, which is then written with the
            // original promise so the caller still learns when the write completes.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                response.addHeader(header.getKey(), header.getValue());
            }

            ctx.write(response, promise);
        } else {
            ctx.write(msg, promise);
        }

    }
}
