/*
 * Serves GET /_indexowner from the shared IndexOwnerCache map. The response is a JSON object with
 * one sub-object per index, giving that index's name and owner user. The index parameter selects a
 * single entry, or every entry when it equals the ALL wildcard.
 */
package com.huawei.es.security.rest;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.cache.IndexOwnerCache;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

public class IndexOwnerRestHandler extends BaseRestHandler {

    @Override
    public String getName() {
        return "Get Index owner.";
    }

    @Override
    public List<Route> routes() {
        return Collections.unmodifiableList(Arrays.asList(
                new Route(RestRequest.Method.GET, "/_indexowner")
        ));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest,
                                                 NodeClient nodeClient) {
        return new RestChannelConsumer() {

            // The parameter, the owner map and the single lookup are all resolved when the
            // consumer is built, so the parameter counts as consumed; a missing index becomes the
            // empty string.
            final String index = RestHelper.getParamFromRequestWithDefultVaule(restRequest, "index");
            Map<String, IndexOwner> ownerMap = IndexOwnerCache.getOwnerMap();
            // For the wildcard this lookup is not used; for an unknown index it is null and
            // produces an empty object.
            IndexOwner indexOwner = ownerMap.get(index);

            @Override
            public void accept(RestChannel restChannel) throws Exception {
                XContentBuilder builder = restChannel.newBuilder();

                builder.startObject();
                // Only the literal "*" lists every entry; a pattern such as logs-* is looked up as
                // a plain key.
                if (RestHelper.ALL.equals(index)) {
                    for (Map.Entry<String, IndexOwner> entry : ownerMap.entrySet()) {
                        buildEachIndexOwner(builder, entry.getValue());
                    }
                } else {
                    buildEachIndexOwner(builder, indexOwner);
                }
                builder.endObject();

                BytesRestResponse response = new BytesRestResponse(RestStatus.OK, builder);
                restChannel.sendResponse(response);
            }
        };
    }

    private void buildEachIndexOwner(XContentBuilder builder, IndexOwner indexOwner) throws IOException {

        // Null entries are skipped, so an unknown index gives {} rather than an error.
        if (null == indexOwner) {
            return;
        }
        // The sub-object is keyed by the index name, e.g. {"logs":{"index":"logs","owner":"u1"}}.
        builder.startObject(indexOwner.getIndex());
        builder.field("index", indexOwner.getIndex());
        builder.field("owner", indexOwner.getUser());
        builder.endObject();
    }
}
