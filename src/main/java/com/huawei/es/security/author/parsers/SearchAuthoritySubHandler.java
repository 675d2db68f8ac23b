/*
 * Authorizes Elasticsearch search, script, template and SQL REST requests. doAuthorise asks
 * parseHttpRequest for index-and-operation pairs; parseHttpRequest picks a parser from the matched
 * URL keyword. Search-like keywords go on to parseRequestForSearchOperation, which reads the URL,
 * an msearch body, a scroll body or an SQL statement, with most names expanded through
 * Alias2IndexTurner. Each pair is checked by doOneAuthorize only when Ranger authorization is off,
 * and every pair is recorded on the response either way.
 */
package com.huawei.es.security.author.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.bean.jsoninfo.IndexBoostInfo;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.nlpcn.es4sql.SearchDao;
import org.nlpcn.es4sql.domain.From;
import org.nlpcn.es4sql.domain.Query;
import org.nlpcn.es4sql.exception.SqlParseException;
import org.nlpcn.es4sql.query.ElasticsearchQueryAction;
import org.nlpcn.es4sql.query.ElasticsearchSqlNotSupportedException;

/**
 * search handler
 */
public class SearchAuthoritySubHandler extends BasicAuthoritySubHandler {
    private static final Logger LOG = Loggers.getLogger(SearchAuthoritySubHandler.class, "SearchAuthoritySubHandler");

    /**
     * Built once when the class loads, from Alias2IndexTurner's RPC client, and shared by every
     * SQL parse in parseSql.
     */
    private static final SearchDao SEARCH_DAO = new SearchDao(Alias2IndexTurner.getRpcClient());

    private static final String SEARCH = "_search";

    private static final String SEARCH_TEMPLATE = "_search/template";

    private static final String M_SEARCH_TEMPLATE = "_msearch/template";

    private static final String SEARCH_SHARDS = "_search_shards";

    private static final String SCRIPTS = "_scripts";

    private static final String RENDER_TEMPLATE = "_render/template";

    private static final String M_SEARCH = "_msearch";

    private static final String COUNT = "_count";

    private static final String VALIDATE = "_validate";

    private static final String EXPLAIN = "_explain";

    private static final String FIELD_CAPS = "_field_caps";

    private static final String RANK_EVAL = "_rank_eval";

    private static final String SEARCH_SCROLL = "_search/scroll";

    private static final String SCRIPT_LANGUAGE = "_script_language";

    private static final String SCRIPT_CONTEXT = "_script_context";

    private static final String ELASTICSEARCH_SQL = "_sql";

    private static final String OPEN_DISTRO_SQL = "_opendistro/_sql";

    /**
     * Separator for the comma lists in scroll IDs, msearch index values and joined JSON arrays.
     */
    private static final String SPLIT_STRING = ",";

    /**
     * keywords
     */
    private static final String[] KEY_WORDS = {SEARCH_TEMPLATE, M_SEARCH_TEMPLATE, SEARCH_SHARDS, SEARCH_SCROLL,
        SCRIPTS, RENDER_TEMPLATE, M_SEARCH, COUNT, VALIDATE, FIELD_CAPS, RANK_EVAL, SEARCH, SCRIPT_LANGUAGE,
        SCRIPT_CONTEXT, OPEN_DISTRO_SQL, ELASTICSEARCH_SQL};

    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response)
        throws AuthorizationException, IOException {
        // The user name is read from the hw-username header of the response, and one checker
        // serves every pair.
        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        List<IndexOperationInfo> indexs2OpType = parseHttpRequest(request);
        for (IndexOperationInfo one : indexs2OpType) {
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
            HttpResponseParser.addIndexOpTypeResultForFuture(response, one.getIndexName(), one.getType());
        }
    }

    /**
     * Reads need read permission on the index. Shard, field-caps and SQL SHOW entries go through
     * checkSearchShardPermission, and template searches through checkTemplatePermission. Creating,
     * rendering or reading scripts needs general access. Scroll clearing and script details need
     * super privilege, and altering or deleting a script needs ownership. Any type not listed
     * needs write or read privilege on the index.
     */
    private void doOneAuthorize(PermissionChecker pc, String indexName, OpType type) throws AuthorizationException {
        switch (type) {
            case READ_INDEX:
                pc.checkReadIndexPermission(indexName);
                break;
            case SEARCH_SHARD:
            case FIELD_CAPABILITIES:
            case GET_INDEX_INFO:
                checkSearchShardPermission(pc, indexName);
                break;
            case SEARCH_TEMPLATE:
            case MSEARCH_TEMPLATE:
                checkTemplatePermission(pc, indexName);
                break;
            case CREATE_TEMPLATE_SCRIPTS:
            case RENDER_TEMPLATE:
            case READ_TEMPLATE_SCRIPTES:
                pc.checkAccessPrivilege();
                break;
            case SEARCH_SCROLL:
            case SCRIPT_DETAIL:
                pc.checkSuperPrivilege();
                break;
            case ALTER_TEMPLATE_SCRIPTS:
            case DELETE_TEMPLATE_SCRIPTS:
                pc.checkScriptOwnerPrivilege(indexName);
                break;
            case DELETE_DOC:
                // An SQL DELETE over every index needs super privilege; otherwise write permission
                // on the named index is required.
                if (isHitAllIndex(indexName)) {
                    pc.checkSuperPrivilege();
                } else {
                    pc.checkPermissionForWriteAction(indexName, IndicesPermission.IndexPermission.WRITE);
                }
                break;
            default:
                pc.checkIndexWriteOrReadPrivilege(indexName);
        }
    }

    private void checkTemplatePermission(PermissionChecker pc, String indexName) throws AuthorizationException {
        // Both "_all" and "*" count as every index here; any other name needs read permission.
        if ("_all".equals(indexName) || "*".equals(indexName)) {
            pc.checkSuperPrivilege();
        } else {
            pc.checkPermission(indexName, IndicesPermission.IndexPermission.READ);
        }
    }

    private void checkSearchShardPermission(PermissionChecker pc, String indexName) throws AuthorizationException {
        if (isHitAllIndex(indexName)) {
            // Unlike template searches, a hit on every index needs only general access here.
            pc.checkAccessPrivilege();
        } else {
            pc.checkIndexWriteOrReadPrivilege(indexName);
        }
    }

    private List<IndexOperationInfo> parseHttpRequest(FullHttpRequest request) throws IOException {
        List<IndexOperationInfo> result = new ArrayList<>();
        switch (keyWords(request)) {
            case SEARCH_TEMPLATE:
            case M_SEARCH_TEMPLATE:
            case SEARCH_SHARDS:
            case SEARCH_SCROLL:
            case M_SEARCH:
            case SEARCH:
            case ELASTICSEARCH_SQL:
                result = parseRequestForSearchOperation(request);
                break;
            case COUNT:
            case EXPLAIN:
            case VALIDATE:
            case RANK_EVAL:
                // Count, explain, validate and rank-eval are treated as reads of the named indexes
                // after alias or wildcard expansion.
                result = Alias2IndexTurner.aliasOrWildcard2Indexes(request, OpType.READ_INDEX,
                    "index");
                break;
            case FIELD_CAPS:
                result = Alias2IndexTurner.aliasOrWildcard2Indexes(request, OpType.FIELD_CAPABILITIES,
                    "index");
                break;
            case RENDER_TEMPLATE:
                // One "*" entry; doOneAuthorize checks only general access for RENDER_TEMPLATE.
                result.add(new IndexOperationInfo("*", OpType.RENDER_TEMPLATE));
                break;
            case SCRIPTS:
                result = parseRequestForScriptTemplate(request);
                break;
            case SCRIPT_CONTEXT:
            case SCRIPT_LANGUAGE:
                // Script language and context listings need super privilege through SCRIPT_DETAIL.
                result.add(new IndexOperationInfo("*", OpType.SCRIPT_DETAIL));
                break;
            case OPEN_DISTRO_SQL:
                // Open Distro SQL is not parsed; it is treated as a read of "*".
                result.add(new IndexOperationInfo("*", OpType.READ_INDEX));
                break;
            default:
                // Unlike the ingest handler, an unmatched keyword only logs and yields an empty
                // list, so doAuthorise then checks nothing.
                LOG.warn("No case to match this request, please check your request.");
        }
        return result;
    }

    private List<IndexOperationInfo> parseRequestForSearchOperation(FullHttpRequest request)
        throws IOException {
        List<IndexOperationInfo> result = new ArrayList<>();
        // The keyword is looked up again from the request rather than passed in by
        // parseHttpRequest.
        switch (keyWords(request)) {
            case SEARCH_SHARDS:
                result = Alias2IndexTurner
                    .aliasOrWildcard2Indexes(getIndex(request, SEARCH_SHARDS), OpType.SEARCH_SHARD);
                break;
            case SEARCH_TEMPLATE:
                result = Alias2IndexTurner
                    .aliasOrWildcard2Indexes(getIndex(request, SEARCH_TEMPLATE), OpType.SEARCH_TEMPLATE);
                break;
            case SEARCH:
                // Plain search takes its names from parseSearchRequest, which gives ["_all"] when
                // the URL names no index.
                result = Alias2IndexTurner.aliasOrWildcard2Indexes(parseSearchRequest(request), OpType.READ_INDEX);
                break;
            case M_SEARCH_TEMPLATE:
                result = parseRequestForMsearchTemplate(request);
                break;
            case M_SEARCH:
                result = parseRequestForMsearch(request);
                break;
            case SEARCH_SCROLL:
                result = parseRequestForScrollSearch(request);
                break;
            case ELASTICSEARCH_SQL:
                result = parseRequestForElasticsearchSqlPlugin(request);
                break;
            default:
                LOG.warn("No search case to match this request, please check your request.");
        }
        return result;
    }

    private String[] getIndex(FullHttpRequest request, String keyword) {
        return HttpRequestParser.getIndexesFromURLWithKeywords(request, keyword);
    }

    /**
     * Only DELETE (clearing scrolls) produces entries. Other scroll calls return an empty list.
     * Clearing "_all", in the URL or among the body's IDs (a comma-separated string or an
     * array), becomes one "*" SEARCH_SCROLL entry that needs super privilege. Malformed JSON only
     * logs a warning and yields an empty list.
     */
    private List<IndexOperationInfo> parseRequestForScrollSearch(FullHttpRequest request) {
        // Upper-casing with Locale.ENGLISH keeps the method match stable under locales such as
        // Turkish.
        if (!"DELETE".equals(request.method().name().toUpperCase(Locale.ENGLISH))) {
            return new ArrayList<>(0);
        }
        List<IndexOperationInfo> indexOperationInfoList = new ArrayList<>();
        // "_all" in the URL returns before the body is read.
        if ("_all".equals(getLastPartInUrl(request))) {
            return addClearAllScrollEntry(indexOperationInfoList);
        }
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        if (jsonStr == null || jsonStr.isEmpty()) {
            return new ArrayList<>(0);
        }
        try {
            // A body that is valid JSON but not an object, such as an array, makes getAsJsonObject
            // throw IllegalStateException, which the catch below handles.
            JsonObject jsonObject = new JsonParser().parse(jsonStr).getAsJsonObject();
            JsonElement element = jsonObject.get("scroll_id");
            if (element == null || element.isJsonNull()) {
                return new ArrayList<>(0);
            }
            String scrollIdStr = null;
            if (element.isJsonPrimitive()) {
                scrollIdStr = element.getAsString();
            } else if (element.isJsonArray()) {
                scrollIdStr = joinJsonArray(element.getAsJsonArray());
            }
            if (scrollIdStr == null || scrollIdStr.isEmpty()) {
                return new ArrayList<>(0);
            }
            // Named scroll IDs add no entry; only "_all" counts. For example, "abc,_all" yields
            // one "*" entry.
            String[] scrollIds = scrollIdStr.split(SPLIT_STRING);
            for (String scrollId : scrollIds) {
                if ("_all".equals(scrollId)) {
                    return addClearAllScrollEntry(indexOperationInfoList);
                }
            }
            return indexOperationInfoList;
        } catch (IllegalStateException | JsonSyntaxException e) {
            LOG.warn("Wrong json content in scroll request.");
            return indexOperationInfoList;
        }
    }

    /**
     * Takes the text after "_search/scroll" and returns its last slash-separated part. For
     * example, "/_search/scroll/_all" gives "_all". For "/_search/scroll" the split drops the
     * trailing empty parts, leaving no parts, so "" is returned.
     */
    private String getLastPartInUrl(FullHttpRequest request) {
        String[] urlParts = HttpRequestParser.getUrlFromHttpRequest(request).split(SEARCH_SCROLL);
        String[] urlPartsWithOutSlash = urlParts[urlParts.length - 1].split("/");
        int length = urlPartsWithOutSlash.length;
        return length > 0 ? urlPartsWithOutSlash[length - 1] : "";
    }

    /**
     * Adds to the caller's list and returns it, which holds just this entry in each call above.
     */
    private List<IndexOperationInfo> addClearAllScrollEntry(List<IndexOperationInfo> indexOperationInfoList) {
        indexOperationInfoList.add(new IndexOperationInfo("*", OpType.SEARCH_SCROLL));
        return indexOperationInfoList;
    }

    /**
     * Joins the items of a JSON array with commas, as one string value would list them: ["a","b"]
     * gives a,b.
     */
    private static String joinJsonArray(JsonArray jsonArray) {
        List<String> items = new ArrayList<>();
        for (JsonElement item : jsonArray) {
            // Non-primitive items keep their JSON text; for example, an object item is joined as
            // {"k":1}.
            items.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
        }
        return String.join(SPLIT_STRING, items);
    }

    /**
     * Every line of the newline-delimited body is inspected, headers and query lines alike. An
     * empty line, or one whose braces hold only whitespace such as {}, adds "*". A line without an
     * "index" key adds nothing. A trailing newline adds no empty part, because split drops
     * trailing empty strings.
     */
    private static List<IndexOperationInfo> parseRequestForMsearch(FullHttpRequest request) throws IOException {
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        String[] parts = jsonStr.split("\n");
        final OpType type = OpType.READ_INDEX;
        List<String> indexes = new LinkedList<>();
        for (String part : parts) {
            if (part.isEmpty()
                || part.substring(part.indexOf("{") + 1, part.indexOf("}")).trim().isEmpty()) {
                indexes.add("*");
            } else {
                String[] indices = getIndexFromMsearch(part);
                if (indices != null) {
                    indexes.addAll(Arrays.asList(indices));
                }
            }
        }
        // The request is refused when no line gave any name or "*".
        if (indexes.isEmpty()) {
            LOG.warn("The belows json content is wrong.");
            throw new IOException("MSearch request body has no good content, please check content format.");
        }

        return Alias2IndexTurner.aliasOrWildcard2Indexes(indexes.toArray(new String[0]), type);
    }

    /**
     * Returns null, not an empty array, when the line has no usable index or is not a JSON object;
     * callers test for null.
     */
    private static String[] getIndexFromMsearch(String part) {
        String[] index = null;
        try {
            JsonObject jsonObject = new JsonParser().parse(part).getAsJsonObject();
            JsonElement element = jsonObject.get("index");
            if (element == null || element.isJsonNull()) {
                return index;
            }
            String indexStr = null;
            if (element.isJsonPrimitive()) {
                indexStr = element.getAsString();
            } else if (element.isJsonArray()) {
                indexStr = joinJsonArray(element.getAsJsonArray());
            }
            if (indexStr == null || indexStr.isEmpty()) {
                return index;
            }
            // For example, "a,b" and ["a","b"] both give {"a","b"}.
            index = indexStr.split(SPLIT_STRING);
        } catch (IllegalStateException | JsonSyntaxException e) {
            LOG.warn("Wrong json content in msearch request.");
        }
        return index;
    }

    /**
     * Unlike parseRequestForMsearch, a header without an index adds nothing. Names are used as
     * written, without alias or wildcard expansion, and each becomes READ_INDEX.
     */
    private static List<IndexOperationInfo> parseRequestForMsearchTemplate(FullHttpRequest request)
        throws IOException {
        List<IndexOperationInfo> result = new ArrayList<>();
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        String[] parts = jsonStr.split("\n");
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            String[] indices = getIndexFromMsearch(part);
            if (indices != null) {
                for (String index : indices) {
                    result.add(new IndexOperationInfo(index, OpType.READ_INDEX));
                }
            }
        }

        // A body naming no index at all is refused.
        if (result.isEmpty()) {
            LOG.warn("The belows json content is wrong.");
            throw new IOException("MSearch template request body has no good content, please check content format.");
        }
        return result;
    }

    private static List<IndexOperationInfo> parseRequestForScriptTemplate(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        OpType type;
        // For PUT or POST, the first name in the URL is looked up as a script: a new one gives
        // CREATE_TEMPLATE_SCRIPTS, which needs general access, and an existing one gives
        // ALTER_TEMPLATE_SCRIPTS, which needs script ownership.
        switch (request.method().name().toUpperCase(Locale.ENGLISH)) {
            case "PUT":
            case "POST":
                if (!Alias2IndexTurner.isScriptExist(HttpRequestParser.getLastPartsFromURL(request)[0])) {
                    type = OpType.CREATE_TEMPLATE_SCRIPTS;
                } else {
                    type = OpType.ALTER_TEMPLATE_SCRIPTS;
                }
                break;
            case "DELETE":
                type = OpType.DELETE_TEMPLATE_SCRIPTS;
                break;
            case "GET":
            case "HEAD":
                type = OpType.READ_TEMPLATE_SCRIPTES;
                break;
            default:
                type = OpType.READ_TEMPLATE_SCRIPTES;
                break;
        }
        // The type chosen from the first name applies to every name in the URL.
        for (String template : HttpRequestParser.getLastPartsFromURL(request)) {
            result.add(new IndexOperationInfo(template, type));
        }
        return result;
    }

    /**
     * More than two slash-separated parts means the URL names indexes. For example, "/idx/_search"
     * splits into "", "idx" and "_search". Otherwise the search runs over every index and gives
     * ["_all"], whatever indexes the body's index boost names.
     */
    private static String[] parseSearchRequest(FullHttpRequest request) throws IOException {
        String[] urlParts = HttpRequestParser.getUrlFromHttpRequest(request).split("/");
        int keyLength = 2;
        if (urlParts.length > keyLength) {
            return HttpRequestParser.getIndexsFromURL(request);
        } else {
            String jsonStr = request.content().toString(CharsetUtil.UTF_8);
            if (jsonStr == null || jsonStr.isEmpty()) {
                // Splitting "_all" gives the one-element array ["_all"].
                return "_all".split(SPLIT_STRING);
            }
            // The index boost only weighs the hits of the indexes searched, so it narrows nothing.
            // The body is still read, so that malformed JSON is refused.
            getIndexesFromIndexBoostRequest(request);
            return "_all".split(SPLIT_STRING);
        }
    }

    /**
     * Index names come from the FROM clause of the parsed statement, and the operation comes from
     * its first word. A missing or empty statement, or one with no FROM, yields no entries and
     * therefore no checks.
     */
    private static List<IndexOperationInfo> parseRequestForElasticsearchSqlPlugin(FullHttpRequest request) {
        String sql = parseElasticsearchSqlRequest(request);
        Query query = parseSql(sql);
        if (query == null || query.getFrom() == null || query.getFrom().isEmpty()) {
            return Collections.emptyList();
        }
        List<From> fromList = query.getFrom();
        String[] indicesName = new String[fromList.size()];
        for (int i = 0; i < fromList.size(); i++) {
            indicesName[i] = fromList.get(i).getIndex();
        }
        try {
            OpType optType = parseSqlOptType(sql);
            return Alias2IndexTurner.aliasOrWildcard2Indexes(indicesName, optType);
        } catch (SQLFeatureNotSupportedException e) {
            LOG.error("Parse sql option type error.", e);
            throw new ElasticsearchSqlNotSupportedException(e);
        }
    }

    private static String parseElasticsearchSqlRequest(FullHttpRequest request) {
        // The sql URL parameter takes priority; the body is used only when the parameter is
        // missing or empty.
        Map<String, String> urlParam = HttpRequestParser.params(request.uri());
        String sql = urlParam.get("sql");
        if (sql == null || sql.isEmpty()) {
            sql = request.content().toString(CharsetUtil.UTF_8);
        }
        return sql;
    }

    private static Query parseSql(String sql) {
        if (sql == null || sql.isEmpty()) {
            return null;
        }
        try {
            // Parse failures are logged and rethrown as the unchecked
            // ElasticsearchSqlNotSupportedException, which escapes doAuthorise.
            ElasticsearchQueryAction action = new ElasticsearchQueryAction(SEARCH_DAO.explain(sql));
            return action.getQuery();
        } catch (SqlParseException | SQLFeatureNotSupportedException e) {
            LOG.error("Parse sql error.", e);
            throw new ElasticsearchSqlNotSupportedException(e);
        }
    }

    private static OpType parseSqlOptType(String sql) throws SQLFeatureNotSupportedException {
        // Newlines become spaces first, so "select\n* from idx" gives the first word "select",
        // which upper-cases to SELECT and maps to READ_INDEX.
        String sqlTemp = sql.replaceAll("\n", " ").trim();
        String firstWord = sqlTemp.substring(0, sqlTemp.indexOf(' '));
        OpType opType;
        switch (firstWord.toUpperCase()) {
            case "SELECT":
                opType = OpType.READ_INDEX;
                break;
            case "DELETE":
                opType = OpType.DELETE_DOC;
                break;
            case "SHOW":
                opType = OpType.GET_INDEX_INFO;
                break;
            default:
                // Other statements, such as UPDATE, are refused;
                // parseRequestForElasticsearchSqlPlugin wraps this in
                // ElasticsearchSqlNotSupportedException.
                throw new SQLFeatureNotSupportedException(String.format("Unsupported query method: %s", firstWord));
        }
        return opType;
    }

    /**
     * Each boost element's keys are index names. For example, [{"a":1.0},{"b":2.0}] gives
     * ["a","b"]. With no boost list, an empty array is returned. Malformed JSON throws
     * IOException.
     */
    private static String[] getIndexesFromIndexBoostRequest(FullHttpRequest request) throws IOException {
        List<String> result = new LinkedList<>();
        String jsonStr = request.content().toString(CharsetUtil.UTF_8);
        ObjectMapper mapper = new ObjectMapper();
        // The whole body is bound to IndexBoostInfo. Jackson's readValue throws an IOException
        // subclass on malformed JSON, and parseSearchRequest lets it propagate.
        IndexBoostInfo content = mapper.readValue(jsonStr, new TypeReference<IndexBoostInfo>() {
        });
        Map<String, Object>[] maps = content.getIndicesBoost();
        if (maps == null) {
            return result.toArray(new String[0]);
        } else {
            for (Map<String, Object> map : maps) {
                result.addAll(map.keySet());
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }

}
