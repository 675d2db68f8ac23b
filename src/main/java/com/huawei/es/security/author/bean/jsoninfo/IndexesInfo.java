/*
 * Maps an "index" string and an "indices" array from JSON, and getAllIndexes merges them into one
 * array.
 */
package com.huawei.es.security.author.bean.jsoninfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexesInfo {
    @JsonProperty("index")
    private String index;

    @JsonProperty("indices")
    private String[] indices;

    public String[] getIndices() {
        return indices;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Adds the "indices" entries first and then "index", keeping duplicates. So indices ["a","b"]
     * with index "c" gives ["a","b","c"], and both being null gives an empty array.
     */
    public String[] getAllIndexes() {
        List<String> result = new LinkedList<>();
        if (indices != null) {
            for (String name : indices) {
                result.add(name);
            }
        }
        if (null != index) {
            result.add(index);
        }

        return result.toArray(new String[0]);
    }
}
