package com.huawei.es.security.index;

import static org.junit.Assert.assertEquals;

import com.huawei.es.security.author.bean.OpType;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.admin.indices.create.CreateIndexAction;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.bulk.BulkAction;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.client.support.AbstractClient;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.ClusterSettings;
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

    /**
     * A transport client's create reaches here with its headers in the context (client mode, the
     * user); the bulk to .security_info must go without them, or the security filter checks it as
     * the user's own write and refuses it.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void ownerWriteGoesWithoutTheCallersHeaders() {
        ThreadPool threadPool = new ThreadPool(Settings.builder().put("node.name", "test").build());
        AtomicReference<Map<String, String>> bulkHeaders = new AtomicReference<>();
        try {
            AbstractClient client = new AbstractClient(Settings.EMPTY, threadPool) {
                @Override
                protected <Q extends ActionRequest, R extends ActionResponse> void doExecute(ActionType<R> action,
                    Q request, ActionListener<R> listener) {
                    if (action == CreateIndexAction.INSTANCE) {
                        listener.onResponse((R) new CreateIndexResponse(true, true, SecurityIndexManager.SECURITY_INDEX));
                    } else if (action == BulkAction.INSTANCE) {
                        bulkHeaders.set(threadPool.getThreadContext().getHeaders());
                        listener.onResponse((R) new BulkResponse(new BulkItemResponse[0], 1L));
                    }
                }

                @Override
                public void close() {
                }
            };
            ClusterService clusterService = new ClusterService(Settings.EMPTY,
                new ClusterSettings(Settings.EMPTY, ClusterSettings.BUILT_IN_CLUSTER_SETTINGS), threadPool);
            clusterService.getClusterApplierService().setInitialState(ClusterState.EMPTY_STATE);
            threadPool.getThreadContext().putHeader("hw.transport.mode", "client");
            threadPool.getThreadContext().putHeader("hw.transport.user", "alice");
            new SecurityIndexManager(client, clusterService).write2SecurityIndex("alice",
                Collections.singletonMap("logs", OpType.CREATE));
            assertEquals(Collections.emptyMap(), bulkHeaders.get());
            assertEquals("client", threadPool.getThreadContext().getHeader("hw.transport.mode"));
        } finally {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }
}
