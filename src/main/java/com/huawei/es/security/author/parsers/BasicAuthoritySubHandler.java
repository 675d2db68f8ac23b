/*
 * Serves as the base for the per-endpoint authorization handlers. Each subclass supplies its URL
 * keywords and doAuthorise, and inherits keyword matching and the all-indices test from here.
 */
package com.huawei.es.security.author.parsers;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.HttpRequestParser;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.IOException;

public abstract class BasicAuthoritySubHandler {
    public abstract void doAuthorise(FullHttpRequest request, FullHttpResponse response) throws AuthorizationException, IOException;

    public abstract String[] getKeyWords();

    /**
     * Delegates to Alias2IndexTurner.isHitAll, so subclasses treat "*" and other match-all forms
     * alike.
     */
    public boolean isHitAllIndex(String index) {
        return Alias2IndexTurner.isHitAll(index);
    }

    // Returns the first keyword contained in the URL, or "default" when none matches.
    public String keyWords(FullHttpRequest request) {
        String url = HttpRequestParser.getUrlFromHttpRequest(request);

        // Matching is a plain substring test in array order, so a subclass must list a longer
        // keyword before any shorter keyword it contains.
        for (String word : this.getKeyWords()) {
            if (url.contains(word)) {
                return word;
            }
        }

        return "default";
    }
}
