package com.huawei.es.security.auth.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.es.security.author.handler.BulkSizeChecker;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpResponse;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.junit.Test;

public class KerberosHandler4NormalTest {

    @Test
    public void oversizedBulkIsRefusedWithAWholeJsonBody() {
        Settings settings = Settings.builder().put(BulkSizeChecker.BULK_SIZE_LIMIT.getKey(), 1).build();
        BulkSizeChecker checker = new BulkSizeChecker(settings,
            new ClusterSettings(settings, Collections.singleton(BulkSizeChecker.BULK_SIZE_LIMIT)));
        EmbeddedChannel channel = new EmbeddedChannel(new KerberosHandler4Normal(checker)) {
            @Override
            public InetSocketAddress remoteAddress() {
                return new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
            }
        };
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/_bulk");
        HttpUtil.setContentLength(request, 2 * 1024 * 1024 + 1);

        channel.writeInbound(TestRestRequests.pipelined(request));

        HttpPipelinedResponse sent = channel.readOutbound();
        Netty4HttpResponse response = (Netty4HttpResponse) sent.getDelegateRequest();
        assertEquals(400, response.status().code());
        String body = response.content().toString(StandardCharsets.UTF_8);
        // Every Content-Length the client may read must cover the whole body.
        List<String> lengths = response.headers().getAll(HttpHeaderNames.CONTENT_LENGTH);
        assertFalse(lengths.isEmpty());
        for (String length : lengths) {
            assertEquals(body.getBytes(StandardCharsets.UTF_8).length, Integer.parseInt(length));
        }
        Map<String, Object> json = XContentHelper.convertToMap(JsonXContent.jsonXContent, body, false);
        assertEquals(400, json.get("status"));
        assertTrue(((Map<?, ?>) json.get("error")).get("reason").toString().contains("Data too large"));
    }
}
