/*
 * Drives KerberosHandler4Normal in an EmbeddedChannel whose remote address is fixed at loopback
 * port 40000, with a BulkSizeChecker built from settings. One test captures audit lines through an
 * appender on AuditLogAppender's logger while two requests go in and their responses go out. The
 * other sends an oversized bulk request and reads the refusal the handler writes back, checking
 * its status, its Content-Length headers and its JSON body.
 */
package com.huawei.es.security.auth.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.es.security.audit.AuditLogAppender;
import com.huawei.es.security.author.handler.BulkSizeChecker;
import com.huawei.es.security.plugin.KerberosPlugin;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpResponse;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestStatus;
import org.junit.Test;

public class KerberosHandler4NormalTest {

    /**
     * A channel as the plain HTTP transport sets it up: Elasticsearch's "pipelining" handler, then
     * the plug-in's handler.
     */
    private static EmbeddedChannel channel() {
        // The limit is set to 1; the oversized test then declares a Content-Length of 2 * 1024 *
        // 1024 + 1 = 2097153, which the handler refuses.
        Settings settings = Settings.builder().put(BulkSizeChecker.BULK_SIZE_LIMIT.getKey(), 1).build();
        // The ClusterSettings registers only BULK_SIZE_LIMIT, the one setting the checker is
        // given.
        BulkSizeChecker checker = new BulkSizeChecker(settings,
            new ClusterSettings(settings, Collections.singleton(BulkSizeChecker.BULK_SIZE_LIMIT)));
        EmbeddedChannel channel = new EmbeddedChannel() {
            @Override
            public InetSocketAddress remoteAddress() {
                return new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
            }
        };
        // ChannelDuplexHandler passes every event on unchanged, so only its name "pipelining"
        // matters here.
        channel.pipeline().addLast("pipelining", new ChannelDuplexHandler());
        channel.pipeline().addLast(new KerberosHandler4Normal(checker));
        return channel;
    }

    /**
     * Each request on a kept-alive connection gets its own audit line, written when its response
     * goes out.
     */
    @Test
    public void everyRequestIsAuditedOnce() {
        new KerberosPlugin(Settings.EMPTY, null);
        List<String> lines = new CopyOnWriteArrayList<>();
        Logger logger = LogManager.getLogger(AuditLogAppender.class);
        // The appender keeps only the formatted message, so the expected strings carry no
        // timestamp or level.
        AbstractAppender appender = new AbstractAppender("audit", null, null) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Loggers.addAppender(logger, appender);
        // At DEBUG, audit events logged at that level or above reach the appender.
        Loggers.setLevel(logger, Level.DEBUG);
        EmbeddedChannel channel = channel();

        // Two requests go over the same channel, each followed by its response; the expected list
        // holds one line per URI, in order, so a request audited twice or not at all fails the
        // equality check.
        for (String uri : Arrays.asList("/logs", "/logs/_doc/1")) {
            HttpPipelinedRequest request = TestRestRequests.pipelined(
                new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, uri));
            channel.writeInbound(request);
            // The httpStatus=200 in the expected lines comes from this RestStatus.OK.
            channel.writeOutbound(request.createResponse(RestStatus.OK, BytesArray.EMPTY));
        }

        // Neither request carries credentials, and both are expected with UserName=normal-mode.
        assertEquals(Arrays.asList(
            "  RemoteAddr=127.0.0.1:40000  UserName=normal-mode  RequestURL=PUT /logs  httpStatus=200  result=success",
            "  RemoteAddr=127.0.0.1:40000  UserName=normal-mode  RequestURL=PUT /logs/_doc/1  httpStatus=200"
                + "  result=success"), lines);
    }

    @Test
    public void oversizedBulkIsRefusedWithAWholeJsonBody() {
        EmbeddedChannel channel = channel();
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/_bulk");
        // The length is only declared in the header and the body is empty, so the refusal rests on
        // the declared length alone.
        HttpUtil.setContentLength(request, 2 * 1024 * 1024 + 1);

        channel.writeInbound(TestRestRequests.pipelined(request));

        // The refusal is written back on the channel as a pipelined response, so it is read on the
        // outbound side.
        HttpPipelinedResponse sent = channel.readOutbound();
        Netty4HttpResponse response = (Netty4HttpResponse) sent.getDelegateRequest();
        assertEquals(400, response.status().code());
        String body = response.content().toString(StandardCharsets.UTF_8);
        // Every Content-Length the client may read must cover the whole body.
        List<String> lengths = response.headers().getAll(HttpHeaderNames.CONTENT_LENGTH);
        assertFalse(lengths.isEmpty());
        for (String length : lengths) {
            // Each header is compared with the body's length counted in UTF-8 bytes.
            assertEquals(body.getBytes(StandardCharsets.UTF_8).length, Integer.parseInt(length));
        }
        // Parsing throws on a truncated body, so this also checks that the body is complete JSON.
        Map<String, Object> json = XContentHelper.convertToMap(JsonXContent.jsonXContent, body, false);
        assertEquals(400, json.get("status"));
        assertTrue(((Map<?, ?>) json.get("error")).get("reason").toString().contains("Data too large"));
    }
}
