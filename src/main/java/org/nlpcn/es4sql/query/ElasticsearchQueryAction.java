/*
 * Wraps a QueryAction and exposes only the Query it holds, read directly from its query field.
 */
package org.nlpcn.es4sql.query;

import org.nlpcn.es4sql.domain.Query;

public class ElasticsearchQueryAction {

    private final QueryAction queryAction;

    public ElasticsearchQueryAction(QueryAction queryAction) {
        this.queryAction = queryAction;
    }

    public Query getQuery() {
        return queryAction.query;
    }

}
