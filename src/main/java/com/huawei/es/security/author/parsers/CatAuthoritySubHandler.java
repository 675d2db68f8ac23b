/*
 * Authorizes _cat requests for the user named in the response's "hw-username" header.
 * parseHttpRequest maps the matched _cat keyword to an OpType and one or more index entries.
 * Index-scoped endpoints (aliases, count, indices, shards, segments) are expanded into concrete
 * indices when the URL names a target. The other endpoints, and unknown _cat paths, become a
 * single "*" entry. doAuthorise runs doOneAuthorize on each entry with one PermissionChecker,
 * unless AuthorityUtil reports Ranger authorization as enabled.
 */
package com.huawei.es.security.author.parsers;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class CatAuthoritySubHandler extends BasicAuthoritySubHandler {

    private static final Logger LOG = Loggers.getLogger(CatAuthoritySubHandler.class, "CatAuthoritySubHandler");

    private static final String CAT_ALIASES = "_cat/aliases";

    private static final String CAT_ALLOCATION = "_cat/allocation";

    private static final String CAT_COUNT = "_cat/count";

    private static final String CAT_FIELD_DATA = "_cat/fielddata";

    private static final String CAT_HEALTH = "_cat/health";

    private static final String CAT_INDICES = "_cat/indices";

    private static final String CAT_MASTER = "_cat/master";

    private static final String CAT_NODE_ATTRS = "_cat/nodeattrs";

    private static final String CAT_NODES = "_cat/nodes";

    private static final String CAT_PENDING_TASKS = "_cat/pending_tasks";

    private static final String CAT_PLUGINS = "_cat/plugins";

    private static final String CAT_RECOVERY = "_cat/recovery";

    private static final String CAT_REPOSITORIES = "_cat/repositories";

    private static final String CAT_THREAD_POOL = "_cat/thread_pool";

    private static final String CAT_SHARDS = "_cat/shards";

    private static final String CAT_SEGMENTS = "_cat/segments";

    private static final String CAT_SNAPSHOTS = "_cat/snapshots";

    private static final String CAT_TEMPLATES = "_cat/templates";

    private static final String CAT = "_cat";

    /**
     * "_cat" must stay last, because it is a substring of every other key. Placed earlier, it
     * would match first and send all requests to the catch-all branch. For example,
     * "/_cat/indices/logs" matches "_cat/indices" at the sixth position, before "_cat" is tried.
     */
    private static final String[] KEY_WORDS = new String[]{CAT_ALIASES, CAT_ALLOCATION, CAT_COUNT, CAT_FIELD_DATA, CAT_HEALTH, CAT_INDICES, CAT_MASTER, CAT_NODE_ATTRS, CAT_NODES, CAT_PENDING_TASKS, CAT_PLUGINS, CAT_RECOVERY, CAT_REPOSITORIES, CAT_THREAD_POOL, CAT_SHARDS, CAT_SEGMENTS, CAT_SNAPSHOTS, CAT_TEMPLATES, CAT};

    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response) throws AuthorizationException {
        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        // The list holds one entry per resolved index, or a single "*" entry.
        List<IndexOperationInfo> indexs2OpType = this.parseHttpRequest(request);

        for (IndexOperationInfo one : indexs2OpType) {
            // When Ranger authorization is enabled, no entry is checked here.
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                this.doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
        }

    }

    private void doOneAuthorize(PermissionChecker pc, String indexName, OpType type) throws AuthorizationException {
        switch(type) {
            case CAT_ALIASES:
            case CAT_INDICES:
            case CAT_SHARDS:
            case CAT_SEGMENTS:
                // A bare listing such as "/_cat/indices" arrives as "*" and needs only general
                // access. A named target needs read or write privilege on each resolved index.
                if (indexName.equals("*")) {
                    pc.checkAccessPrivilege();
                } else {
                    pc.checkIndexWriteOrReadPrivilege(indexName);
                }
                break;
            case CAT_COUNT:
                // Counting across all indices demands super privilege, while a named index needs
                // only READ permission.
                if (indexName.equals("*")) {
                    pc.checkSuperPrivilege();
                } else {
                    pc.checkPermission(indexName, IndicesPermission.IndexPermission.READ);
                }
                break;
            case CAT_ALLOCATION:
            case CAT_FIELDDATA:
            case CAT_HEALTH:
            case CAT_MASTER:
            case CAT_NODE:
            case CAT_PENDING_TASKS:
            case CAT_RECOVERY:
            case CAT_REPOSITORIES:
            case CAT_THREAD_POOL:
            case CAT_PLUGINS:
            case CAT_SNAPSHOTS:
            case CAT_TEMPLATES:
            case CAT_NODEATTRS:
                // These endpoints report cluster-level data and carry no index, so general access
                // is enough.
                pc.checkAccessPrivilege();
                break;
            default:
                // Reached by CLUSTER_BASIC_INFO, which the catch-all "_cat" keyword produces.
                pc.checkAccessPrivilege();
        }

    }

    private List<IndexOperationInfo> parseHttpRequest(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        // This returns the first matching entry of KEY_WORDS, or "default" when the URL holds none
        // of them.
        String keyword = this.keyWords(request);
        switch(keyword) {
            case "_cat/aliases":
                // The overload below decides between "*" and resolved indices for the index-scoped
                // endpoints.
                result = this.parseHttpRequest(OpType.CAT_ALIASES, request, "_cat/aliases");
                break;
            case "_cat/count":
                result = this.parseHttpRequest(OpType.CAT_COUNT, request, "_cat/count");
                break;
            case "_cat/allocation":
                // Cluster-level endpoints always become a single "*" entry, whatever else the URL
                // holds.
                result.add(new IndexOperationInfo("*", OpType.CAT_ALLOCATION));
                break;
            case "_cat/fielddata":
                result.add(new IndexOperationInfo("*", OpType.CAT_FIELDDATA));
                break;
            case "_cat/health":
                result.add(new IndexOperationInfo("*", OpType.CAT_HEALTH));
                break;
            case "_cat/indices":
                result = this.parseHttpRequest(OpType.CAT_INDICES, request, "_cat/indices");
                break;
            case "_cat/master":
                result.add(new IndexOperationInfo("*", OpType.CAT_MASTER));
                break;
            case "_cat/nodeattrs":
                result.add(new IndexOperationInfo("*", OpType.CAT_NODEATTRS));
                break;
            case "_cat/nodes":
                result.add(new IndexOperationInfo("*", OpType.CAT_NODE));
                break;
            case "_cat/pending_tasks":
                result.add(new IndexOperationInfo("*", OpType.CAT_PENDING_TASKS));
                break;
            case "_cat/plugins":
                result.add(new IndexOperationInfo("*", OpType.CAT_PLUGINS));
                break;
            case "_cat/recovery":
                result.add(new IndexOperationInfo("*", OpType.CAT_RECOVERY));
                break;
            case "_cat/repositories":
                result.add(new IndexOperationInfo("*", OpType.CAT_REPOSITORIES));
                break;
            case "_cat/thread_pool":
                result.add(new IndexOperationInfo("*", OpType.CAT_THREAD_POOL));
                break;
            case "_cat/shards":
                result = this.parseHttpRequest(OpType.CAT_SHARDS, request, "_cat/shards");
                break;
            case "_cat/segments":
                result = this.parseHttpRequest(OpType.CAT_SEGMENTS, request, "_cat/segments");
                break;
            case "_cat/snapshots":
                result.add(new IndexOperationInfo("*", OpType.CAT_SNAPSHOTS));
                break;
            case "_cat/templates":
                result.add(new IndexOperationInfo("*", OpType.CAT_TEMPLATES));
                break;
            default:
                // Any other _cat endpoint is checked as one cluster-wide entry (general access).
                LOG.warn("No case to match this request, please check your request.");
                result.add(new IndexOperationInfo("*", OpType.CLUSTER_BASIC_INFO));
        }

        return result;
    }

    /**
     * Shared by the index-scoped _cat endpoints. keyWord is the matched endpoint, which is used to
     * test whether the URL names a target.
     */
    private List<IndexOperationInfo> parseHttpRequest(OpType type, FullHttpRequest request, String keyWord) {
        List<IndexOperationInfo> result = new ArrayList<>();
        // Example: "/_cat/shards" holds only the keyword, giving one "*" entry, while
        // "/_cat/shards/logs*" is expanded by the else branch.
        if (HttpRequestParser.isOnlyKeywordInURL(request, keyWord)) {
            result.add(new IndexOperationInfo("*", type));
        } else {
            // Unlike the _analyze handler, this takes the last URL parts, where _cat places its
            // index target, and resolves aliases and wildcards into one entry per index.
            result = Alias2IndexTurner.aliasOrWildcard2Indexes(HttpRequestParser.getLastPartsFromURL(request), type);
        }

        return result;
    }

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }
}
