/*
 * Maps one entry of an alias-actions JSON body, whose "add", "remove" or "remove_index" key holds
 * an IndexesInfo. Keys that are absent leave the matching field null, and unknown keys are
 * ignored.
 */
package com.huawei.es.security.author.bean.jsoninfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AliasesActionInfo {
    @JsonProperty("add")
    private IndexesInfo addAliasesInfo;

    @JsonProperty("remove")
    private IndexesInfo removeAliasesInfo;

    @JsonProperty("remove_index")
    private IndexesInfo removeIndexesInfo;

    @Override
    public String toString() {
        // Only the "add" part is printed; remove and remove_index are left out.
        return "IndexesInfo{info:" + this.addAliasesInfo + '}';
    }

    public IndexesInfo getAddAliasesInfo() {
        return addAliasesInfo;
    }

    public IndexesInfo getRemoveAliasesInfo() {
        return removeAliasesInfo;
    }

    public IndexesInfo getRemoveIndexesInfo() {
        return removeIndexesInfo;
    }
}
