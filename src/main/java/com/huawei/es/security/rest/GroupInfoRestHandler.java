/*
 * Serves GET /_groupinfo, answering with a JSON object that holds the requested user name and the
 * groups a GroupMappingCache returns for that user.
 */
package com.huawei.es.security.rest;

import com.huawei.es.security.author.cache.GroupMappingCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * 组信息
 */
public class GroupInfoRestHandler extends BaseRestHandler {
    /**
     * Each handler instance creates its own cache in the constructor.
     */
    private GroupMappingCache groupMappingCache;

    public GroupInfoRestHandler() {
        this.groupMappingCache = new GroupMappingCache();
    }

    @Override
    public String getName() {
        return "Group Info.";
    }

    @Override
    public List<Route> routes() {
        return Collections.unmodifiableList(Arrays.asList(
                new Route(RestRequest.Method.GET, "/_groupinfo")
        ));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest,
                                                 NodeClient nodeClient) {
        return new RestChannelConsumer() {
            // Read when the consumer is created, during request preparation, so the parameter is
            // consumed before BaseRestHandler checks for unused parameters; a missing user becomes
            // an empty string.
            String user = RestHelper.getParamFromRequestWithDefultVaule(restRequest, "user");

            @Override
            public void accept(RestChannel restChannel) throws Exception {
                XContentBuilder builder = restChannel.newBuilder();

                builder.startObject();
                builder.field("user", user);
                // Groups are looked up only when the response is written, not when the request is
                // prepared.
                builder.field("groups", groupMappingCache.getGroups(user));
                builder.endObject();

                BytesRestResponse response = new BytesRestResponse(RestStatus.OK, builder);
                restChannel.sendResponse(response);
            }
        };
    }
}
