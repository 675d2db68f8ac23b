/*
 * Pairs an index name with an operation type as one value object, so that equal pairs compare
 * equal and hash alike and can serve as set members or map keys.
 */
package com.huawei.es.security.author.bean;

import java.util.Objects;

/**
 * 索引和操作信息
 *
 */

public class IndexOperationInfo {
    private String indexName;
    private OpType type;

    public IndexOperationInfo(String name, OpType opType) {
        this.indexName = name;
        this.type = opType;
    }

    public String getIndexName() {
        return this.indexName;
    }

    public OpType getType() {
        return this.type;
    }

    /**
     * Two instances are equal only when both the index name and the operation type match; a null
     * name equals only another null name, through Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IndexOperationInfo that = (IndexOperationInfo)obj;
        return Objects.equals(this.indexName, that.indexName) && this.type == that.type;
    }

    /**
     * Built from the same two fields as equals, so equal objects always give the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.indexName, this.type);
    }
}
