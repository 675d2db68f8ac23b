/*
 * Checks ServerRealmHandler on an EmbeddedChannel with a loopback remote address. A GET of
 * /elasticsearch/serverrealm is answered on the channel and not passed on, while any other request
 * is passed on unchanged. The realm in the answer comes from a JVM system property, which the test
 * sets before sending the request.
 */
package com.huawei.es.security.auth.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.huawei.es.security.auth.common.AuthConstants;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpResponse;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.junit.Test;

public class ServerRealmHandlerTest {

    private static EmbeddedChannel channel() {
        return new EmbeddedChannel(new ServerRealmHandler()) {
            @Override
            public InetSocketAddress remoteAddress() {
                return new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
            }
        };
    }

    /**
     * The handler stands before the login handler: the realm is answered to a caller without
     * credentials, and other requests go on to the login.
     */
    @Test
    public void realmIsAnsweredWithoutLogin() {
        System.setProperty(AuthConstants.SERVER_DEFAULT_REALM, "EXAMPLE.COM");
        EmbeddedChannel channel = channel();
        channel.writeInbound(TestRestRequests.pipelined(
            new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/elasticsearch/serverrealm")));

        // Nothing reaches the inbound side, so no later handler sees the realm request.
        assertNull(channel.readInbound());
        Netty4HttpResponse response = (Netty4HttpResponse) ((HttpPipelinedResponse) channel.readOutbound())
            .getDelegateRequest();
        assertEquals(200, response.status().code());
        assertEquals("elasticsearch/hadoop.example.com@EXAMPLE.COM", response.content().toString(StandardCharsets.UTF_8));

        HttpPipelinedRequest other = TestRestRequests.pipelined(
            new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/_search"));
        // A new channel keeps the first channel's state away from the second request.
        EmbeddedChannel next = channel();
        next.writeInbound(other);
        // assertSame checks that the very same request object is passed on.
        assertSame(other, next.readInbound());
    }
}
