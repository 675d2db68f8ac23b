/*
 * Collects the fields of one audit record in a map keyed by fixed JSON field names and renders
 * them as pretty JSON. One constructor stamps the record with the current time, the local node's
 * address, id, host name and name, and the cluster name. The other holds only the request origin,
 * user, action and remote address. The add methods then fill in request details, each skipping
 * null input, and getAsMap or toPrettyString read the result.
 */
package com.huawei.es.security.audit.impl;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.server.transport.common.TransportUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.shard.ShardId;

public class AuditMsg {
    /**
     * JSON field names under which values are stored. A later put under the same name replaces the
     * earlier value, so calling an add method twice keeps only the last value.
     */
    private static final String REQUEST_TYPE = "request_type";
    private static final String UTC_TIMESTAMP = "utc_timestamp";
    private static final String NODE_HOST_ADDRESS = "node_host_address";
    private static final String NODE_HOST_NAME = "node_host_name";
    private static final String NODE_NAME = "node_name";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String NODE_ID = "node_id";
    private static final String ORIGIN_REQ = "request_origin";
    private static final String REMOTE_ADDRESS = "request_remote_address";
    private static final String INDICES = "audit_indices";
    private static final String TEMPLATES = "audit_templates";
    private static final String SCRIPTS = "audit_scripts";
    private static final String PIPELINES = "audit_pipelines";
    private static final String USER_NAME = "user_name";
    private static final String RESOLVED_INDICES = "audit_resolved_indices";
    private static final String SHARD_ID = "audit_shard_id";
    private static final String TRANSPORT_ACTION = "audit_transport_action";
    private static final String TRANSPORT_REQUEST_TYPE = "audit_transport_request_type";
    private static final String TYPES = "audit_doc_type";
    private static final String ID = "audit_doc_id";
    private static final String REQUEST_BODY = "audit_request_body";
    /**
     * Holds every field of the record. A key that was never put simply does not appear in the map
     * or the JSON.
     */
    private final Map<String, Object> auditInfo = new HashMap<>();

    /**
     * A null clusterService makes the first requireNonNull throw NullPointerException before any
     * node field is stored. The mode is stored as the enum value itself, not as its name.
     */
    public AuditMsg(AuditLog.AuditMode mode, ClusterService clusterService, String origin) {
        String currentTime = TransportUtils.currentTime();
        if (mode != null) {
            auditInfo.put(REQUEST_TYPE, mode);
        }
        auditInfo.put(UTC_TIMESTAMP, currentTime);
        auditInfo.put(NODE_HOST_ADDRESS,
                Objects.requireNonNull(clusterService).localNode().getHostAddress());
        auditInfo.put(NODE_ID, Objects.requireNonNull(clusterService).localNode().getId());
        auditInfo.put(NODE_HOST_NAME,
                Objects.requireNonNull(clusterService).localNode().getHostName());
        auditInfo.put(NODE_NAME, Objects.requireNonNull(clusterService).localNode().getName());
        auditInfo.put(CLUSTER_NAME, Objects.requireNonNull(clusterService).getClusterName().value());
        if (origin != null) {
            auditInfo.put(ORIGIN_REQ, origin);
        }
    }

    /**
     * Builds a partial record with no timestamp or node fields. RequestHelper.resolve copies these
     * four fields into a full record built with the first constructor.
     */
    public AuditMsg(String origin, String user, String action, String remoteAddress) {
        if (origin != null) {
            auditInfo.put(ORIGIN_REQ, origin);
        }
        if (user != null) {
            auditInfo.put(USER_NAME, user);
        }
        if (action != null) {
            auditInfo.put(TRANSPORT_ACTION, action);
        }
        if (remoteAddress != null) {
            auditInfo.put(REMOTE_ADDRESS, remoteAddress);
        }
    }

    public void addUserName(String userName) {
        if (userName != null) {
            auditInfo.put(USER_NAME, userName);
        }
    }

    public void addAction(String action) {
        if (action != null) {
            auditInfo.put(TRANSPORT_ACTION, action);
        }
    }

    /**
     * Stores the type as a one-element array, so "doc" becomes ["doc"].
     */
    public void addType(String type) {
        if (type != null) {
            auditInfo.put(TYPES, new String[]{type});
        }
    }

    public void addId(String id) {
        if (id != null) {
            auditInfo.put(ID, id);
        }
    }

    public void addSource(String source) {
        if (source != null) {
            auditInfo.put(REQUEST_BODY, source);
        }
    }

    public void addRequestType(String requestType) {
        if (requestType != null) {
            auditInfo.put(TRANSPORT_REQUEST_TYPE, requestType);
        }
    }

    public void addRemoteAddress(String remoteAddress) {
        if (remoteAddress != null) {
            auditInfo.put(REMOTE_ADDRESS, remoteAddress);
        }
    }

    /**
     * An empty array is treated like null and stores nothing, so a request with no indices leaves
     * the field out. The same rule holds for the other array adders below. The array reference
     * itself is stored, so later changes to it show in the record.
     */
    public void addIndices(String[] indices) {
        if (indices != null && indices.length > 0) {
            auditInfo.put(INDICES, indices);
        }
    }

    public void addTemplates(String[] templates) {
        if (templates != null && templates.length > 0) {
            auditInfo.put(TEMPLATES, templates);
        }
    }

    public void addScripts(String[] scripts) {
        if (scripts != null && scripts.length > 0) {
            auditInfo.put(SCRIPTS, scripts);
        }
    }

    public void addPipelines(String[] pipelines) {
        if (pipelines != null && pipelines.length > 0) {
            auditInfo.put(PIPELINES, pipelines);
        }
    }

    public void addResolvedIndices(String[] resolvedIndices) {
        if (resolvedIndices != null && resolvedIndices.length > 0) {
            auditInfo.put(RESOLVED_INDICES, resolvedIndices);
        }
    }

    /**
     * Only the numeric shard number is kept; the index name that ShardId also carries is not
     * recorded.
     */
    public void addShardId(ShardId shardId) {
        if (shardId != null) {
            auditInfo.put(SHARD_ID, shardId.getId());
        }
    }

    /**
     * Serializes a copy of the map. An IOException from the builder is rethrown through
     * ExceptionsHelper.convertToElastic as an unchecked exception.
     */
    public String toPrettyString() {
        try {
            final XContentBuilder builder = JsonXContent.contentBuilder().prettyPrint().map(getAsMap());
            return Strings.toString(builder);
        } catch (IOException e) {
            throw ExceptionsHelper.convertToElastic(e);
        }
    }

    /**
     * Returns a new HashMap, so callers can add or remove keys without touching the record. Array
     * values are still shared with it.
     */
    public Map<String, Object> getAsMap() {
        return new HashMap<>(auditInfo);
    }
}
