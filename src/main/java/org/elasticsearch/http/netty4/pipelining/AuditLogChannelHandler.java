/*
 * Outbound Netty handler that writes one audit record for each HttpPipelinedResponse, using the
 * AuditLogInfo given at construction, the response status and, in some cases, the body; the
 * response is then forwarded either way.
 */
package org.elasticsearch.http.netty4.pipelining;

import com.huawei.es.security.audit.AuditLogAppender;
import com.huawei.es.security.audit.AuditLogInfo;
import com.huawei.es.security.auth.common.HttpHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpResponse;

/**
 * record audit log.
 */
public class AuditLogChannelHandler extends ChannelOutboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(AuditLogChannelHandler.class);

    private AuditLogInfo logInfo;

    public AuditLogChannelHandler(AuditLogInfo logInfo) {
        this.logInfo = logInfo;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof HttpPipelinedResponse) {
            Netty4HttpResponse response = (Netty4HttpResponse) ((HttpPipelinedResponse) msg).getDelegateRequest();

            // Starts at 0 so the error log still has a value if reading the status throws.
            int httpStatus = 0;
            try {
                httpStatus = response.status().code();
                String body = "";
                // The body is read only for bulk URLs or for statuses HttpHelper does not count as
                // success; otherwise an empty body is logged.
                if (logInfo.getHttpUrl().contains("_bulk")
                    || !HttpHelper.successStatus(httpStatus)) {
                    body = HttpHelper.getBodyFromResponse(response);
                }
                AuditLogAppender.auditLog(logInfo, httpStatus, body);
            } catch (Exception e) {
                // Audit failures are logged and swallowed so the response is still written below.
                logger.error("Recorder audit log occur error :{} , httpStatus is {}.",
                    e.getMessage(),
                    httpStatus);
            }
            ctx.write(msg, promise);
        } else {
            ctx.write(msg, promise);
        }
    }

}
