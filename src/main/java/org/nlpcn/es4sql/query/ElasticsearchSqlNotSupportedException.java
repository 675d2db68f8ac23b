/*
 * Unchecked exception that wraps another exception as its cause, so callers need not declare it.
 */
package org.nlpcn.es4sql.query;

public class ElasticsearchSqlNotSupportedException extends RuntimeException {
    public ElasticsearchSqlNotSupportedException(Exception ex) {
        super(ex);
    }
}
