/*
 * Turns an incoming Elasticsearch request into a complete audit record. resolve starts a fresh
 * AuditMsg stamped with node and cluster data and copies origin, user, remote address and action
 * from the partial record it is given. It then picks the first matching request class and adds
 * that request's indices, type, id, shard and, when asked, its body. addMsgSource handles the
 * shared index and body steps; toSource serializes requests and formatArray normalises index
 * arrays. The given message is only read through a copy and is not changed.
 */
package com.huawei.es.security.audit.impl;

import com.huawei.es.security.audit.AuditLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.index.shard.ShardId;

public class RequestHelper {
    /**
     * 解析Request请求
     *
     * @param message             AuditMsg
     * @param mode                AuditMode
     * @param request             Request
     * @param resolver            IndexNameExpressionResolver
     * @param logRequestBody      是否记录请求body
     * @param resolveIndices      是否解析indices
     * @param cs                  ClusterService
     * @return AuditMsg
     */
    public static AuditMsg resolve(AuditMsg message, AuditLog.AuditMode mode, Object request,
                                   IndexNameExpressionResolver resolver, boolean logRequestBody,
                                   boolean resolveIndices, ClusterService cs) {
        // The partial record is read through a copy. Its four fields move to a new record because
        // only the ClusterService constructor adds the timestamp and node data.
        Map<String, Object> asMap = message.getAsMap();
        // String.valueOf turns a missing entry into the text "null". That text passes the null
        // checks in the add methods and is stored as is.
        AuditMsg msg = new AuditMsg(mode, cs, String.valueOf(asMap.get("request_origin")));
        msg.addUserName(String.valueOf(asMap.get("user_name")));
        msg.addRemoteAddress(String.valueOf(asMap.get("request_remote_address")));
        msg.addAction(String.valueOf(asMap.get("audit_transport_action")));

        // The simple class name, for example IndexRequest, becomes the transport request type.
        if (request != null) {
            msg.addRequestType(request.getClass().getSimpleName());
        }

        // Branches are tried top to bottom and only the first match runs, so the generic
        // IndicesRequest case must stay last for the specific classes above it to reach their own
        // branch. Create index, update, delete-by-query and update-by-query requests pass a JSON
        // body built by toSource. Index requests pass their raw source, and the delete branches
        // pass null, so no body is logged for them.
        if (request instanceof CreateIndexRequest) {
            final CreateIndexRequest cir = (CreateIndexRequest) request;
            final String[] indices = formatArray(cir.indices());
            addMsgSource(msg, indices, resolver, cs, toSource(cir), resolveIndices, logRequestBody);
        } else if (request instanceof DeleteIndexRequest) {
            final DeleteIndexRequest dir = (DeleteIndexRequest) request;
            final String[] indices = formatArray(dir.indices());
            addMsgSource(msg, indices, resolver, cs, null, resolveIndices, logRequestBody);
        } else if (request instanceof IndexRequest) {
            final IndexRequest ir = (IndexRequest) request;
            final String[] indices = formatArray(ir.indices());
            final String type = ir.type();
            final String id = ir.id();
            final ShardId shardId = ir.shardId();
            // A null ShardId is ignored by addShardId, as are a null type and id.
            msg.addShardId(shardId);
            msg.addType(type);
            msg.addId(id);
            addMsgSource(msg, indices, resolver, cs, ir.source(), resolveIndices, logRequestBody);
        } else if (request instanceof DeleteRequest) {
            final DeleteRequest dr = (DeleteRequest) request;
            final String[] indices = formatArray(dr.indices());
            final String type = dr.type();
            final String id = dr.id();
            final ShardId shardId = dr.shardId();
            msg.addShardId(shardId);
            msg.addType(type);
            msg.addId(id);
            addMsgSource(msg, indices, resolver, cs, null, resolveIndices, logRequestBody);
        } else if (request instanceof UpdateRequest) {
            final UpdateRequest ur = (UpdateRequest) request;
            final String[] indices = formatArray(ur.indices());
            final String type = ur.type();
            final String id = ur.id();
            msg.addType(type);
            msg.addId(id);
            addMsgSource(msg, indices, resolver, cs, toSource(ur), resolveIndices, logRequestBody);
        } else if (request instanceof ClusterUpdateSettingsRequest) {
            // Settings carry no indices, so only the body is recorded. A null side prints as {},
            // giving for example "persistent: <settings>;transient: {}".
            if (logRequestBody) {
                final ClusterUpdateSettingsRequest cusr = (ClusterUpdateSettingsRequest) request;
                final Settings persistentSettings = cusr.persistentSettings();
                final Settings transientSettings = cusr.transientSettings();
                msg.addSource("persistent: " + (persistentSettings == null
                        ? Collections.EMPTY_MAP.toString() : persistentSettings.toString()) + ";transient: " + (
                        transientSettings == null ? Collections.EMPTY_MAP.toString() : transientSettings.toString()));
            }
        } else if (request instanceof DeleteByQueryRequest) {
            final DeleteByQueryRequest ir = (DeleteByQueryRequest) request;
            final String[] indices = formatArray(ir.indices());
            addMsgSource(msg, indices, resolver, cs, toSource(ir), resolveIndices, logRequestBody);
        } else if (request instanceof UpdateByQueryRequest) {
            final UpdateByQueryRequest ir = (UpdateByQueryRequest) request;
            final String[] indices = formatArray(ir.indices());
            addMsgSource(msg, indices, resolver, cs, toSource(ir), resolveIndices, logRequestBody);
        } else if (request instanceof ReindexRequest) {
            // Only the destination request is audited: its indices, type, id and shard are
            // recorded, while the reindex source side and any body are not.
            final IndexRequest ir = ((ReindexRequest) request).getDestination();
            final String[] indices = formatArray(ir.indices());
            final String type = ir.type();
            final String id = ir.id();
            final ShardId shardId = ir.shardId();
            msg.addShardId(shardId);
            msg.addType(type);
            msg.addId(id);
            addMsgSource(msg, indices, resolver, cs, null, resolveIndices, logRequestBody);
        } else if (request instanceof PutMappingRequest) {
            final PutMappingRequest pr = (PutMappingRequest) request;
            // The concrete index, when set, is recorded only as a resolved index and only if
            // resolveIndices is true. The body is the mapping source string taken from
            // pr.source().
            final Index ci = pr.getConcreteIndex();
            msg.addType(pr.type());
            String[] indices = new String[0];
            msg.addIndices(indices);
            if (ci != null) {
                indices = new String[]{ci.getName()};
            }
            if (logRequestBody) {
                msg.addSource(pr.source());
            }
            if (resolveIndices) {
                msg.addResolvedIndices(indices);
            }
        } else if (request instanceof IndicesRequest) {
            // Any other request that names indices records them without a body.
            final IndicesRequest ir = (IndicesRequest) request;
            final String[] indices = formatArray(ir.indices());
            addMsgSource(msg, indices, resolver, cs, null, resolveIndices, logRequestBody);
        }
        return msg;
    }

    /**
     * 添加请求源
     *
     * @param msg             AuditMsg
     * @param indices         indices数组
     * @param resolver        IndexNameExpressionResolver
     * @param cs              ClusterService
     * @param source          BytesReference
     * @param resolveIndices  是否解析indices
     * @param logRequestBody  是否记录请求body
     */
    private static void addMsgSource(AuditMsg msg, String[] indices, IndexNameExpressionResolver resolver,
                                     ClusterService cs, BytesReference source, boolean resolveIndices,
                                     boolean logRequestBody) {
        final String[] indicesArray = indices == null ? new String[0] : indices;
        msg.addIndices(indicesArray);

        // Logging the body forces index resolution. A record with a body therefore also lists
        // resolved indices whenever a resolver is present and returns at least one name.
        if (logRequestBody) {
            resolveIndices = true;
        }
        Set<String> allIndices;
        if (resolveIndices) {
            // Expressions expand against the current cluster state with lenientExpandOpen, which
            // expands to open indices and ignores missing ones. For example, "logs-*" with indices
            // logs-1 and logs-2 gives both names. With no resolver the result is empty, and
            // addResolvedIndices stores nothing.
            final String[] resolvedIndices = resolver == null ? new String[0]
                    : resolver.concreteIndexNames(cs.state(), IndicesOptions.lenientExpandOpen(), indices);
            msg.addResolvedIndices(resolvedIndices);
            allIndices = new HashSet<>(resolvedIndices.length + indicesArray.length);
            allIndices.addAll(Arrays.asList(resolvedIndices));
        } else {
            allIndices = new HashSet<>(indicesArray.length);
        }
        allIndices.addAll(Arrays.asList(indicesArray));

        if (allIndices.contains("_all")) {
            allIndices.add("*");
        }

        // The body is added only when logging is on and a source exists. A toSource failure or a
        // branch passing null therefore leaves the body out.
        if (logRequestBody && source != null) {
            msg.addSource(formatSource(source));
        }
    }

    /**
     * 将请求转换为JSON请求体，转换失败时返回null
     *
     * @param request ToXContent
     * @return BytesReference
     */
    private static BytesReference toSource(ToXContent request) {
        // Serializes as JSON with humanReadable off. An IOException yields null, which
        // addMsgSource treats as no body.
        try {
            return XContentHelper.toXContent(request, XContentType.JSON, false);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 将请求源转换为UTF-8字符串，为null时返回空字符串
     *
     * @param source BytesReference
     * @return String
     */
    private static String formatSource(BytesReference source) {
        // Null gives an empty string; otherwise the bytes are decoded as UTF-8.
        if (source == null) {
            return "";
        }
        return source.utf8ToString();
    }

    /**
     * 规范化数组，为null或仅含一个null元素时返回空数组
     *
     * @param array String[]
     * @return String[]
     */
    private static String[] formatArray(String[] array) {
        // For example, null gives [] and [null] gives []. ["a", null] is returned unchanged,
        // because only the one-element case is checked.
        if (array == null) {
            return new String[0];
        } else if (array.length == 1 && array[0] == null) {
            return new String[0];
        } else {
            return array;
        }
    }
}
