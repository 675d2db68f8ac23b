/*
 * Static helpers shared by this package's REST handlers for reading a URL parameter or a top-level
 * field of a JSON body, returning an empty string when nothing is present.
 */
package com.huawei.es.security.rest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.rest.RestRequest;

/**
 * 辅助类
 */
public class RestHelper {
    /**
     * Wildcard value that IndexOwnerRestHandler treats as meaning all indices.
     */
    protected static final String ALL = "*";

    protected static String getParamFromRequestWithDefultVaule(RestRequest restRequest, String key) {
        String value = restRequest.param(key);

        // Missing parameters become empty strings, so callers need no null checks.
        if (null == value) {
            return "";
        } else {
            return value;
        }
    }

    protected static String getContentFromRequestWithDefaultVaule(RestRequest restRequest,
                                                                  String key) {
        BytesReference content = restRequest.content();

        // A null or empty body returns an empty string without parsing.
        if (null == content || 0 == content.length()) {
            return "";
        }
        String value = content.utf8ToString();
        JsonParser jsonParser = new JsonParser();
        // The body must parse to a JSON object for this cast; the named field is then read as a
        // string.
        JsonObject json = (JsonObject) jsonParser.parse(value);
        return json.get(key).getAsString();
    }

}
