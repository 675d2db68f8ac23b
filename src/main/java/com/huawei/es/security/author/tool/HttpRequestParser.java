/*
 * Pulls index names and other named segments out of Elasticsearch REST request URIs. A single
 * static PathTrie is filled once in the static initializer with route templates. It is matched
 * against the path part of a URI, everything before the first '?'. The values captured for
 * placeholders such as {index} or {name} are read back and split on commas. Several other helpers
 * skip the trie and split the raw URL on '/' or on a keyword, either to classify a request or to
 * pick a segment by position. Query parameters are decoded separately by params.
 */
package com.huawei.es.security.author.tool;

import com.google.common.collect.Maps;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.path.PathTrie;
import org.elasticsearch.rest.RestUtils;

/**
 * Has only static members, and the one trie is shared by every call.
 */
public class HttpRequestParser {

    /**
     * Route templates shared by all trie-based lookups. In this code it is written only during
     * class initialisation and is read by the retrieve calls afterwards. Captured placeholder
     * values pass through RestUtils.REST_DECODER before they land in the caller's map.
     */
    private static PathTrie<String> pathTrie = new PathTrie<>( RestUtils.REST_DECODER );
    /**
     * Every route maps to this same value, so a match never tells routes apart by its value.
     * Callers use only the placeholders the match fills in, and the value returned by
     * pathTrie.retrieve is ignored everywhere here.
     */
    private static final String DEFAULT_SOURCE_CODE_PATTERN = "default_source_code_pattern";
    static {
        // Each insert registers one template, and a '{...}' segment matches any single path
        // segment and records it under that name. Lookups read only the captured names, so a new
        // route must use the placeholder names callers ask for, such as {index} for the index
        // slot.
        pathTrie.insert("/", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_alias", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_alias/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_aliases", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_aliases/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_analyze", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_bulk", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cache/clear", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/aliases", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/aliases/{alias}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/allocation", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/allocation/{nodes}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/fielddata", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/fielddata/{fields}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/health", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/indices", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/indices/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/master", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/nodeattrs", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/nodes", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/pending_tasks", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/plugins", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/repositories", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/segments", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/segments/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/shards", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/shards/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/snapshots", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/snapshots/{repository}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/tasks", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/templates", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/templates/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/thread_pool", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cat/thread_pool/{thread_pool_patterns}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_close", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/allocation/explain", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/health", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/health/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/nodes/{nodeId}/hot_threads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/nodes/{nodeId}/hotthreads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/nodes/hot_threads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/nodes/hotthreads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/pending_tasks", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/reroute", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/settings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/state", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/state/{metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/state/{metric}/{indices}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/stats", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/stats/nodes/{nodeId}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/voting_config_exclusions", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_cluster/voting_config_exclusions/{node_name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_count", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_field_caps", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_flush", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_flush/synced", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_forcemerge", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_ingest/pipeline", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_ingest/pipeline/_simulate", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_ingest/pipeline/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_ingest/pipeline/{id}/_simulate", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mapping", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mapping/{type}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mapping/{type}/field/{fields}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mapping/field/{fields}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mappings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mappings/{type}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mget", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_msearch", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_mtermvectors", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/{metrics}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/hot_threads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/hotthreads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/info/{metrics}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/reload_secure_settings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/stats", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/stats/{metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/stats/{metric}/{index_metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/usage", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/{nodeId}/usage/{metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/hot_threads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/hotthreads", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/reload_secure_settings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/stats", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/stats/{metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/stats/{metric}/{index_metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/usage", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_nodes/usage/{metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_open", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_recovery", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_refresh", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_scripts/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_scripts/{id}/{context}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_search", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_search/scroll", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_search/scroll/{scroll_id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_search_shards", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_segments", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_settings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_settings/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_shard_stores", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/_status", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}/_status", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}/_verify", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}/{snapshot}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}/{snapshot}/_restore", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}/{snapshot}/_status", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_stats", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_stats/{metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_tasks", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_tasks/_cancel", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_tasks/{task_id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_tasks/{task_id}/_cancel", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_template", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_template/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_upgrade", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_validate/query", DEFAULT_SOURCE_CODE_PATTERN);
        // From here the first segment is the {index} placeholder, so /logs-1,logs-2/_doc/7
        // captures index "logs-1,logs-2" and id "7".
        pathTrie.insert("/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_alias", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_alias/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_aliases", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_aliases/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_analyze", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_bulk", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_cache/clear", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_close", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_count", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_create/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_doc", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_doc/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_explain/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_field_caps", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_flush", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_flush/synced", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_forcemerge", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mapping", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mapping/{type}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mapping/{type}/field/{fields}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mapping/field/{fields}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mappings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mappings/{type}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mget", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_msearch", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_mtermvectors", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_open", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_recovery", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_refresh", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_rollover", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_rollover/{new_index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_search", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_search_shards", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_segments", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_setting/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_settings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_settings/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_shard_stores", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_shrink/{target}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_source/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_split/{target}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_stats", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_stats/{metric}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_termvectors", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_termvectors/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_update/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_upgrade", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_validate/query", DEFAULT_SOURCE_CODE_PATTERN);
        // Templates with a second placeholder {type}: /logs/event/42 captures index logs, type
        // event and id 42.
        pathTrie.insert("/{index}/{type}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_bulk", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_count", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_mapping", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_mapping/field/{fields}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_mappings", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_mget", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_msearch", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_mtermvectors", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_search", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_termvectors", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/_validate/query", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/{id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/{id}/_create", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/{id}/_explain", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/{id}/_source", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/{id}/_termvectors", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/{type}/{id}/_update", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("_remote/info", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_clone/{target}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("_script_context", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("_script_language", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}/_cleanup", DEFAULT_SOURCE_CODE_PATTERN);
        // These two helpers add more routes to the same trie. They are called only here, inside
        // the static initializer, so the trie is complete before any lookup runs.
        addNewEndPoint();
        addNewVersionEndpoint();
    }

    /**
     * Adds further templates with the same shared value. The {ID} placeholder is captured under
     * exactly that upper-case key, so a lookup for "id" will not find it.
     */
    private static void addNewEndPoint() {
        pathTrie.insert("/_rank_eval", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_rank_eval", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_ism/policies/{policy}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_ism/add/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_ism/explain/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_ism/remove/{index}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_opendistro/_asynchronous_search", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_asynchronous_search", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_asynchronous_search/{ID}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_asynchronous_search/_stats", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_rollup/jobs/{rollup_id}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_rollup/jobs/{rollup_id}/_start", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_rollup/jobs/{rollup_id}/_stop", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_opendistro/_rollup/jobs/{rollup_id}/_explain", DEFAULT_SOURCE_CODE_PATTERN);
    }

    /**
     * Adds more templates. Among them is /_resolve/index/{name}, whose {name} capture
     * retrieveSettings reads in place of index, and /{index}/_block/{block}.
     */
    private static void addNewVersionEndpoint() {
        pathTrie.insert("/_index_template", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_component_template", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_index_template/_simulate", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_index_template/_simulate/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_index_template/_simulate_index", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_index_template/_simulate_index/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_index_template/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_component_template/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_snapshot/{repository}/{snapshot}/_clone/{target_snapshot}",
                DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/_resolve/index/{name}", DEFAULT_SOURCE_CODE_PATTERN);
        pathTrie.insert("/{index}/_block/{block}", DEFAULT_SOURCE_CODE_PATTERN);
    }

    /**
     * @return url路径，如 {@code /logstash-2019-12/hello}
     */
    public static String getUrlFromHttpRequest(FullHttpRequest request) {
        // split takes a regex, so the '?' is escaped. Element 0 is everything before the first
        // '?': /logs/_search?q=x gives /logs/_search, and a URI without '?' comes back whole.
        String[] uriParts = request.uri().split("\\?");
        return uriParts[0];
    }


    /**
     * True when the path has at most one segment after the leading slash. /logs splits into ["",
     * "logs"] (length 2, true), and /logs/_search splits into three parts (false). / gives an
     * empty array because split drops trailing empty strings (true).
     */
    public static boolean isIndexCase(FullHttpRequest request){
        String[] urlParts = getUrlFromHttpRequest(request).split("/");
        return urlParts.length <= 2;
    }


    /**
     * Only a path made of slashes alone, such as / or //, splits into an empty array. So this
     * holds just for such paths sent with GET or HEAD, and upper-casing the method name first
     * means a lower-case method name also matches.
     */
    public static boolean isClusterBasciInfoCase(FullHttpRequest request){
        String[] urlParts = getUrlFromHttpRequest(request).split("/");
        String method =  request.method().name().toUpperCase();
            return urlParts.length <= 0 &&
                    ("GET".equals(method) || "HEAD".equals(method));
    }



    /**
     * split treats the keyword as a regex. For /_cat split on _cat the parts are ["/"] once the
     * trailing empty string is dropped, so the result is true. /logs/_cat gives ["/logs/"] and
     * /_cat/indices gives two parts, both false.
     */
    public static boolean isOnlyKeywordInURL(FullHttpRequest request, String keyword) {
        String[] parts = getUrlFromHttpRequest(request).split(keyword);
        return parts.length <= 1 && (parts[0].isEmpty() || "/".equals(parts[0]));
    }

    /**
     * Takes the last non-empty segment and splits it on commas, so /logs/_doc/a,b gives ["a","b"].
     * split drops trailing empty strings, so /logs/ yields ["logs"]; the path must contain at
     * least one non-empty segment.
     */
    public static String[] getLastPartsFromURL(FullHttpRequest request) {
        String[] urlParts = getUrlFromHttpRequest(request).split("/");
        return urlParts[urlParts.length - 1].split(",");
    }

    /**
     * 返回 路径中 key 对应的 单个参数值或者多个参数值，如果是多个参数值，逗号分隔
     * @param uri uri
     * @param key 路径参数名
     * @return 一组关键字，可能为空，但是不 为 null
     */
    public static String[] retrieve(String uri, String key) {
        // A fresh map on each call, so captures from earlier lookups cannot show up in this
        // result.
        Map<String,String> params = Maps.newHashMap();
        String path = getPathFromUri(uri);
        // The trie fills params with the placeholders of the matched template; for
        // /logs-1,logs-2/_search the {index} capture is "logs-1,logs-2".
        pathTrie.retrieve(path, params);
        String value = params.get(key);
        // A key the matched template does not define, or a path that matches nothing, leaves the
        // value null and yields the empty array below rather than null.
        if (value != null) {
            return value.split(",");
        }
        return new String[0];
    }

    /**
     * 查询 {@code /index/...} 或者 {@code /index}  或者 {@code /}
     * @return index 获取到的index，可能是空，但不会是null
     */
    public static String[] retrieveSettings(String uri ) {
        // The route /_resolve/index/{name} carries its index expression under name rather than
        // index. Only a path that starts with that route counts, not an index name or query
        // string that holds "_resolve".
        if (getPathFromUri(uri).startsWith("/_resolve/")) {
            return retrieve(uri, "name");
        } else {
            // Every other route carries its target under {index}.
            return retrieve(uri, "index");
        }
    }

    /**
     * Expects a leading slash, so element 1 is the first segment: /a,b/_search splits into ["",
     * "a,b", "_search"] and gives ["a","b"].
     */
    public static String[] getFirstPartsFromURL(FullHttpRequest request) {
        String[] urlParts = getUrlFromHttpRequest(request).split("/");
        return urlParts[1].split(",");
    }

    public static String[] getIndexsFromURL(FullHttpRequest request) {
        String[] urlParts = getUrlFromHttpRequest(request).split("/");
        // A path of slashes only, such as /, splits to nothing, so no index is named.
        if(urlParts.length == 0){
            return new String[0];
        }
        // A path without a leading slash, such as logs/_doc, puts the first segment at position 0.
        if (urlParts[0].length() > 0) {
            return urlParts[0].split(",");
        } else if (urlParts.length >= 2) {
            return urlParts[1].split(",");
        } else {
            return new String[]{"*"};
        }
    }

    /**
     * A path that is only the keyword, such as /_cat with keyword _cat, gives the wildcard.
     * Otherwise the first segment is used, so /logs/_cat with keyword _cat gives ["logs"].
     */
    public static String[] getIndexesFromURLWithKeywords(FullHttpRequest request, String keyword) {
        if (isOnlyKeywordInURL(request, keyword)) {
            return new String[]{"*"};
        } else {
            return getIndexsFromURL(request);
        }
    }

    /**
     * True when nothing but an optional slash and whitespace comes before the first match of the
     * keyword regex. With keyword _search, /_search/scroll gives parts[0] "/" (true) and
     * /logs/_search gives "/logs/" (false). If the keyword never occurs, parts[0] is the whole
     * path, so only / or an empty path passes.
     */
    public static boolean isStartWithKeyword(FullHttpRequest request, String keyword) {
        String[] parts = getUrlFromHttpRequest(request).split(keyword);
        return parts[0].isEmpty() || "/".equals(parts[0].trim());
    }

    /**
     * Makes the same cut as getUrlFromHttpRequest but works on a plain string, keeping everything
     * before the first '?'.
     */
    private static String getPathFromUri(String uri) {
        int index = uri.indexOf('?');
        if (index >= 0) {
            return uri.substring(0, index);
        } else {
            return uri;
        }
    }

    /**
     * 获取 index或者 indices
     * @param uri uri
     * @param params 参数map
     * @return index或者indices, 可能为null，注意处理
     */
    public static String getIndexFromPath(String uri, Map<String,String> params) {
        // The caller's params map receives every capture of the matched template, not only index,
        // so it can be read afterwards for other names.
        return getPattenFromPath(uri, params, "index");
    }

    /**
     * Shared by the index and generic lookups. It strips the query, matches the path and returns
     * the raw capture named by patten, commas included, or null when that name was not captured.
     */
    public static String getPattenFromPath(String uri, Map<String, String> params, String patten) {
        String path = getPathFromUri(uri);
        pathTrie.retrieve( path, params);
        return params.get(patten);
    }

    /**
     * Only fills params with the captures; callers read whichever names they need.
     */
    public static void retrieve(String uri, Map<String,String> params) {
      String path = getPathFromUri(uri);
      pathTrie.retrieve( path, params);
    }


    /**
     * Unlike retrieve(String, String), a missing capture becomes ["*"] rather than an empty array;
     * a present capture such as "a,b" gives ["a","b"].
     */
    public static String[] parsePattenFromPath(String uri, Map<String,String> params, String patten) {
        String allResult = getPattenFromPath(uri, params, patten);
        return null != allResult ? allResult.split(",") : new String[] {"*"};
    }

    /**
     * 把 http uri 中 问号后的 参数解析为 map
     * @param uri  uri，需要注意是完整的uri。。而非 PathTrie 提供的 路径
     * @return 参数map
     */
    public static Map<String, String> params(String uri) {
        // Returned empty when the URI has no '?'.
        Map<String, String> params = new HashMap<String, String>();
        int index = uri.indexOf('?');
        if (index >= 0) {
            try {
                // Decoding starts just after the '?' and reads name=value pairs into the map, so
                // /logs/_search?q=a&size=10 gives q=a and size=10.
                RestUtils.decodeQueryString(uri, index + 1, params);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from decoding is rethrown unchecked, with the
                // original as its cause.
                throw new RuntimeException(e);
            }
        }
        return params;
    }

}
