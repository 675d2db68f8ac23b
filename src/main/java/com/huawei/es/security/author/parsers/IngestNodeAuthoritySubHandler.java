/*
 * Authorizes Elasticsearch ingest-pipeline REST requests. doAuthorise gets pipeline-name and
 * operation pairs from parseHttpRequest. Simulate calls yield one fixed entry. Other pipeline
 * calls go to parseRequestForPipeline, where the HTTP method picks the operation and
 * wildcard2Pipelines may expand the names. Each pair is checked against the user's privileges only
 * when Ranger authorization is off, and every pair is recorded on the response either way.
 */
package com.huawei.es.security.author.parsers;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pipeline handler
 */
public class IngestNodeAuthoritySubHandler extends BasicAuthoritySubHandler {

    /**
     * Holds INGEST_PIPELINE as its prefix, and is listed ahead of it in KEY_WORDS.
     */
    private static final String INGEST_PIPELINE_SIMULATE = "_ingest/pipeline/_simulate";

    private static final String INGEST_PIPELINE = "_ingest/pipeline";

    /**
     * keywords
     */
    private static final String[] KEY_WORDS = {INGEST_PIPELINE_SIMULATE, INGEST_PIPELINE};

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }

    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response)
        throws AuthorizationException, IOException {
        // The user name is read from the hw-username header of the response, not the request, and
        // one checker serves every pair.
        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        List<IndexOperationInfo> indexs2OpType = parseHttpRequest(request);
        for (IndexOperationInfo one : indexs2OpType) {
            // The Ranger setting is read again for each pair. When it is on, the local check is
            // skipped, but the pair is still recorded below.
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
            HttpResponseParser.addIndexOpTypeResultForFuture(response, one.getIndexName(), one.getType());
        }
    }

    /**
     * Creating needs only general access, while deleting or altering needs ownership of the named
     * pipeline. GET_PIPELINE and PIPELINE_SIMULATE fall to the default access check, so their name
     * is not used.
     */
    private void doOneAuthorize(PermissionChecker pc, String pipeline, OpType type) throws AuthorizationException {
        switch (type) {
            case CREATE_PIPELINE:
                pc.checkAccessPrivilege();
                break;
            case DELETE_PIPELINE:
            case ALTER_PIPELINE:
                pc.checkPipelineOwnerPrivilege(pipeline);
                break;
            default:
                pc.checkAccessPrivilege();
        }
    }

    private List<IndexOperationInfo> parseHttpRequest(FullHttpRequest request) throws IOException {
        List<IndexOperationInfo> result = new ArrayList<>();
        switch (keyWords(request)) {
            case INGEST_PIPELINE_SIMULATE:
                // One entry with a single-space name; doOneAuthorize checks only general access
                // for this type.
                result.add(new IndexOperationInfo(" ", OpType.PIPELINE_SIMULATE));
                break;
            case INGEST_PIPELINE:
                result = parseRequestForPipeline(request);
                break;
            default:
                // An unmatched keyword fails the whole request with IOException instead of
                // yielding an empty list.
                throw new IOException("No case to match this request, please check your request.");
        }
        return result;
    }

    private static List<IndexOperationInfo> parseRequestForPipeline(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        OpType type;
        // POST and PUT map to CREATE_PIPELINE and DELETE maps to DELETE_PIPELINE. GET, HEAD and
        // any other method map to GET_PIPELINE.
        switch (request.method().name().toUpperCase()) {
            case "POST":
            case "PUT":
                type = OpType.CREATE_PIPELINE;
                break;
            case "DELETE":
                type = OpType.DELETE_PIPELINE;
                break;
            default:
                type = OpType.GET_PIPELINE;
                break;
        }

        String[] pipelines = HttpRequestParser.getLastPartsFromURL(request);
        // Reads, and requests flagged by isNoTurn, keep the URL names as written, wildcards
        // included; only creates and deletes are expanded.
        if (Alias2IndexTurner.isNoTurn(request) || type.equals(OpType.GET_PIPELINE)) {
            for (String pipeline : pipelines) {
                result.add(new IndexOperationInfo(pipeline, type));
            }
        } else {
            result = wildcard2Pipelines(pipelines, type);
        }
        return result;
    }

    private static List<IndexOperationInfo> wildcard2Pipelines(String[] pipelines, OpType type) {
        List<IndexOperationInfo> result = new ArrayList<>();
        // A request naming all pipelines collapses to a single "*" entry.
        if (Alias2IndexTurner.isAllIndexes(pipelines)) {
            result.add(new IndexOperationInfo("*", type));
            return result;
        }
        for (String pipeline : pipelines) {
            List<String> pipelineAliases = Alias2IndexTurner.getPipeLine(pipeline);
            // A name with no matches is kept as written, as when a pipeline is created under a new
            // name.
            if (pipelineAliases.isEmpty()) {
                result.add(new IndexOperationInfo(pipeline, type));
            } else {
                for (String pipelineAlias : pipelineAliases) {
                    // For a create, each matched name becomes ALTER_PIPELINE, which doOneAuthorize
                    // checks against pipeline ownership; a delete keeps DELETE_PIPELINE. For
                    // example, a PUT for "p*" where getPipeLine returns p1 and p2 yields two
                    // ALTER_PIPELINE entries.
                    if (pipelineAliases.contains(pipelineAlias) && OpType.CREATE_PIPELINE.equals(type)) {
                        result.add(new IndexOperationInfo(pipelineAlias, OpType.ALTER_PIPELINE));
                    } else {
                        result.add(new IndexOperationInfo(pipelineAlias, type));
                    }
                }
            }
        }
        return result;
    }
}
