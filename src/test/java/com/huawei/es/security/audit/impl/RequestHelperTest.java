/*
 * Checks that RequestHelper.resolve puts the body of several request types into the audit map
 * under audit_request_body. Each request is built with a known payload and passed through the body
 * helper in granted-privileges mode. The text of the resulting entry is then searched for a
 * fragment of that payload.
 */
package com.huawei.es.security.audit.impl;

import static org.junit.Assert.assertTrue;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.server.transport.KerberosTransportInterceptorTest;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.junit.Test;

public class RequestHelperTest {

    /**
     * The transport audit (AuditLogImpl) logs request bodies; a request that has one gets it in its
     * audit message.
     */
    @Test
    public void requestBodyIsRecorded() {
        assertTrue(body(new IndexRequest("logs").id("1").source("{\"msg\":\"hello\"}", XContentType.JSON))
            .contains("\"msg\":\"hello\""));
        // The shard count is set as the integer 1, yet the body must contain it as the quoted
        // string "1".
        assertTrue(body(new CreateIndexRequest("logs").settings(Settings.builder().put("index.number_of_shards", 1)))
            .contains("\"number_of_shards\":\"1\""));
        assertTrue(body(new UpdateRequest("logs", "1").doc("{\"msg\":\"bye\"}", XContentType.JSON))
            .contains("\"msg\":\"bye\""));
        assertTrue(body(new DeleteByQueryRequest("logs").setQuery(QueryBuilders.termQuery("msg", "hello")))
            .contains("\"term\""));
        assertTrue(body(new UpdateByQueryRequest("logs").setQuery(QueryBuilders.termQuery("msg", "hello")))
            .contains("\"term\""));
    }

    /**
     * String.valueOf turns a missing entry into the text "null", so an absent body fails the
     * contains check instead of throwing.
     */
    private static String body(Object request) {
        // The message starts with user esuser1 and action "action"; resolve is given both flags as
        // true and the cluster service from KerberosTransportInterceptorTest.
        AuditMsg msg = RequestHelper.resolve(new AuditMsg(null, "esuser1", "action", null),
            AuditLog.AuditMode.GRANTED_PRIVILEGES, request, null, true, true, KerberosTransportInterceptorTest.clusterService());
        return String.valueOf(msg.getAsMap().get("audit_request_body"));
    }
}
