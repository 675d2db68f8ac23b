package com.huawei.es.security.index;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.client.support.AbstractClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.junit.Test;

public class SecurityIndexManagerTest {

    /**
     * Right after .security_info is created its primary has not started, and a search on it fails
     * on all shards; the manager reads that as no records.
     */
    @Test
    public void searchThatNoShardAnswersGivesNoHits() {
        ThreadPool threadPool = new ThreadPool(Settings.builder().put("node.name", "test").build());
        try {
            AbstractClient client = new AbstractClient(Settings.EMPTY, threadPool) {
                @Override
                protected <Q extends ActionRequest, R extends ActionResponse> void doExecute(ActionType<R> action,
                    Q request, ActionListener<R> listener) {
                    listener.onFailure(new SearchPhaseExecutionException("query", "all shards failed",
                        ShardSearchFailure.EMPTY_ARRAY));
                }

                @Override
                public void close() {
                }
            };
            assertEquals(0, new SecurityIndexManager(client, null).getHits("index").getHits().length);
        } finally {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }
}
