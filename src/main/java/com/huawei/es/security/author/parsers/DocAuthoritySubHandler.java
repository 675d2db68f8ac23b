/*
 * Works out which indices an Elasticsearch document request touches and with what operation type,
 * checks each one against the caller's privileges, and records each result on the response.
 * doAuthorise builds a PermissionChecker for the user named in the hw-username response header.
 * parseHttpRequest then picks a parser by keyword: the URL alone, a _bulk or _reindex body, an
 * _mget or _mtermvectors body, or the plain HTTP method. Aliases and wildcards are expanded to
 * concrete indices through Alias2IndexTurner. Bulk parsing also reads cluster state from the
 * static ClusterStateManager set by the constructor, to decide whether a missing index would be
 * auto-created.
 */
package com.huawei.es.security.author.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.bean.jsoninfo.GetDocInfo;
import com.huawei.es.security.author.bean.jsoninfo.ReindexInfo;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.AutoCreateIndexChecker;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.author.tool.PermissionChecker;
import com.huawei.es.security.cluster.ClusterStateManager;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexNotFoundException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.rest.RestUtils;
import org.elasticsearch.transport.netty4.Netty4Utils;

/**
 * do doc authority, Auth handle according to Keywords, more keywords, more
 * exceptional cases
 */
public class DocAuthoritySubHandler extends BasicAuthoritySubHandler {
    private static final Logger LOG = LogManager.getLogger(DocAuthoritySubHandler.class);

    private static final String DELETE_BY_QUERY = "_delete_by_query";

    private static final String UPDATE_BY_QUERY = "_update_by_query";

    private static final String M_GET = "_mget";

    private static final String BULK = "_bulk";

    private static final String REINDEX = "_reindex";

    private static final String TERM_VECTORS = "_termvectors";

    private static final String M_TERM_VECTORS = "_mtermvectors";

    private static final String UPDATE = "_update";

    /**
     * Static, so every instance shares it and each constructor call replaces it; only the bulk
     * auto-create check reads it.
     */
    private static ClusterStateManager clusterStateManager;

    /**
     * Returned by getKeyWords; parseHttpRequest has a case for each of these eight keywords plus
     * "default".
     */
    private static final String[] KEY_WORDS = new String[] {DELETE_BY_QUERY, UPDATE_BY_QUERY, M_GET, BULK, REINDEX,
        TERM_VECTORS, M_TERM_VECTORS, UPDATE};

    private static final String OPTYPE_INDEX = "index";

    private static final String OPTYPE_DELETE = "delete";

    private static final String OPTYPE_UPDATE = "update";

    private static final String OPTYPE_CREATE = "create";

    private static Map<String, OpType> keywords2Type;

    /**
     * Maps an HTTP method name to the operation type used for requests without a keyword. Methods
     * not listed here, such as PATCH or OPTIONS, fall back to READ_DOC in getOpTypeFromHttpMethod.
     */
    private static Map<String, OpType> httpMethod2Type;

    static {
        keywords2Type = new HashMap<>();
        keywords2Type.put(DELETE_BY_QUERY, OpType.DELETE_DOC);
        keywords2Type.put(UPDATE, OpType.UPDATE_DOC);
        keywords2Type.put(UPDATE_BY_QUERY, OpType.UPDATE_DOC);
        keywords2Type.put(M_GET, OpType.READ_DOC);
        keywords2Type.put(REINDEX, OpType.CREATE_DOC);

        httpMethod2Type = new HashMap<>();
        httpMethod2Type.put(HttpMethod.DELETE.name(), OpType.DELETE_DOC);
        httpMethod2Type.put(HttpMethod.POST.name(), OpType.CREATE_DOC);
        httpMethod2Type.put(HttpMethod.PUT.name(), OpType.CREATE_DOC);
        httpMethod2Type.put(HttpMethod.GET.name(), OpType.READ_DOC);
        httpMethod2Type.put(HttpMethod.HEAD.name(), OpType.HEAD_DOC);

        httpMethod2Type.put(HttpMethod.DELETE.name().toUpperCase(), OpType.DELETE_DOC);
        httpMethod2Type.put(HttpMethod.POST.name().toUpperCase(), OpType.CREATE_DOC);
        httpMethod2Type.put(HttpMethod.PUT.name().toUpperCase(), OpType.CREATE_DOC);
        httpMethod2Type.put(HttpMethod.GET.name().toUpperCase(), OpType.READ_DOC);
        httpMethod2Type.put(HttpMethod.HEAD.name().toUpperCase(), OpType.HEAD_DOC);
    }

    /**
     * Assigns the shared static field, so the cluster state used by every instance comes from the
     * most recently constructed one.
     */
    public DocAuthoritySubHandler(ClusterStateManager clusterStateManager) {
        DocAuthoritySubHandler.clusterStateManager = clusterStateManager;
    }

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }

    /**
     * Entries are authorised in parse order, and the Ranger setting is re-read for each entry.
     * When Ranger authorization is enabled, no local check is made but every entry is still
     * recorded. A failed check throws AuthorizationException and ends the loop, so entries after
     * it are not recorded on the response.
     */
    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response)
        throws AuthorizationException, IOException {

        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        List<IndexOperationInfo> indices2OpType = parseHttpRequest(request);
        for (IndexOperationInfo one : indices2OpType) {
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
            HttpResponseParser.addIndexOpTypeResultForFuture(response, one.getIndexName(), one.getType());
        }
    }

    /**
     * CREATE here means creating an index and needs only access privilege. Write-type document
     * operations need super privilege when the name hits all indices, otherwise WRITE on that
     * index. HEAD needs read or write on the index. READ_DOC and any unlisted type need READ, but
     * a read that hits all indices also needs super privilege.
     */
    private void doOneAuthorize(PermissionChecker pc, String indexName, OpType type) throws AuthorizationException {
        switch (type) {
            case CREATE:
                pc.checkAccessPrivilege();
                break;
            case DELETE_DOC:
            case UPDATE_DOC:
            case CREATE_DOC:
            case INDEX_DOC:
                if (isHitAllIndex(indexName)) {
                    pc.checkSuperPrivilege();
                } else {
                    pc.checkPermissionForWriteAction(indexName, IndicesPermission.IndexPermission.WRITE);
                }
                break;
            case HEAD_DOC:
                pc.checkIndexJustWriteOrReadPrivilege(indexName);
                break;
            case READ_DOC:
                if (isHitAllIndex(indexName)) {
                    pc.checkSuperPrivilege();
                } else {
                    pc.checkPermission(indexName, IndicesPermission.IndexPermission.READ);
                }
                break;
            default:
                pc.checkPermission(indexName, IndicesPermission.IndexPermission.READ);
                break;

        }
    }

    /**
     * Parse the indices and operation types of a request according to its keyword
     *
     * @param request request model
     * @return Returns parse http request
     * @throws IOException {@link IOException}
     */

    private List<IndexOperationInfo> parseHttpRequest(FullHttpRequest request) throws IOException {
        List<IndexOperationInfo> result = new ArrayList<>();

        // keyWords comes from the base class. A value that matches no case is logged and yields an
        // empty list, so doAuthorise then checks and records nothing.
        switch (keyWords(request)) {
            case "default":
                result = parseRequestForDefaultRequest(request);
                break;
            case DELETE_BY_QUERY:
                // With no index before the keyword, the request spans all indices and is recorded
                // under the single pattern "*".
                if (HttpRequestParser.isStartWithKeyword(request, DELETE_BY_QUERY)) {
                    result.add(new IndexOperationInfo("*", OpType.DELETE_DOC));
                } else {
                    result = Alias2IndexTurner.aliasOrWildcard2Indexes(HttpRequestParser.getIndexsFromURL(request),
                        OpType.DELETE_DOC);
                }
                break;
            case UPDATE:
            case UPDATE_BY_QUERY:
                result = Alias2IndexTurner.aliasOrWildcard2Indexes(HttpRequestParser.getIndexsFromURL(request),
                    OpType.UPDATE_DOC);
                break;
            case TERM_VECTORS:
                result = Alias2IndexTurner.aliasOrWildcard2Indexes(HttpRequestParser.getIndexsFromURL(request),
                    OpType.READ_DOC);
                break;
            case M_GET:
                result = Alias2IndexTurner.aliasOrWildcard2Indexes(getIndexFromHttpRequestForMultiIndex(request, M_GET),
                    OpType.READ_DOC);
                break;
            case M_TERM_VECTORS:
                result = Alias2IndexTurner
                    .aliasOrWildcard2Indexes(getIndexFromHttpRequestForMultiIndex(request, M_TERM_VECTORS),
                        OpType.READ_DOC);
                break;
            case BULK:
                result = parseRequestForBulk(request);
                break;
            case REINDEX:
                result = parseRequestForReindex(request);
                break;
            default:
                LOG.warn("No case to match this request, please check your request.");
                break;
        }
        return result;
    }

    /**
     * A general handler for requests without a special keyword; the operation type follows the http method.
     * A create on a missing index is reported as index creation.
     *
     * @param request {@link FullHttpRequest} http request model
     * @return {@link List<IndexOperationInfo>} parse result data model
     */
    private static List<IndexOperationInfo> parseRequestForDefaultRequest(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        OpType type = getOpTypeFromHttpMethod(request);
        // The indices come from the request path; the path is parsed with an empty parameter map
        // under the "index" key.
        String[] indexes = HttpRequestParser.parsePattenFromPath(request.uri(), new HashMap<>(), OPTYPE_INDEX);
        for (String index : indexes) {
            if (null != index && !index.trim().isEmpty()) {
                // A POST or PUT to an index that does not exist yet is reported as creating that
                // index, with any date-math name resolved first (for example <logs-{now/d}>
                // becomes the dated name). The method returns at once, so any later indices in the
                // path are not listed.
                if (type.equals(OpType.CREATE_DOC) && !Alias2IndexTurner.isIndexExist(index)) {
                    String exactIndexName = Alias2IndexTurner.resolveDateMathExpression(index);
                    LOG.debug("Parsed result type : {} and index name : {}", OpType.CREATE, exactIndexName);
                    result.add(new IndexOperationInfo(exactIndexName, OpType.CREATE));
                    return result;
                }
            }
        }
        // Reached only when no creation case applied; each name is expanded to concrete indices
        // that all carry the method's type.
        result.addAll(Alias2IndexTurner.aliasOrWildcard2Indexes(indexes, type));
        return result;
    }

    /**
     * Analysis of the _reindex interface request: source indices are read, dest indices are written or created.
     *
     * @param request {@link FullHttpRequest} http request model
     * @return {@link List<IndexOperationInfo>} parse result data model
     */
    private static List<IndexOperationInfo> parseRequestForReindex(FullHttpRequest request) throws IOException {
        // The body is mapped onto ReindexInfo, so a malformed body fails here with Jackson's
        // IOException before any index is checked.
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        ObjectMapper mapper = new ObjectMapper();
        ReindexInfo content = mapper.readValue(jsonStr, new TypeReference<ReindexInfo>() {});
        List<String> sourceIndexes = content.getSourceIndex();
        List<String> destIndexes = content.getDestIndex();
        // Needs a non-empty source list and a non-null dest list; an empty dest list still passes,
        // and then only read entries are produced.
        if (sourceIndexes != null && !sourceIndexes.isEmpty() && destIndexes != null) {
            List<IndexOperationInfo> result = new ArrayList<>(Alias2IndexTurner
                .aliasOrWildcard2Indexes(sourceIndexes.toArray(new String[0]), OpType.READ_DOC));
            for (String destIndex : destIndexes) {
                try {
                    // An existing dest index or alias gives one INDEX_DOC entry per concrete
                    // index. A missing one raises IndexNotFoundException and is reported as
                    // creating the date-math-resolved name.
                    for (String index : Alias2IndexTurner.alias2FullNameWithException(destIndex)) {
                        result.add(new IndexOperationInfo(index, OpType.INDEX_DOC));
                    }
                } catch (IndexNotFoundException e) {
                    String exactIndexName = Alias2IndexTurner.resolveDateMathExpression(destIndex);
                    result.add(new IndexOperationInfo(exactIndexName, OpType.CREATE));
                }
            }
            return result;
        }
        LOG.warn("When reindex , source index or dest index is missing, please check your reindex request.");
        LOG.warn("The belows json content is wrong.");
        throw new IOException("Reindex request body has no good content, please check content format.");
    }

    /**
     * Parse a _bulk request into the distinct indices and operation types (delete, update, index, create) it
     * touches; permissions are checked per index, not per item.
     *
     * @param request {@link FullHttpRequest} http request model
     * @return {@link List<IndexOperationInfo>} parse result data model
     */
    private List<IndexOperationInfo> parseRequestForBulk(FullHttpRequest request) throws IOException {
        // Passing through a HashSet drops repeated entries, as far as IndexOperationInfo equality
        // allows, so one index is checked once per type and not once per bulk item; list order is
        // not kept.
        return new ArrayList<>(new HashSet<>(parseMultiIndexesForBulkRequest(request)));
    }

    /**
     * parse multi indexes from bulk request
     *
     * @param request {@link FullHttpRequest} request model
     * @return {@link List<IndexOperationInfo>} parse result data model
     * @throws IOException {@link IOException} something wrong
     */
    private List<IndexOperationInfo> parseMultiIndexesForBulkRequest(FullHttpRequest request) throws IOException {
        BulkRequest bulkRequest = Requests.bulkRequest();
        Map<String, String> params = Maps.newHashMap();
        String uri = request.uri();

        // The index in the URL path, if any, is the default for bulk items that name no _index.
        String index = HttpRequestParser.getIndexFromPath(uri, params);
        // Decodes the query string after '?' into params, so a type parameter there becomes the
        // default type for items.
        RestUtils.decodeQueryString(uri, uri.indexOf('?') + 1, params);
        // Elasticsearch's own bulk parser reads the newline-delimited body. Each resulting
        // DocWriteRequest therefore carries its resolved index and its op type, and a malformed
        // body fails here.
        bulkRequest.add(Netty4Utils.toBytesReference(request.content()), index, params.get("type"), XContentType.JSON);
        List<DocWriteRequest<?>> requests = bulkRequest.requests();
        HashMap<String, Set<String>> indexAndOpType = getIndexAndOpTypeFromBulkRequest(requests);
        return new ArrayList<>(parseMutiPartInBulkRequestBody(indexAndOpType));
    }

    /**
     * parse mutiPart in BulkRequestBody
     *
     * @param indexAndOptype {@link HashMap<String, HashSet<String>> } indexAndOptype map
     * @return {@link Collection<? extends IndexOperationInfo> } {@link IndexOperationInfo}  one or more indices and operation(s)
     */
    private static Collection<? extends IndexOperationInfo> parseMutiPartInBulkRequestBody(
        HashMap<String, Set<String>> indexAndOptype) {
        // A bulk body with no items produces no entries at all.
        if (null == indexAndOptype || indexAndOptype.isEmpty()) {
            return new ArrayList<>();
        }
        List<IndexOperationInfo> result = new ArrayList<>();
        Set<String> allAlias = indexAndOptype.keySet();
        // A name counts as existing when Alias2IndexTurner.isIndexExist accepts it, whether it is
        // an index or an alias.
        Set<String> existsAlias = getExistsAlias(allAlias);
        Set<String> nonexistentAlias = Sets.difference(allAlias, existsAlias);
        // Changes indexAndOptype in place, replacing resolved alias keys with concrete index
        // names, and returns that same map.
        HashMap<String, Set<String>> newIndexAndOpType = getAllIndex2Optypes(indexAndOptype, existsAlias);
        for (Map.Entry<String, Set<String>> entry : newIndexAndOpType.entrySet()) {
            String indexName = entry.getKey();
            Set<String> opTypeSet = entry.getValue();
            for (String opType : opTypeSet) {
                // Any op other than delete on a name in nonexistentAlias is also reported as
                // CREATE when AutoCreateIndexChecker accepts it under the current cluster state.
                // For example, a missing index "new" with ops {index, update} gives CREATE twice
                // plus INDEX_DOC and UPDATE_DOC, and parseRequestForBulk later collapses the
                // repeated CREATE.
                if (!opType.equals(OPTYPE_DELETE) && nonexistentAlias.contains(indexName) && AutoCreateIndexChecker
                    .shouldAutoCreate(indexName, clusterStateManager.getClusterState())) {
                    result.add(new IndexOperationInfo(indexName, OpType.CREATE));
                }
                // The lower-case op names built in getIndexAndOpTypeFromBulkRequest are mapped one
                // to one onto document operation types; a "create" item means CREATE_DOC, not
                // index creation.
                if (opType.equals(OPTYPE_CREATE)) {
                    result.add(new IndexOperationInfo(indexName, OpType.CREATE_DOC));
                }
                if (opType.equals(OPTYPE_DELETE)) {
                    result.add(new IndexOperationInfo(indexName, OpType.DELETE_DOC));
                }
                if (opType.equals(OPTYPE_INDEX)) {
                    result.add(new IndexOperationInfo(indexName, OpType.INDEX_DOC));
                }
                if (opType.equals(OPTYPE_UPDATE)) {
                    result.add(new IndexOperationInfo(indexName, OpType.UPDATE_DOC));
                }
            }
        }
        return result;
    }

    /**
     * get all index to optypes
     *
     * @param indexAndOptype {@link HashMap<String, HashSet<String>>} indexAndOptype map
     * @param existsAlias {@link Set<String>} exists alias
     * @return {@link HashMap<String, Set<String>> } index and opteration set
     */
    private static HashMap<String, Set<String>> getAllIndex2Optypes(HashMap<String, Set<String>> indexAndOptype,
        Set<String> existsAlias) {
        // When no name exists there is nothing to resolve, and the map is returned unchanged.
        if (0 == existsAlias.size()) {
            return indexAndOptype;
        }
        String[] existsAliasArray = existsAlias.toArray(new String[0]);
        // If the lookup below throws IndexNotFoundException the result is empty, so all alias keys
        // stay as they were.
        Map<String, Set<String>> alias2ExactIndexNameMap = mutiGetAlias2ExactIndexNameMap(existsAliasArray);

        if (alias2ExactIndexNameMap != null && !alias2ExactIndexNameMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : alias2ExactIndexNameMap.entrySet()) {
                String aliasName = entry.getKey();
                Set<String> indexNames = entry.getValue();
                for (String indexName : indexNames) {
                    // Indices already keyed in the map keep their own set. Any other index of the
                    // alias receives the alias's set, which is the same Set instance and not a
                    // copy.
                    if (!indexAndOptype.containsKey(indexName)) {
                        Set<String> opTypeSet = indexAndOptype.get(aliasName);
                        if (opTypeSet != null && !opTypeSet.isEmpty()) {
                            indexAndOptype.put(indexName, opTypeSet);
                        }
                    }
                }
                // Runs for every alias in the lookup result, after its indices have been added.
                indexAndOptype.remove(aliasName);
            }
        }
        return indexAndOptype;
    }

    /**
     * Builds a new set and leaves the input unchanged.
     */
    private static Set<String> getExistsAlias(Set<String> allAlias) {
        Set<String> existAlias = Sets.newHashSet();
        for (String alias : allAlias) {
            if (Alias2IndexTurner.isIndexExist(alias)) {
                existAlias.add(alias);
            }
        }
        return existAlias;
    }

    /**
     * get index and optype from bulk request
     *
     * @param requests {@link List<DocWriteRequest>} requests
     * @return {@link HashMap<String,HashSet<String>>} one or more indices and operation(s)
     */
    private static HashMap<String, Set<String>> getIndexAndOpTypeFromBulkRequest(List<DocWriteRequest<?>> requests) {
        // A null or empty item list gives an empty map.
        if (null == requests || requests.isEmpty()) {
            return new HashMap<>(0);
        }

        HashMap<String, Set<String>> indexAndOpTypeMap = Maps.newHashMap();
        // Groups bulk items by index, collecting each index's distinct op types. For example,
        // items index→logs, delete→logs and create→users give {logs: {index, delete}, users:
        // {create}}.
        for (DocWriteRequest request : requests) {
            String index = request.index();
            Set<String> opTypes = indexAndOpTypeMap.get(index);
            opTypes = opTypes == null ? Sets.newHashSet() : opTypes;
            // The lower-cased enum name, such as INDEX to "index", is what the OPTYPE_ constants
            // compare against.
            opTypes.add(request.opType().name().toLowerCase());
            indexAndOpTypeMap.put(request.index(), opTypes);
        }

        return indexAndOpTypeMap;
    }

    /**
     * Multi get alias to exact index name. An IndexNotFoundException is caught and only logged,
     * in which case an empty map is returned.
     *
     * @param aliases or indices to be queried
     * @return Map from aliases to their corresponding indices
     */
    private static Map<String, Set<String>> mutiGetAlias2ExactIndexNameMap(String[] aliases) {
        Map<String, Set<String>> indices = new HashMap<>();
        if (aliases == null || aliases.length == 0) {
            LOG.debug("No index or alias was found.");
        } else {
            // Any IndexNotFoundException is absorbed here, so callers never see it and receive an
            // empty map instead.
            try {
                indices = Alias2IndexTurner
                    .mutiGetAliases2ExactIndexNameMap(Alias2IndexTurner.getRpcClient(), aliases);
            } catch (IndexNotFoundException e) {
                LOG.debug("There are some indices can not found.");
            }
        }
        return indices;
    }

    /**
     * get indices from multi index request
     * @param request {@link FullHttpRequest} request model
     * @param keyword {@link String} keyword e.g _mget, _mtermvector
     * @return {@link String[]} indices array
     * @throws IOException {@link IOException}
     */
    private static String[] getIndexFromHttpRequestForMultiIndex(FullHttpRequest request, String keyword)
        throws IOException {
        // When the URL holds only the keyword, indices come from the body. Otherwise the URL
        // indices are only the default, and each document of the body may name its own index.
        if (HttpRequestParser.isOnlyKeywordInURL(request, keyword)) {
            return getIndexFromHttpRequestBodyForMultiIndex(request).toArray(new String[0]);
        }
        // URL indices come first, then the _index of each docs entry in the body. For example, URL
        // /a/_mget with docs [{"_index":"b"},{"_id":"1"}] gives [a, b].
        List<String> result = new ArrayList<>(Arrays.asList(HttpRequestParser.getIndexsFromURL(request)));
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        if (!jsonStr.trim().isEmpty()) {
            // path returns a missing node when there is no docs field, and iterating it yields
            // nothing, so a body with only ids adds no index.
            for (JsonNode doc : new ObjectMapper().readTree(jsonStr).path("docs")) {
                if (doc.hasNonNull("_index")) {
                    result.add(doc.get("_index").asText());
                }
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * get indices from multi index http request body
     * @param request {@link FullHttpRequest} request model
     * @return {@link List<String>} indices list
     * @throws IOException {@link IOException}
     */
    private static List<String> getIndexFromHttpRequestBodyForMultiIndex(FullHttpRequest request) throws IOException {
        List<String> result = new LinkedList<>();
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        ObjectMapper mapper = new ObjectMapper();
        // Every top-level key must map to a list of document objects, or Jackson throws. Indices
        // from all such lists are collected, and duplicates are kept.
        Map<String, List<GetDocInfo>> contentMap = mapper.readValue(jsonStr,
            new TypeReference<HashMap<String, List<GetDocInfo>>>() {});
        Iterator<String> it = contentMap.keySet().iterator();
        while (it.hasNext()) {
            List<GetDocInfo> docs = contentMap.get(it.next());
            for (GetDocInfo doc : docs) {
                result.add(doc.getIndex());
            }
        }

        return result;
    }

    private static OpType getOpTypeFromHttpMethod(FullHttpRequest request) {
        // Upper-casing the method name makes the lookup case-insensitive. Any method not in the
        // map is treated as a read.
        OpType result = httpMethod2Type.get(request.method().name().toUpperCase());
        if (null == result) {
            result = OpType.READ_DOC;
        }
        return result;
    }
}
