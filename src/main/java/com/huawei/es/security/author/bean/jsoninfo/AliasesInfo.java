/*
 * Maps the "actions" array of an alias request body into AliasesActionInfo entries. The array
 * stays null if the key is absent, and unknown keys are ignored.
 */
package com.huawei.es.security.author.bean.jsoninfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AliasesInfo {
    @JsonProperty("actions")
    private AliasesActionInfo[] actionInfos;

    @Override
    public String toString() {
        return "AliasesInfo{info:" + Arrays.toString(actionInfos) + '}';
    }

    public AliasesActionInfo[] getActionInfos() {
        return this.actionInfos;
    }
}
