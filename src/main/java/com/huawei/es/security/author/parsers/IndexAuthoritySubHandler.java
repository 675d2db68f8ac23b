/*
 * Authorizes index-level REST requests by turning each request into a map from index or template
 * name to an operation type, then checking each entry against the caller's privileges. doAuthorise
 * builds a PermissionChecker from the "hw-username" response header and calls parseHttpRequest,
 * which picks a parser from the keyword found in the URL. The parsers expand aliases, wildcards
 * and template patterns into concrete names through Alias2IndexTurner, and use "*" when the
 * request targets no specific index. Each resulting entry is recorded on the response through
 * HttpResponseParser whether or not the local check ran, and the local check is skipped when
 * Ranger authorization is enabled.
 */
package com.huawei.es.security.author.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.bean.jsoninfo.AliasesActionInfo;
import com.huawei.es.security.author.bean.jsoninfo.AliasesInfo;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

/**
 * Supplies the index API keywords through getKeyWords and maps each one to its own parsing and
 * privilege rule.
 */
public class IndexAuthoritySubHandler extends BasicAuthoritySubHandler {
    private static final Logger LOG = Loggers.getLogger(IndexAuthoritySubHandler.class, "IndexAuthoritySubHandler");
    private static final String OPEN = "_open";
    private static final String CLOSE = "_close";
    private static final String SHRINK = "_shrink";
    private static final String SPLIT = "_split";
    private static final String ROLLOVER = "_rollover";
    private static final String MAPPING = "_mapping";
    private static final String ALIASES = "_aliases";
    private static final String ALIAS = "_alias";
    private static final String SETTINGS = "_settings";
    private static final String BLOCK = "_block";
    private static final String RESOLVE = "_resolve";
    private static final String TEMPLATE = "_template";
    private static final String INDEX_TEMPLATE = "_index_template";
    private static final String INDEX_TEMPLATE_SIMULATE_INDEX = "_index_template/_simulate_index";
    private static final String INDEX_TEMPLATE_SIMULATE = "_index_template/_simulate";
    private static final String COMPONENT_TEMPLATE = "_component_template";
    private static final String STATS = "_stats";
    private static final String SEGMENT = "_segments";
    private static final String RECOVERY = "_recovery";
    private static final String SHARD_STORES = "_shard_stores";
    private static final String CACHE_CLEAR = "_cache/clear";
    private static final String FLUSH = "_flush";
    private static final String REFRESH = "_refresh";
    private static final String FORCEMERGE = "_forcemerge";
    private static final String SNAPSHOT = "_snapshot";
    private static final String CLONE = "_clone";
    /**
     * Returned as-is by getKeyWords; each value here has a matching case label in
     * parseHttpRequest. Longer keywords sit ahead of the shorter ones they contain, for example
     * "_index_template/_simulate_index" before "_index_template" and "_aliases" before "_alias".
     */
    private static final String[] KEY_WORDS =
        new String[] {INDEX_TEMPLATE_SIMULATE_INDEX, INDEX_TEMPLATE_SIMULATE, COMPONENT_TEMPLATE, INDEX_TEMPLATE,
            RESOLVE, BLOCK, OPEN, CLOSE, SHRINK, SPLIT, ROLLOVER, MAPPING, ALIASES, ALIAS, SETTINGS, TEMPLATE, STATS,
            SEGMENT, RECOVERY, SHARD_STORES, CACHE_CLEAR, FLUSH, REFRESH, FORCEMERGE, SNAPSHOT, CLONE};
    /**
     * Used only by getOpTypeFromHttpMethod for the "default" keyword path; keys are uppercase
     * method names, and POST and PUT both map to CREATE.
     */
    private static Map<String, OpType> httpMethod2Type = new HashMap<>();
    static {
        httpMethod2Type.put(HttpMethod.DELETE.name().toUpperCase(), OpType.DELETE);
        httpMethod2Type.put(HttpMethod.POST.name().toUpperCase(), OpType.CREATE);
        httpMethod2Type.put(HttpMethod.PUT.name().toUpperCase(), OpType.CREATE);
        httpMethod2Type.put(HttpMethod.GET.name().toUpperCase(), OpType.GET_INDEX_INFO);
        httpMethod2Type.put(HttpMethod.HEAD.name().toUpperCase(), OpType.HEAD_INDEX);
    }

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }

    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response)
        throws AuthorizationException, IOException {
        // The user name is read from the response headers rather than the request, so it must be
        // set on the response before this handler runs.
        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        // Parsing runs before any check, so an unmatched keyword or malformed URL fails with
        // IOException and nothing is authorized or recorded.
        Map<String, OpType> indices2OpType = parseHttpRequest(request, pc, response);
        for (Map.Entry<String, OpType> stringOpTypeEntry : indices2OpType.entrySet()) {
            String indexName = stringOpTypeEntry.getKey();
            OpType type = stringOpTypeEntry.getValue();
            // The Ranger setting is read for each entry; when it is on, no local privilege check
            // runs, but the entry is still recorded below.
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                this.doOneAuthorize(pc, indexName, type);
            }
            // Every parsed entry is recorded, including "*" and the empty name that open and close
            // produce for super users.
            HttpResponseParser.addIndexOpTypeResultForFuture(response, indexName, type);
        }
    }

    /**
     * Super users bypass every check, and an empty name is skipped; parseRequestForCloseOrOpen
     * produces that empty name only for super users. The switch groups types by required
     * privilege: metadata reads need read-or-write rights, READ and WRITE need that permission,
     * lifecycle and alias changes need index ownership, rollover and snapshot changes need super
     * rights, and types not listed, such as CREATE, CREATE_TEMPLATE, READ_TEMPLATE, GET_SNAPSHOT,
     * CLUSTER_BASIC_INFO and READ_ALIASES, need only basic access.
     */
    private void doOneAuthorize(PermissionChecker pc, String indexName, OpType type) throws AuthorizationException {
        if (pc.isSuper() || indexName.isEmpty()) {
            return;
        }
        switch (type) {
            case HEAD_INDEX:
            case GET_INDEX_INFO:
            case READ_MAPPING:
            case READ_SETTINGS:
            case READ_ALIAS:
            case EXPLAIN_ANALYZE:
                this.doWriteOrReadAuthorize(indexName, pc);
                break;
            case READ:
                this.doReadAuthorize(indexName, pc);
                break;
            case OPEN:
            case CLOSE:
            case WRITE_SETTINGS:
            case CLEAR_CACHE:
            case FLUSH:
            case REFRESH:
            case FORCE_MERGE:
            case WRITE_MAPPING:
            case CREATE_ALIAS:
            case DELETE_ALIAS:
            case DELETE:
            case CLONE:
                this.doOwnerAuthorize(indexName, pc);
                break;
            case WRITE:
                this.doWriteAuthorize(indexName, pc);
                break;
            case ALTER_TEMPLATE:
                // ALTER_TEMPLATE comes from aliasOrWildcard2Templates when a PUT or POST names an
                // existing template.
                pc.checkTemplateOwnerPrivilege(indexName);
                break;
            case DELETE_TEMPLATE:
                this.doDeleteTemplateAuthorize(indexName, pc);
                break;
            case ROLLOVER:
            case ALTER_SNAPSHOT:
                pc.checkSuperPrivilege();
                break;
            default:
                pc.checkAccessPrivilege();
        }
    }

    /**
     * Deleting every template at once needs super rights; a named template needs only template
     * ownership.
     */
    private void doDeleteTemplateAuthorize(String indexName, PermissionChecker pc) throws AuthorizationException {
        if (this.isHitAllIndex(indexName)) {
            pc.checkSuperPrivilege();
        } else {
            pc.checkTemplateOwnerPrivilege(indexName);
        }
    }

    /**
     * The next three helpers share one shape: a name that hits all indexes escalates to super
     * privilege, and any other name is checked on that index alone.
     */
    private void doWriteAuthorize(String indexName, PermissionChecker pc) throws AuthorizationException {
        if (this.isHitAllIndex(indexName)) {
            pc.checkSuperPrivilege();
        } else {
            pc.checkPermission(indexName, IndicesPermission.IndexPermission.WRITE);
        }
    }

    private void doOwnerAuthorize(String indexName, PermissionChecker pc) throws AuthorizationException {
        if (this.isHitAllIndex(indexName)) {
            pc.checkSuperPrivilege();
        } else {
            pc.checkIndexOwnerPrivilege(indexName);
        }
    }

    private void doReadAuthorize(String indexName, PermissionChecker pc) throws AuthorizationException {
        if (this.isHitAllIndex(indexName)) {
            pc.checkSuperPrivilege();
        } else {
            pc.checkPermission(indexName, IndicesPermission.IndexPermission.READ);
        }
    }

    /**
     * Unlike the other helpers, a name that hits all indexes escalates only to basic access here,
     * since these types are read-only metadata lookups.
     */
    private void doWriteOrReadAuthorize(String indexName, PermissionChecker pc) throws AuthorizationException {
        if (this.isHitAllIndex(indexName)) {
            pc.checkAccessPrivilege();
        } else {
            pc.checkIndexWriteOrReadPrivilege(indexName);
        }
    }

    /**
     * Dispatches on the keyword from keyWords; the case labels repeat the constant values as
     * literals, so a changed constant must be changed here too. An unknown keyword throws
     * IOException, which doAuthorise lets propagate.
     */
    private HashMap<String, OpType> parseHttpRequest(FullHttpRequest request, PermissionChecker pc,
        FullHttpResponse response) throws IOException {
        String keyWord = this.keyWords(request);
        HashMap<String, OpType> result;
        switch (keyWord) {
            case "default":
                result = parseRequestForDefault(request);
                break;
            // Open and close receive the checker so super users can skip alias resolution
            // entirely.
            case "_open":
                result = parseRequestForCloseOrOpen(request, pc, OpType.OPEN);
                break;
            case "_close":
                result = parseRequestForCloseOrOpen(request, pc, OpType.CLOSE);
                break;
            case "_clone":
                // Only the source indexes are returned and checked as CLONE; the target is
                // recorded on the response as CREATE directly and never passes through
                // doOneAuthorize.
                result = getOpTypeAndAddTargetIndex2HttpHeaderForClone(request.uri(), OpType.CLONE, response);
                break;
            // Shrink and split share the path shape /source/_shrink/target and
            // /source/_split/target.
            case "_shrink":
            case "_split":
                result = parseRequestFor4Parts(request);
                break;
            case "_rollover":
                result = parseRequestForRollover(request);
                break;
            case "_mapping":
                result = parseRequestForMapping(request);
                break;
            case "_aliases":
                result = parseRequestForAliases(request);
                break;
            case "_alias":
                result = parseRequestForAlias(request);
                break;
            case "_settings":
            case "_block":
                result = parseRequestForSettings(request);
                break;
            case "_resolve":
                // The keyword is also found inside an index name, such as PUT /orders_resolved,
                // whose own path is handled as that of any index.
                result = HttpRequestParser.isIndexCase(request) ? parseRequestForDefault(request)
                    : parseRequestForSettings(request);
                break;
            // All three template families share one parser because each carries its pattern in the
            // "name" path parameter.
            case "_template":
            case "_index_template":
            case "_component_template":
                result = parseRequestForTemplate(request);
                break;
            case "_index_template/_simulate_index":
            case "_index_template/_simulate":
                result = parseRequestForTemplateSimulate(request.uri());
                break;
            case "_stats":
            case "_segments":
            case "_recovery":
            case "_shard_stores":
                result = parseRequestForGetIndexesBasicInfo(request, keyWord);
                break;
            case "_cache/clear":
                result = parseRequestForFixedIndexesAndType(request, "_cache/clear", OpType.CLEAR_CACHE);
                break;
            case "_flush":
                result = parseRequestForFixedIndexesAndType(request, "_flush", OpType.FLUSH);
                break;
            case "_refresh":
                result = parseRequestForFixedIndexesAndType(request, "_refresh", OpType.REFRESH);
                break;
            case "_forcemerge":
                result = parseRequestForFixedIndexesAndType(request, "_forcemerge", OpType.FORCE_MERGE);
                break;
            case "_snapshot":
                result = parseRequestForSnapshot(request);
                break;
            default:
                String message = "No case to match this request, please check your request.";
                LOG.warn(message);
                throw new IOException(message);
        }
        return result;
    }

    /**
     * A "_simulate_index" URI is typed READ; a plain "_simulate" is typed READ_TEMPLATE. With no
     * name resolved, for example POST /_index_template/_simulate, the result is {"*":
     * READ_TEMPLATE}.
     */
    private HashMap<String, OpType> parseRequestForTemplateSimulate(String uri) {
        OpType type;
        if (uri.contains("_simulate_index")) {
            type = OpType.READ;
        } else {
            type = OpType.READ_TEMPLATE;
        }
        HashMap<String, OpType> result = aliasOrWildcard2Templates(HttpRequestParser.retrieve(uri, "name"), type);
        if (result.isEmpty()) {
            result.put("*", type);
        }
        return result;
    }

    /**
     * Always yields a single "*" entry. GET or HEAD without "_status" is GET_SNAPSHOT (basic
     * access); every other request, including a GET on a snapshot's _status, is ALTER_SNAPSHOT,
     * which needs super rights.
     */
    private HashMap<String, OpType> parseRequestForSnapshot(FullHttpRequest request) {
        HashMap<String, OpType> result = new LinkedHashMap<>();
        if (isGetSnapshot(request) && !request.uri().contains("_status")) {
            result.put("*", OpType.GET_SNAPSHOT);
        } else {
            result.put("*", OpType.ALTER_SNAPSHOT);
        }
        return result;
    }

    /**
     * For a super user the empty name is returned, which doOneAuthorize skips, so aliases are
     * never resolved; otherwise the LinkedHashMap is replaced by the resolved indexes.
     */
    private HashMap<String, OpType> parseRequestForCloseOrOpen(FullHttpRequest request, PermissionChecker pc,
        OpType type) {
        HashMap<String, OpType> result = new LinkedHashMap<>();
        if (pc.isSuper()) {
            result.put("", type);
        } else {
            result = aliasOrWildcard2Indexes(HttpRequestParser.getIndexsFromURL(request), type);
        }
        return result;
    }

    /**
     * Cluster basic-info requests map to one "*" entry; any other request is typed by its HTTP
     * method and resolved from the indexes in the URL.
     */
    private HashMap<String, OpType> parseRequestForDefault(FullHttpRequest request) {
        HashMap<String, OpType> result = new LinkedHashMap<>();
        if (HttpRequestParser.isClusterBasciInfoCase(request)) {
            result.put("*", OpType.CLUSTER_BASIC_INFO);
        } else {
            OpType type = getOpTypeFromHttpMethod(request);
            result = aliasOrWildcard2Indexes(HttpRequestParser.getIndexsFromURL(request), type);
        }
        return result;
    }

    /**
     * Path parameters "index" and "target" are filled into params. The source alias or pattern is
     * expanded to full index names, each typed with the given type.
     */
    private HashMap<String, OpType> getOpTypeAndAddTargetIndex2HttpHeaderForClone(String uri, OpType type,
        FullHttpResponse response) {
        HashMap<String, OpType> result = new LinkedHashMap<>();
        Map<String, String> params = Maps.newHashMap();
        HttpRequestParser.retrieve(uri, params);
        String sourceIndex = params.get("index");
        String targetIndex = params.get("target");
        for (String index : Alias2IndexTurner.alias2FullName(sourceIndex)) {
            result.put(index, type);
        }
        HttpResponseParser.addIndexOpTypeResultForFuture(response, targetIndex, OpType.CREATE);
        return result;
    }

    /**
     * Method names are uppercased before comparing, so only GET and HEAD count as snapshot reads.
     */
    private static boolean isGetSnapshot(FullHttpRequest request) {
        return "GET".equals(request.method().name().toUpperCase())
            || "HEAD".equals(request.method().name().toUpperCase());
    }

    /**
     * PUT and POST create, DELETE removes and GET or HEAD reads; any other method throws
     * IOException before the path indexes are used.
     */
    private static HashMap<String, OpType> parseRequestForAlias(FullHttpRequest request) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        String[] indexes = HttpRequestParser.parsePattenFromPath(request.uri(), params, "index");
        OpType type;
        switch (request.method().name().toUpperCase()) {
            case "PUT":
            case "POST":
                type = OpType.CREATE_ALIAS;
                break;
            case "DELETE":
                type = OpType.DELETE_ALIAS;
                break;
            case "GET":
            case "HEAD":
                type = OpType.READ_ALIAS;
                break;
            default:
                throw new IOException("no alias case to match : " + request.method().name());
        }
        HashMap<String, OpType> result = new HashMap<>();
        // When Alias2IndexTurner.isNoTurn says so, the names from the path are kept literally
        // instead of being expanded.
        if (Alias2IndexTurner.isNoTurn(request)) {
            for (String index : indexes) {
                result.put(index, type);
            }
        } else {
            result = aliasOrWildcard2Indexes(indexes, type);
        }
        return result;
    }

    /**
     * Only POST and PUT read the body; every other method, including DELETE, falls to the default
     * and yields {"*": READ_ALIASES}.
     */
    private static HashMap<String, OpType> parseRequestForAliases(FullHttpRequest request) throws IOException {
        HashMap<String, OpType> result = new HashMap<>();
        switch (request.method().name().toUpperCase()) {
            case "POST":
            case "PUT":
                result = parseRequestForAliasesWhenPOST(request);
                break;
            case "GET":
            case "HEAD":
            default:
                result.put("*", OpType.READ_ALIASES);
        }
        return result;
    }

    /**
     * Jackson's readValue throws an IOException subclass on malformed JSON, which propagates to
     * the caller. Actions are applied in array order, and within an action add, then remove, then
     * remove_index; a later put for the same index overwrites the earlier type, so actions [add
     * foo, remove foo] leave foo as DELETE_ALIAS.
     */
    private static HashMap<String, OpType> parseRequestForAliasesWhenPOST(FullHttpRequest request) throws IOException {
        HashMap<String, OpType> result = new HashMap<>();
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        ObjectMapper mapper = new ObjectMapper();
        AliasesInfo content = mapper.readValue(jsonStr, new TypeReference<AliasesInfo>() {
        });
        AliasesActionInfo[] actions = content.getActionInfos();
        for (AliasesActionInfo action : actions) {
            if (null != action.getAddAliasesInfo()) {
                for (String index : action.getAddAliasesInfo().getAllIndexes()) {
                    result.put(index, OpType.CREATE_ALIAS);
                }
            }
            if (null != action.getRemoveAliasesInfo()) {
                for (String index : action.getRemoveAliasesInfo().getAllIndexes()) {
                    result.put(index, OpType.DELETE_ALIAS);
                }
            }
            if (null != action.getRemoveIndexesInfo()) {
                for (String index : action.getRemoveIndexesInfo().getAllIndexes()) {
                    result.put(index, OpType.DELETE);
                }
            }
        }
        return result;
    }

    /**
     * A URL holding only the keyword, or starting with it, is cluster-wide and yields "*";
     * otherwise the indexes before the keyword are resolved. For example POST /_flush gives {"*":
     * FLUSH}, while POST /logs/_flush gives the indexes behind logs.
     */
    private static HashMap<String, OpType> parseRequestForFixedIndexesAndType(FullHttpRequest request, String keyword,
        OpType type) throws IOException {
        HashMap<String, OpType> result = new HashMap<>();
        if (HttpRequestParser.isOnlyKeywordInURL(request, keyword)) {
            result.put("*", type);
        } else if (HttpRequestParser.isStartWithKeyword(request, keyword)) {
            result.put("*", type);
        } else {
            result = aliasOrWildcard2Indexes(HttpRequestParser.getIndexsFromURL(request), type);
        }
        return result;
    }

    /**
     * GET and HEAD read the mapping; every other method writes it. A bare /_mapping URL covers all
     * indexes as "*".
     */
    private static HashMap<String, OpType> parseRequestForMapping(FullHttpRequest request) {
        HashMap<String, OpType> result = new HashMap<>();
        OpType type;
        switch (request.method().name().toUpperCase()) {
            case "GET":
            case "HEAD":
                type = OpType.READ_MAPPING;
                break;
            default:
                type = OpType.WRITE_MAPPING;
        }
        if (HttpRequestParser.isOnlyKeywordInURL(request, "_mapping")) {
            result.put("*", type);
        } else {
            HashMap<String, String> params = new HashMap<>();
            String[] indexes = HttpRequestParser.parsePattenFromPath(request.uri(), params, "index");
            result = aliasOrWildcard2Indexes(indexes, type);
        }
        return result;
    }

    /**
     * GET and any unlisted method return {"*": READ_TEMPLATE} at once; DELETE still reaches its
     * own label even though it follows the default.
     */
    private static HashMap<String, OpType> parseRequestForTemplate(FullHttpRequest request) {
        HashMap<String, OpType> result = new HashMap<>();
        OpType type;
        String[] aliasTemplates = HttpRequestParser.retrieve(request.uri(), "name");
        switch (request.method().name().toUpperCase()) {
            case "PUT":
            case "POST":
                type = OpType.CREATE_TEMPLATE;
                result = aliasOrWildcard2Templates(aliasTemplates, type);
                break;
            case "GET":
            default:
                type = OpType.READ_TEMPLATE;
                result.put("*", type);
                return result;
            case "DELETE":
                type = OpType.DELETE_TEMPLATE;
                result = aliasOrWildcard2Templates(aliasTemplates, type);
        }
        return result;
    }

    /**
     * PUT, POST and DELETE write settings and every other method reads them. The "*" shortcut
     * tests only the "_settings" keyword, even when this parser is reached through "_block" or
     * "_resolve".
     */
    private static HashMap<String, OpType> parseRequestForSettings(FullHttpRequest request) throws IOException {
        HashMap<String, OpType> result = new HashMap<>();
        OpType type;
        switch (request.method().name().toUpperCase()) {
            case "PUT":
            case "POST":
            case "DELETE":
                type = OpType.WRITE_SETTINGS;
                break;
            default:
                type = OpType.READ_SETTINGS;
        }
        if (HttpRequestParser.isOnlyKeywordInURL(request, "_settings")) {
            result.put("*", type);
        } else {
            result = aliasOrWildcard2Indexes(HttpRequestParser.retrieveSettings(request.uri()), type);
        }
        return result;
    }

    /**
     * Same URL shape rules as parseRequestForFixedIndexesAndType, but the type is always
     * GET_INDEX_INFO whatever the HTTP method.
     */
    private static HashMap<String, OpType> parseRequestForGetIndexesBasicInfo(FullHttpRequest request, String keyword)
        throws IOException {
        HashMap<String, OpType> result = new HashMap<>();
        if (HttpRequestParser.isOnlyKeywordInURL(request, keyword)) {
            result.put("*", OpType.GET_INDEX_INFO);
        } else if (HttpRequestParser.isStartWithKeyword(request, keyword)) {
            result.put("*", OpType.GET_INDEX_INFO);
        } else {
            result = aliasOrWildcard2Indexes(HttpRequestParser.getIndexsFromURL(request), OpType.GET_INDEX_INFO);
        }
        return result;
    }

    private static HashMap<String, OpType> parseRequestFor4Parts(FullHttpRequest request) throws IOException {
        HashMap<String, OpType> result = new HashMap<>();
        String url = HttpRequestParser.getUrlFromHttpRequest(request);
        // A URL such as /src/_shrink/dst splits into "", "src", "_shrink", "dst", so exactly four
        // parts are required and the source and target sit at positions 1 and 3.
        String[] urlParts = url.split("/");
        int keyLength = 4;
        if (urlParts.length != keyLength) {
            LOG.warn("the belows url is wrong : {}", url);
            throw new IOException("the url [" + url + "] is wrong.");
        } else {
            String sourceIndex = urlParts[1];
            for (String index : Alias2IndexTurner.alias2FullName(sourceIndex)) {
                result.put(index, OpType.READ);
            }

            String targetIndex = urlParts[3];
            // The target is added as typed, without date-math resolution; if it equals a resolved
            // source, CREATE replaces READ for that name.
            result.put(targetIndex, OpType.CREATE);
            return result;
        }
    }

    /**
     * Accepts /alias/_rollover (three parts) or /alias/_rollover/new (four parts); the new index
     * name is not used, and only source entries are produced, each typed ROLLOVER, which needs
     * super rights.
     */
    private static HashMap<String, OpType> parseRequestForRollover(FullHttpRequest request) throws IOException {
        HashMap<String, OpType> result = new HashMap<>();
        String url = HttpRequestParser.getUrlFromHttpRequest(request);
        String[] urlParts = url.split("/");
        int keyLengthWithTargetIndex = 4;
        int keyLengthWithoutTargetIndex = 3;
        String sourceIndex;
        if (urlParts.length == keyLengthWithTargetIndex) {
            sourceIndex = urlParts[1];
        } else {
            if (urlParts.length != keyLengthWithoutTargetIndex) {
                LOG.warn("The belows url is wrong : {}", url);
                throw new IOException("The url [" + url + "] is wrong.");
            }

            sourceIndex = urlParts[1];
        }

        // every index resolved from the source is checked
        String[] indexes = Alias2IndexTurner.alias2FullName(sourceIndex);
        for (String index : indexes) {
            result.put(index, OpType.ROLLOVER);
        }

        return result;
    }

    /**
     * Methods missing from httpMethod2Type, such as PATCH or OPTIONS, fall back to CREATE.
     */
    private static OpType getOpTypeFromHttpMethod(FullHttpRequest request) {
        OpType result = httpMethod2Type.get(request.method().name().toUpperCase());
        if (null == result) {
            result = OpType.CREATE;
        }

        return result;
    }

    /**
     * A request covering all indexes collapses to a single "*" entry; otherwise each alias or
     * pattern expands to its full index names, and duplicates across aliases merge into one key.
     */
    private static HashMap<String, OpType> aliasOrWildcard2Indexes(String[] aliases, OpType type) {
        HashMap<String, OpType> result = new LinkedHashMap<>();
        if (Alias2IndexTurner.isAllIndexes(aliases)) {
            result.put("*", type);
        } else {
            for (String alias : aliases) {
                for (String index : Alias2IndexTurner.alias2FullName(alias)) {
                    result.put(index, type);
                }
            }

            // For CREATE only, each name goes through date-math resolution so the check runs
            // against the concrete index to be created; the map is rebuilt to keep insertion
            // order, and names that resolve alike merge.
            if (OpType.CREATE.equals(type)) {
                HashMap<String, OpType> newResult = new LinkedHashMap<>();

                for (Map.Entry<String, OpType> stringOpTypeEntry : result.entrySet()) {
                    String indexName = stringOpTypeEntry.getKey();
                    String exactIndexName = Alias2IndexTurner.resolveDateMathExpression(indexName);
                    newResult.put(exactIndexName, type);
                }

                result = newResult;
            }
        }

        return result;
    }

    /**
     * Each requested name is looked up against existing templates; with no match the name is kept
     * as given, which covers creating a new template.
     */
    private static HashMap<String, OpType> aliasOrWildcard2Templates(String[] aliases, OpType type) {
        HashMap<String, OpType> result = new LinkedHashMap<>();

        for (String alias : aliases) {
            List<String> templates = Alias2IndexTurner.getTemplates(alias);
            if (templates.isEmpty()) {
                result.put(alias, type);
            } else {
                for (String template : templates) {
                    // Outside creation, a match of "*" adds a "*" entry and returns at once,
                    // skipping any remaining names.
                    if ("*".equals(template) && !OpType.CREATE_TEMPLATE.equals(type)) {
                        result.put("*", type);
                        return result;
                    }

                    // Each template comes from templates, so only the type test decides here:
                    // creating over an existing template becomes ALTER_TEMPLATE, checked as
                    // template ownership, instead of CREATE_TEMPLATE.
                    if (templates.contains(template) && OpType.CREATE_TEMPLATE.equals(type)) {
                        result.put(template, OpType.ALTER_TEMPLATE);
                    } else {
                        result.put(template, type);
                    }
                }
            }
        }

        return result;
    }
}
