/*
 * Serves GET /_node/monitor/health by rendering the MainResponse from
 * ClusterStateManager.getNodeHealth as the response body, with status 200.
 */
package com.huawei.es.security.rest;

import com.huawei.es.security.cluster.ClusterStateManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

public class NodeHealthRestHandler extends BaseRestHandler {

    private ClusterStateManager clusterStateManager;

    public NodeHealthRestHandler(ClusterStateManager clusterStateManager) {
        this.clusterStateManager = clusterStateManager;
    }

    @Override
    public String getName() {
        return "Get Node Health.";
    }

    @Override
    public List<Route> routes() {
        return Collections.unmodifiableList(Arrays.asList(
                new Route(RestRequest.Method.GET, "/_node/monitor/health")
        ));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest,
                                                 NodeClient nodeClient) throws IOException {

        return channel -> {

            // Health is computed when the response is sent, not when the request is prepared.
            MainResponse mainResponse = clusterStateManager.getNodeHealth();
            XContentBuilder builder = channel.newBuilder();
            // The request itself is passed as the ToXContent params, so its parameters reach the
            // rendering.
            mainResponse.toXContent(builder, restRequest);
            BytesRestResponse response = new BytesRestResponse(RestStatus.OK, builder);
            channel.sendResponse(response);
        };
    }

    /**
     * Returning false keeps this request from being counted against or refused by the in-flight
     * requests circuit breaker, so the health check can still answer when memory is tight.
     */
    @Override
    public boolean canTripCircuitBreaker() {
        return false;
    }

}
