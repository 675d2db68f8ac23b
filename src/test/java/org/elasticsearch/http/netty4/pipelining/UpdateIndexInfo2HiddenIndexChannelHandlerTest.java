/*
 * Checks that UpdateIndexInfo2HiddenIndexChannelHandler hands the caller and index type to
 * SecurityIndexManager only after the outbound response succeeds. An anonymous manager subclass
 * replaces the write with a list append, so the test can count the writes.
 */
package org.elasticsearch.http.netty4.pipelining;

import static org.junit.Assert.assertEquals;

import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.index.SecurityIndexManager;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.http.HttpPipelinedRequest;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestStatus;
import org.junit.Test;

public class UpdateIndexInfo2HiddenIndexChannelHandlerTest {

    /**
     * PUT /logs answered with 400 (the index exists, say) records no owner; answered with 200 it
     * records the caller.
     */
    @Test
    public void onlySuccessfulCreationRecordsOwner() {
        List<String> records = new ArrayList<>();
        // Built with nulls because the test calls only the overridden write and never the real
        // manager's state.
        SecurityIndexManager manager = new SecurityIndexManager(null, null) {
            @Override
            public void write2SecurityIndex(String user, Map<String, OpType> index2Type) {
                // Each call becomes one string, user plus map, such as "esuser2" +
                // "{logs=CREATE}".
                records.add(user + index2Type);
            }
        };
        HttpPipelinedRequest request = TestRestRequests.pipelined(
            new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, "/logs"));
        EmbeddedChannel channel = new EmbeddedChannel(new UpdateIndexInfo2HiddenIndexChannelHandler(manager,
            "esuser2", Collections.singletonMap("logs", OpType.CREATE), null, null, null));
        // A 400 answer to PUT /logs must leave the list empty.
        channel.writeOutbound(request.createResponse(RestStatus.BAD_REQUEST, BytesArray.EMPTY));
        assertEquals(0, records.size());
        // The 200 answer through the same channel must add exactly one record.
        channel.writeOutbound(request.createResponse(RestStatus.OK, BytesArray.EMPTY));
        assertEquals(Collections.singletonList("esuser2{logs=CREATE}"), records);
    }
}
