/*
 * Answers one fixed endpoint with the server's Kerberos principal and passes every other message
 * on unchanged. A pipelined GET whose URI exactly equals the configured realm URL is answered
 * here. The principal is built from the server.default.realm system property. The reply is sent
 * through KerberosHandler.whenAuthFailureOrException, and the request is not forwarded.
 */
package com.huawei.es.security.auth.server;

import com.huawei.es.security.auth.common.HttpHelper;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Locale;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Handles the request which returns the server realm.
 *
 */
@ChannelHandler.Sharable
public class ServerRealmHandler extends ChannelInboundHandlerAdapter
{
    private static final Logger LOG = Loggers.getLogger(ServerRealmHandler.class,
            "ServerRealmHandler");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
    {
        if (!(msg instanceof HttpPipelinedRequest)) {
            ctx.fireChannelRead(msg);
            return;
        }
        final HttpPipelinedRequest pipelinedRequest = (HttpPipelinedRequest)msg;
        Netty4HttpRequest netty4HttpRequest = (Netty4HttpRequest)pipelinedRequest.getDelegateRequest();
        // The method is compared by name and the URI by exact equality. A query string such as
        // "/elasticsearch/serverrealm?x=1" therefore does not match and is forwarded.
        if (!(HttpMethod.GET.name().equals(pipelinedRequest.method().name()) && getServerRealmURL().equals(pipelinedRequest.uri()))) {
            ctx.fireChannelRead(msg);
            return;
        }
        LOG.debug("we need to get elasticsearch server realm.");
        final String serverRealm = getServerRealm();
        // A missing realm yields 503 with an explanatory JSON body; a present realm yields 200
        // with the bare principal as a non-JSON body.
        final String message = (serverRealm != null) ? serverRealm : "No hostname or no realm, please check server.host.name or server.default.realm.";
        final RestStatus status = (serverRealm != null) ? RestStatus.OK : RestStatus.SERVICE_UNAVAILABLE;
        HttpPipelinedResponse response;
        if (HttpResponseStatus.OK.code() != status.getStatus()) {
            response = HttpHelper.buildHttpPipelinedResponse(pipelinedRequest, status, message);
        } else {
            response = HttpHelper.buildHttpPipelinedResponseWithOutJson(pipelinedRequest, status, serverRealm);
        }
        KerberosHandler.whenAuthFailureOrException(ctx, msg, netty4HttpRequest, response);
    }

    private static String getServerRealm()
    {
        // The property is read on every matching request, so a change to it shows up in the next
        // reply.
        String realm = System.getProperty("server.default.realm");
        if (null == realm)
        {
            return null;
        }
        return "elasticsearch/hadoop." + realm.toLowerCase(Locale.US) + "@" + realm;
    }

    private static String getServerRealmURL()
    {
        String url = System.getProperty("server.realm.url");
        if (null == url)
        {
            // Used when server.realm.url is not set.
            url = "/elasticsearch/serverrealm";
        }
        return url;
    }

}
