/*
 * Authorizes cluster, node and task API requests for the user named in the response's
 * "hw-username" header. parseHttpRequest picks a helper by matched keyword, and each helper turns
 * the URL, HTTP method or JSON body into OpType entries. Cluster state and allocation-explain
 * entries may name indices, and those are checked per index. Reroute and write-style settings or
 * task calls need super privilege, and all other calls need general access. doOneAuthorize runs
 * once per entry, unless AuthorityUtil reports Ranger authorization as enabled.
 */
package com.huawei.es.security.author.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.bean.jsoninfo.IndexesInfo;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class ClusterAuthoritySubHandler extends BasicAuthoritySubHandler {

    private static final Logger LOG = Loggers.getLogger(ClusterAuthoritySubHandler.class, "ClusterAuthoritySubHandler");

    private static final String CLUSTER_HEALTH = "_cluster/health";

    private static final String CLUSTER_STATE = "_cluster/state";

    private static final String CLUSTER_STATS = "_cluster/stats";

    private static final String CLUSTER_PENDING_TASKS = "_cluster/pending_tasks";

    private static final String CLUSTER_REROUTE = "_cluster/reroute";

    private static final String CLUSTER_SETTINGS = "_cluster/settings";

    private static final String NODES = "_nodes";

    private static final String REMOTE_INFO = "_remote/info";

    private static final String TASKS = "_tasks";

    private static final String CLUSTER_ALLOCATION_EXPLAIN = "_cluster/allocation/explain";

    /**
     * Matched by substring in this order, so "_cluster/allocation/explain" is reached only because
     * no earlier key is part of it.
     */
    private static final String[] KEY_WORDS = new String[]{CLUSTER_HEALTH, CLUSTER_STATE, CLUSTER_STATS, CLUSTER_PENDING_TASKS, CLUSTER_REROUTE, CLUSTER_SETTINGS, NODES, REMOTE_INFO, TASKS, CLUSTER_ALLOCATION_EXPLAIN};

    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response) throws AuthorizationException, IOException {
        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        List<IndexOperationInfo> indexs2OpType = this.parseHttpRequest(request);

        for (IndexOperationInfo one : indexs2OpType) {
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                this.doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
        }

    }

    private void doOneAuthorize(PermissionChecker pc, String indexName, OpType type) throws AuthorizationException {
        switch(type) {
            case CLUSTER_STATE:
            case CLUSTER_ALLOCATION_EXPLAIN:
                // isHitAllIndex accepts "*" and any other match-all form that Alias2IndexTurner
                // recognizes, not only the literal "*".
                if (this.isHitAllIndex(indexName)) {
                    pc.checkAccessPrivilege();
                } else {
                    pc.checkIndexWriteOrReadPrivilege(indexName);
                }
                break;
            case CLUSTER_REROUTE:
            // The write-style types come from parseHttpRequestForSettings and
            // parseHttpRequestForTask for POST, PUT and DELETE calls.
            case CLUSTER_ADD_SETTINGS:
            case UPDATE_TASKS:
                pc.checkSuperPrivilege();
                break;
            default:
                // Read-only types land here, including health, stats, pending tasks, nodes, remote
                // info, read settings and read tasks.
                pc.checkAccessPrivilege();
        }

    }

    /**
     * A Jackson failure while reading an allocation-explain body surfaces here as IOException and
     * passes out of doAuthorise.
     */
    private List<IndexOperationInfo> parseHttpRequest(FullHttpRequest request) throws IOException {
        List<IndexOperationInfo> result = new ArrayList<>();
        String keyword = this.keyWords(request);
        switch(keyword) {
            case "_cluster/health":
                result.add(new IndexOperationInfo("*", OpType.CLUSTER_HEALTH));
                break;
            case "_cluster/state":
                result = parseHttpRequestForState(request);
                break;
            case "_cluster/stats":
                result.add(new IndexOperationInfo("*", OpType.CLUSTER_STATS));
                break;
            case "_cluster/pending_tasks":
                result.add(new IndexOperationInfo("*", OpType.CLUSTER_PENDING_TASKS));
                break;
            case "_cluster/reroute":
                result.add(new IndexOperationInfo("*", OpType.CLUSTER_REROUTE));
                break;
            case "_cluster/settings":
                result = parseHttpRequestForSettings(request);
                break;
            case "_nodes":
                result.add(new IndexOperationInfo("*", OpType.NODES));
                break;
            case "_remote/info":
                result.add(new IndexOperationInfo("*", OpType.REMOTE_INFO));
                break;
            case "_tasks":
                result = parseHttpRequestForTask(request);
                break;
            case "_cluster/allocation/explain":
                result = parseRequestForAllocationExplain(request);
                break;
            default:
                // An unmatched keyword leaves the list empty.
                LOG.warn("no case to match this request, please check your request.");
        }

        return result;
    }

    private static List<IndexOperationInfo> parseHttpRequestForState(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        // String.split takes a regex, so the slash is escaped. Trailing empty parts are dropped,
        // but a leading one from an initial slash is kept.
        String[] urlParts = HttpRequestParser.getUrlFromHttpRequest(request).split("\\/");
        // With a leading slash, "/_cluster/state/metadata/logs" splits into "", "_cluster",
        // "state", "metadata" and "logs". That makes five parts, the first count treated as naming
        // indices.
        int keyLengthForWithIndices = 5;
        OpType type = OpType.CLUSTER_STATE;
        // Shorter URLs, such as "/_cluster/state/metadata", name no index and become a single "*"
        // entry.
        if (urlParts.length >= keyLengthForWithIndices) {
            result = Alias2IndexTurner.aliasOrWildcard2Indexes(HttpRequestParser.getLastPartsFromURL(request), type);
        } else {
            result.add(new IndexOperationInfo("*", type));
        }

        return result;
    }

    private static List<IndexOperationInfo> parseHttpRequestForSettings(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        OpType type;
        // The method name is upper-cased before comparison, so only POST, PUT and DELETE count as
        // writes.
        switch(request.method().name().toUpperCase()) {
            case "POST":
            case "PUT":
            case "DELETE":
                type = OpType.CLUSTER_ADD_SETTINGS;
                break;
            case "GET":
            // GET and any unlisted method are treated as reads, which need only general access.
            default:
                type = OpType.CLUSTER_READ_SETTINGS;
        }

        result.add(new IndexOperationInfo("*", type));
        return result;
    }

    private static List<IndexOperationInfo> parseHttpRequestForTask(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        OpType type;
        switch(request.method().name().toUpperCase()) {
            case "POST":
            case "PUT":
            case "DELETE":
                type = OpType.UPDATE_TASKS;
                break;
            case "GET":
            default:
                // As with settings, any method other than POST, PUT or DELETE becomes READ_TASKS.
                type = OpType.READ_TASKS;
        }

        result.add(new IndexOperationInfo("*", type));
        return result;
    }

    /**
     * The target index, if any, comes from the JSON body, not the URL.
     */
    private static List<IndexOperationInfo> parseRequestForAllocationExplain(FullHttpRequest request) throws IOException {
        List<IndexOperationInfo> result = new ArrayList<>();
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        // An empty or whitespace-only body skips parsing, and the request then falls through to
        // the "*" entry below.
        if (null != jsonStr && !jsonStr.trim().isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            // Malformed JSON makes readValue throw an IOException subclass, which ends the
            // authorization instead of falling back to "*".
            IndexesInfo content = mapper.readValue(jsonStr, new TypeReference<IndexesInfo>() {
            });
            String index = content.getIndex();
            if (null != index) {
                // A single index name, alias or wildcard from the body is resolved into per-index
                // entries.
                result = Alias2IndexTurner.aliasOrWildcard2Index(index, OpType.CLUSTER_ALLOCATION_EXPLAIN);
            }
        }

        // This covers a missing body, a null index and a resolution that found nothing. Each of
        // these becomes a "*" entry checked only for general access.
        if (result.isEmpty()) {
            result.add(new IndexOperationInfo("*", OpType.CLUSTER_ALLOCATION_EXPLAIN));
        }

        return result;
    }

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }
}
