/*
 * Maps the "indices_boost" array of a search body. Each element is kept as a raw map, and unknown
 * keys are ignored.
 */
package com.huawei.es.security.author.bean.jsoninfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexBoostInfo {

    @JsonProperty("indices_boost")
    private Map<String, Object>[] indicesBoost;

    public Map<String, Object>[] getIndicesBoost() {
        return this.indicesBoost;
    }
}
