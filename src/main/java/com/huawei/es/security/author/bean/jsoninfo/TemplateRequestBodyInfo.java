/*
 * Maps the "index_patterns" array of an index template request body. The array is null when the
 * key is absent, and unknown keys are ignored.
 */
package com.huawei.es.security.author.bean.jsoninfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateRequestBodyInfo {
    @JsonProperty("index_patterns")
    private String[] indexPatterns;

    @Override
    public String toString() {
        return "JsonArrayToList{" + "index_patterns" + Arrays.toString(indexPatterns) + '}';
    }

    public String[] getIndexPatterns() {
        return this.indexPatterns;
    }
}
