/*
 * Bundles one of four outcome codes with a list of group names so both can be returned together;
 * both fields are final and are set only in the constructor.
 */
package com.huawei.es.security.author.tool;

import java.util.List;

public class GroupExecutionResult {

    /**
     * Possible execution results.
     */
    public enum ExecutionResult {
        SUCCESS,
        ERROR,
        NO_SUCH_USER,
        UNKNOWN_ERROR
    }
    private final ExecutionResult executionResult;
    private final List<String> groupList;

    public GroupExecutionResult(ExecutionResult executionResult, List<String> groupList) {
        this.executionResult = executionResult;
        // Stored as given, with no copy and no null check.
        this.groupList = groupList;
    }

    public ExecutionResult getExecutionResult() {
        return executionResult;
    }

    public List<String> getGroupList() {
        return groupList;
    }
}
