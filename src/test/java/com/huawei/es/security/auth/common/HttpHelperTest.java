/*
 * Exercises how HttpHelper rebuilds refused responses. reBuildResponse rewrites a Netty response's
 * status and body in place, and buildHttpPipelinedResponseWithOutJson wraps that response for a
 * pipelined request. The tests then compare the headers and bodies of the results.
 */
package com.huawei.es.security.auth.common;

import static org.junit.Assert.assertEquals;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Collections;

import org.elasticsearch.http.netty4.Netty4HttpResponse;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.junit.Test;

public class HttpHelperTest {

    /**
     * A 401/403 of the secured HTTP transport: the rebuilt response already carries a
     * Content-Length, and the answer must keep a single one, counted in bytes.
     */
    @Test
    public void refusalHasOneContentLengthInBytes() {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // The message holds a non-ASCII character, which takes two bytes in UTF-8, so a length
        // counted in characters would be one less than the byte count.
        HttpHelper.reBuildResponse(response, HttpResponseStatus.FORBIDDEN, "permission denied for user [b\u00e9a]");
        Netty4HttpResponse answer = (Netty4HttpResponse) HttpHelper.buildHttpPipelinedResponseWithOutJson(
            TestRestRequests.pipelined(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/")),
            response).getDelegateRequest();
        // getAll returns every Content-Length header, so a duplicate header would make the list
        // longer than the single expected entry.
        assertEquals(Collections.singletonList(Integer.toString(answer.content().readableBytes())),
            answer.headers().getAll("Content-Length"));
    }

    /**
     * A response rebuilt a second time (an error after a refusal) carries only the last answer.
     */
    @Test
    public void rebuiltResponseReplacesItsBody() {
        FullHttpResponse twice = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        HttpHelper.reBuildResponse(twice, HttpResponseStatus.FORBIDDEN, "denied");
        HttpHelper.reBuildResponse(twice, HttpResponseStatus.INTERNAL_SERVER_ERROR, "failed");
        FullHttpResponse once = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        HttpHelper.reBuildResponse(once, HttpResponseStatus.INTERNAL_SERVER_ERROR, "failed");
        // Comparing the buffers shows that the second rebuild left no bytes of "denied" in front
        // of "failed".
        assertEquals(once.content(), twice.content());
    }
}
