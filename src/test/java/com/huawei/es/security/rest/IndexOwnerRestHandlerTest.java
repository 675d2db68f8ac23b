/*
 * A handler built with no arguments answers a wildcard owner query with 200 and an empty JSON
 * object.
 */
package com.huawei.es.security.rest;

import static org.junit.Assert.assertEquals;

import io.netty.handler.codec.http.HttpMethod;

import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.junit.Test;

public class IndexOwnerRestHandlerTest {

    @Test
    public void plainModeNodeAnswersWithNoOwners() throws Exception {
        RestResponse response = TestRestRequests.execute(new IndexOwnerRestHandler(), HttpMethod.GET,
            "/_indexowner?index=*", null);
        assertEquals(RestStatus.OK, response.status());
        // The body is compared as raw text, so it must be exactly {}.
        assertEquals("{}", response.content().utf8ToString());
    }
}
