/*
 * Screens HTTP requests in normal mode before they reach the request dispatcher. Only pipelined
 * requests are examined; any other message passes straight on. A request whose URI contains
 * "_bulk" has its Content-Length checked by the shared BulkSizeChecker. If that check throws, an
 * error response is written and the request goes no further. Otherwise audit data is prepared with
 * the response object built at the start, and the request is forwarded.
 */
package com.huawei.es.security.auth.server;

import com.huawei.es.security.audit.AuditLogUtil;
import com.huawei.es.security.auth.common.HttpHelper;
import com.huawei.es.security.author.handler.BulkSizeChecker;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.breaker.CircuitBreakingException;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.netty4.Netty4HttpRequest;

/**
 * Marked sharable because the transport adds one instance to every channel's pipeline; its only
 * field is set once in the constructor.
 */
@ChannelHandler.Sharable
public class KerberosHandler4Normal extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(KerberosHandler4Normal.class);

    private BulkSizeChecker bulkSizeChecker;

    KerberosHandler4Normal (BulkSizeChecker bulkSizeChecker) {
        this.bulkSizeChecker = bulkSizeChecker;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpPipelinedRequest) {
            final HttpPipelinedRequest pipelinedRequest = (HttpPipelinedRequest) msg;
            Netty4HttpRequest netty4HttpRequest = (Netty4HttpRequest)pipelinedRequest.getDelegateRequest();
            FullHttpRequest request = netty4HttpRequest.nettyRequest();
            // Built up front with status OK so the same object can become the error response or be
            // handed to the audit log.
            FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK);

            if (request == null) {
                return;
            }
            // A decoding failure is only logged; the request is still forwarded so later handlers
            // decide what to answer.
            if (request.decoderResult().isFailure()) {
                logger.error("The request : {} decoder result is failure, maybe you are using the safe mode's " +
                        "commands in normal mode, cause : {}.", request.uri(), request.decoderResult().cause());
                ctx.fireChannelRead(msg);
                return;
            }

            try {
                // Plain substring test on the whole URI: both "/idx/_bulk" and
                // "/_bulk?refresh=true" match. HttpUtil.getContentLength throws
                // NumberFormatException when the header is absent, which lands in the catch below.
                if (request.uri().contains("_bulk")) {
                    bulkSizeChecker.checkBulkSize(HttpUtil.getContentLength(request));
                }
            } catch (Exception ex) {
                final String errorMessage = ex.getMessage();
                logger.error(errorMessage);
                // A CircuitBreakingException maps to 400 and every other exception to 503; the
                // exception message becomes the response body.
                HttpResponseStatus status = HttpResponseStatus.SERVICE_UNAVAILABLE;
                if (ex instanceof CircuitBreakingException) {
                    status = HttpResponseStatus.BAD_REQUEST;
                }
                HttpHelper.reBuildResponse(response, status, errorMessage);
                // Returns without firing the message, so the rejected request never reaches the
                // dispatcher.
                KerberosHandler.whenAuthFailureOrException(ctx, msg, netty4HttpRequest, HttpHelper.buildHttpPipelinedResponseWithOutJson(pipelinedRequest, response));
                return;
            }

            //prepare log information for audit
            AuditLogUtil.readyToAddAuditLog(ctx, netty4HttpRequest, response);
            ctx.fireChannelRead(msg);
        } else {
            ctx.fireChannelRead(msg);
        }
    }


}
