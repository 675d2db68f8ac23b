/*
 * Picks the authority sub-handler that will check an incoming HTTP request. The constructor builds
 * one instance of each handler and fixes their order in an array. getHandler walks that array and
 * returns the first handler with a keyword that matches whole path segments of the URL. Otherwise
 * it falls back to the index or document handler, depending on HttpRequestParser.isIndexCase.
 */
package com.huawei.es.security.author.handler;

import com.huawei.es.security.author.parsers.AnalysisAuthoritySubHandler;
import com.huawei.es.security.author.parsers.BasicAuthoritySubHandler;
import com.huawei.es.security.author.parsers.CatAuthoritySubHandler;
import com.huawei.es.security.author.parsers.ClusterAuthoritySubHandler;
import com.huawei.es.security.author.parsers.CustomAuthoritySubHandler;
import com.huawei.es.security.author.parsers.DocAuthoritySubHandler;
import com.huawei.es.security.author.parsers.IndexAuthoritySubHandler;
import com.huawei.es.security.author.parsers.IngestNodeAuthoritySubHandler;
import com.huawei.es.security.author.parsers.SearchAuthoritySubHandler;
import com.huawei.es.security.author.parsers.plugin.AsyncSearchAuthoritySubHandler;
import com.huawei.es.security.author.parsers.plugin.DisasterAuthoritySubHandler;
import com.huawei.es.security.author.parsers.plugin.IndexManagementAuthoritySubHandler;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.cluster.ClusterStateManager;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.HashMap;
import java.util.Map;

public class HandlerManager {
    private BasicAuthoritySubHandler docAuthoritySubHandler;
    private BasicAuthoritySubHandler indexAuthoritySubHandler;
    private BasicAuthoritySubHandler catAuthoritySubHandler;
    private BasicAuthoritySubHandler clusterAuthoritySubHandler;
    private BasicAuthoritySubHandler searchAuthoritySubHandler;
    private BasicAuthoritySubHandler ingestNodeAuthoritySubHandler;
    private BasicAuthoritySubHandler analysisAuthoriySubHandler;
    private BasicAuthoritySubHandler customAuthoritySubHandler;
    private BasicAuthoritySubHandler asyncSearchAuthoritySubHandler;
    private BasicAuthoritySubHandler indexManagementAuthoritySubHandler;
    private BasicAuthoritySubHandler[] handlers;
    private Map<String, BasicAuthoritySubHandler> keyword2Handler = new HashMap<>();

    public HandlerManager(ClusterStateManager clusterStateManager) {
        // Only the document handler is given the cluster state manager.
        docAuthoritySubHandler = new DocAuthoritySubHandler(clusterStateManager);
        indexAuthoritySubHandler = new IndexAuthoritySubHandler();
        catAuthoritySubHandler = new CatAuthoritySubHandler();
        clusterAuthoritySubHandler = new ClusterAuthoritySubHandler();
        searchAuthoritySubHandler = new SearchAuthoritySubHandler();
        ingestNodeAuthoritySubHandler = new IngestNodeAuthoritySubHandler();
        analysisAuthoriySubHandler = new AnalysisAuthoritySubHandler();
        customAuthoritySubHandler = new CustomAuthoritySubHandler();
        asyncSearchAuthoritySubHandler = new AsyncSearchAuthoritySubHandler();
        BasicAuthoritySubHandler disasterAuthoritySubHandler = new DisasterAuthoritySubHandler();
        indexManagementAuthoritySubHandler = new IndexManagementAuthoritySubHandler();
        // Array order is lookup priority in getHandler: the disaster and async search handlers
        // come first, so their keywords win over an overlapping keyword of any later handler.
        handlers = new BasicAuthoritySubHandler[]{disasterAuthoritySubHandler, asyncSearchAuthoritySubHandler,
                docAuthoritySubHandler,
                indexAuthoritySubHandler,
                catAuthoritySubHandler,
                clusterAuthoritySubHandler,
                searchAuthoritySubHandler,
                ingestNodeAuthoritySubHandler,
                analysisAuthoriySubHandler,
                customAuthoritySubHandler,
                indexManagementAuthoritySubHandler,
        };
    }

    public void init() {
        loadMyHandlers();
    }

    /**
     * Handlers whose keyword list is null or empty are skipped. A keyword repeated across handlers
     * maps to the last such handler in array order, since put overwrites.
     */
    private void loadMyHandlers() {
        for (BasicAuthoritySubHandler handler : handlers) {
            String[] keyWords = handler.getKeyWords();
            if (keyWords != null && keyWords.length > 0) {
                for (String keyword : keyWords) {
                    keyword2Handler.put(keyword, handler);
                }
            }
        }
    }

    /**
     * Returns the first handler, in array order, that has any keyword isHit accepts; each request
     * scans the keywords of every handler linearly until one hits.
     */
    public BasicAuthoritySubHandler getHandler(FullHttpRequest request) {
        String url = HttpRequestParser.getUrlFromHttpRequest(request);
        for (BasicAuthoritySubHandler subHandler : handlers) {
            String[] keyWords = subHandler.getKeyWords();
            for (String keyword : keyWords) {
                if (isHit(url, keyword)) {
                    return subHandler;
                }
            }
        }
        // When no keyword matched, requests classified as index cases go to the index handler and
        // all others go to the document handler, so the result is never null.
        if (HttpRequestParser.isIndexCase(request)) {
            return indexAuthoritySubHandler;
        } else {
            return docAuthoritySubHandler;
        }
    }

    /**
     * Matches the keyword only as whole path segments: both strings get a leading slash and the
     * URL gets a trailing slash. Every piece left after splitting the URL on the keyword must then
     * be blank or start with a slash.
     */
    private static boolean isHit(String url, String keyword) {
        String slashMark = "/";
        if (!url.endsWith(slashMark)) {
            url = url + slashMark;
        }
        if (!url.startsWith(slashMark)) {
            url = slashMark + url;
        }
        if (!keyword.startsWith(slashMark)) {
            keyword = slashMark + keyword;
        }
        if (!url.contains(keyword)) {
            return false;
        }
        // String.split treats the keyword as a regular expression and drops trailing empty pieces.
        // Example: _cat/indices becomes /_cat/indices/ and keyword _cat becomes /_cat; the pieces
        // are empty and /indices/, so it hits. /_catalog leaves the piece alog/, so it misses.
        String[] urlParts = url.split(keyword);
        for (String part : urlParts) {
            // An empty piece comes from the keyword sitting at the very start of the URL, and trim
            // makes whitespace-only pieces count as blank too.
            if (!part.trim().isEmpty() && !part.startsWith(slashMark)) {
                return false;
            }
        }
        return true;
    }
}
