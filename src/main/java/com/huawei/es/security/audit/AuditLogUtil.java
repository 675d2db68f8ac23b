/*
 * Connects the HTTP pipeline to audit logging in two ways: readyToAddAuditLog installs an audit
 * handler carrying this request's AuditLogInfo right after the "pipelining" handler, and
 * writeAuditlogWhenAuthFailure logs at once from the response's status and body.
 */
package com.huawei.es.security.audit;

import com.huawei.es.security.auth.common.HttpHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;

import java.net.InetSocketAddress;

import org.elasticsearch.http.netty4.Netty4HttpRequest;
import org.elasticsearch.http.netty4.pipelining.AuditLogChannelHandler;

public class AuditLogUtil {

    public static void readyToAddAuditLog(ChannelHandlerContext ctx, Netty4HttpRequest request, FullHttpResponse response) {
        // Netty rejects a second handler with the same name, so the previous request's handler is
        // removed before the new one is added.
        if (ctx.pipeline().get("audit-log") != null) {
            ctx.pipeline().remove("audit-log");
        }

        ctx.pipeline().addAfter("pipelining", "audit-log",  new AuditLogChannelHandler(new AuditLogInfo((InetSocketAddress)ctx.channel().remoteAddress(), request, response)));
    }

    public static void writeAuditlogWhenAuthFailure(ChannelHandlerContext ctx, Netty4HttpRequest request, FullHttpResponse response) {
        AuditLogAppender.auditLog(new AuditLogInfo((InetSocketAddress)ctx.channel().remoteAddress(), request, response),
                response.status().code(),
                HttpHelper.getBodyFromResponse(response));
    }

}
