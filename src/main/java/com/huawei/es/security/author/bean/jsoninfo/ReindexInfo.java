/*
 * Maps the "source" and "dest" objects of a reindex body as raw maps and pulls the index names out
 * of each one. The "index" value may be a single string or a list, and both forms come back as a
 * list.
 */
package com.huawei.es.security.author.bean.jsoninfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReindexInfo {
    public static final String INDEX_KEY = "index";

    @JsonProperty("source")
    private Map<String, Object> source;

    @JsonProperty("dest")
    private Map<String, Object> dest;

    @Override
    public String toString() {
        return "JsonArrayToList{source" + source + '\'' +
            ", dest=" + dest
            + '}';
    }

    public Map<String, Object> getSource() {
        return this.source;
    }

    public Map<String, Object> getDest() {
        return this.dest;
    }

    public List<String> getSourceIndex() {
        return getIndices(source);
    }

    public List<String> getDestIndex() {
        return getIndices(dest);
    }

    /**
     * Handles three cases. A missing map or key gives a new empty list, so {"index":"a"} becomes
     * ["a"]. A non-string value is cast unchecked and returned as the very list held in the map,
     * with no copy, so {"index":["a","b"]} returns that list.
     */
    @SuppressWarnings("unchecked")
    private List<String> getIndices(Map<String, Object> param) {
        if (param == null || param.get(INDEX_KEY) == null) {
            return new ArrayList<>();
        }

        if (param.get(INDEX_KEY) instanceof String) {
            List<String> indexList = new ArrayList<>(1);
            indexList.add((String)param.get(INDEX_KEY));
            return indexList;
        }

        return (List<String>)param.get(INDEX_KEY);
    }
}
