/*
 * Maps the "_index", "_type" and "_id" fields of a document JSON. Only the index has a getter, and
 * unknown keys are ignored.
 */
package com.huawei.es.security.author.bean.jsoninfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetDocInfo {
    @JsonProperty("_index")
    private String index;

    @JsonProperty("_type")
    private String type;

    @JsonProperty("_id")
    private String id;

    @Override
    public String toString() {
        return "JsonArrayToList{_index" + index + '\'' +
            ", _id=" + id
            + '}';
    }

    public String getIndex() {
        return this.index;
    }
}
