/*
 * Tests SecurityIndexManager against a fake client whose answer function picks, for each request,
 * the search or bulk response or the exception to fail with. The tests also use cluster states
 * built here, in which the single local node is master and the security index's only primary has
 * started. Each test makes its own ThreadPool, since the fake client and the thread context come
 * from it, and terminates it in a finally block. Tests that need the index available first give
 * the manager a ClusterChangedEvent from the empty state, and only then write or wait on an
 * observer.
 */
package com.huawei.es.security.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.es.security.author.bean.OpType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.lucene.search.TotalHits;
import org.elasticsearch.Version;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.client.support.AbstractClient;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.NodeConnectionsService;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.routing.IndexRoutingTable;
import org.elasticsearch.cluster.routing.IndexShardRoutingTable;
import org.elasticsearch.cluster.routing.RecoverySource;
import org.elasticsearch.cluster.routing.RoutingTable;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.routing.UnassignedInfo;
import org.elasticsearch.cluster.service.ClusterApplierService;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.threadpool.ThreadPool;
import org.junit.Test;

public class SecurityIndexManagerTest {

    /**
     * Right after .security_info is created its primary has not started, and a search on it fails
     * on all shards; before the master has created it, its alias is missing. The manager reads
     * either as no records.
     */
    @Test
    public void searchWithoutAnswerGivesNoHits() {
        ThreadPool threadPool = new ThreadPool(Settings.builder().put("node.name", "test").build());
        try {
            // Each round of the loop builds a fresh manager with nothing cached and a null cluster
            // service, so these reads must not go through the cluster service on this path.
            for (Exception failure : Arrays.asList(new SearchPhaseExecutionException("query", "all shards failed",
                ShardSearchFailure.EMPTY_ARRAY), new IndexNotFoundException(SecurityIndexManager.SECURITY_INDEX_ALIASES))) {
                // The lambda captures this round's failure, so every request the manager sends in
                // the round fails with it.
                SecurityIndexManager manager = new SecurityIndexManager(client(threadPool, request -> failure), null);
                // An empty hit array, rather than a thrown exception, is the expected answer to a
                // failed search.
                assertEquals(0, manager.getHits("index").getHits().length);
                // An owner lookup under the same failure gives null, the same as for a name with
                // no record.
                assertNull(manager.getUser("absent", "index"));
            }
        } finally {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Every record is loaded, not only the first ten that a search returns by default.
     */
    @Test
    public void moreThanTenOwnersAreAllLoaded() {
        ThreadPool threadPool = new ThreadPool(Settings.builder().put("node.name", "test").build());
        try {
            // names holds the expected owners many0 to many11, and hits holds their records, with
            // ids of the form name:type and a JSON source naming user and type.
            List<String> names = new ArrayList<>();
            List<SearchHit> hits = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                names.add("many" + i);
                hits.add(hit("many" + i + ":index", "{\"user\":\"esuser1\",\"type\":\"index\"}"));
            }
            SecurityIndexManager manager = new SecurityIndexManager(client(threadPool, request -> {
                // The fake honours size the way a search does: an unset size is negative and
                // yields the first ten hits. With twelve hits and no size, subList(0, 10) drops
                // many10 and many11 and containsAll fails; a size of 12 or more returns all
                // twelve.
                int size = ((SearchRequest) request).source().size();
                return searchResponse(hits.subList(0, Math.min(size < 0 ? 10 : size, hits.size())));
            }), null);
            assertTrue(manager.getNamesByType("index").containsAll(names));
        } finally {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * The elected master (the only node of a single-node cluster) records the owner it is given,
     * and the caches reload once the bulk has answered. The bulk goes without the caller's headers
     * (a transport client's: client mode, the user), or the security filter would check it as the
     * user's own write to .security_info and refuse it.
     */
    @Test
    public void masterRecordsOwnerAndCachesReloadAfterTheBulk() throws Exception {
        Settings settings = Settings.builder().put("node.name", "node-1").build();
        ThreadPool threadPool = new ThreadPool(settings);
        try {
            // Both lists are filled in step, so index 0 of each belongs to the first bulk.
            List<BulkRequest> bulks = new ArrayList<>();
            List<Map<String, String>> bulkHeaders = new ArrayList<>();
            AbstractClient client = client(threadPool, request -> {
                if (request instanceof BulkRequest) {
                    bulks.add((BulkRequest) request);
                    // Headers are read inside the fake, while the manager is executing the bulk,
                    // so they show the context the bulk ran in.
                    bulkHeaders.add(threadPool.getThreadContext().getHeaders());
                    // The bulk is answered with one successful INDEX item whose id, logs:index,
                    // follows the name:type form of the owner records.
                    return new BulkResponse(new BulkItemResponse[] {new BulkItemResponse(0, DocWriteRequest.OpType.INDEX,
                        new IndexResponse(new ShardId("i", "u", 0), "_doc", "logs:index", 0L, 1L, 1L, true))}, 1L);
                }
                // Any other request is a search with no hits, so each reload finds nothing.
                return searchResponse(Collections.emptyList());
            });
            ClusterState state = masterWithSecurityIndex();
            SecurityIndexManager manager = new SecurityIndexManager(client, clusterService(settings, state));
            // Once when the index turns available, once after the bulk.
            CountDownLatch reloaded = new CountDownLatch(2);
            manager.registerIndexObserver(new IndexObserverBase() {
                @Override
                public void securityIndexAvailableNotify() {
                    reloaded.countDown();
                }
            });
            // Coming from the empty state, the security index appears as newly available, which
            // gives the first of the two reloads.
            manager.clusterChanged(new ClusterChangedEvent("test", state, ClusterState.EMPTY_STATE));

            // The headers are put only after the index turned available, so they apply just to the
            // write.
            threadPool.getThreadContext().putHeader("hw.transport.mode", "client");
            threadPool.getThreadContext().putHeader("hw.transport.user", "esuser1");
            manager.write2SecurityIndex("esuser1", Collections.singletonMap("logs", OpType.CREATE));
            assertEquals(1, bulks.size());
            // An empty map means the bulk ran in a context with none of the caller's headers.
            assertEquals(Collections.emptyMap(), bulkHeaders.get(0));
            // After the call the caller's context still holds its headers, so it was restored and
            // not cleared.
            assertEquals("client", threadPool.getThreadContext().getHeader("hw.transport.mode"));
            // The owner can be read as soon as write2SecurityIndex returns, before the reload
            // after the bulk is awaited.
            assertEquals("esuser1", manager.getUser("logs", "index"));
            // The second countDown comes from the reload after the bulk; the ten-second bound
            // covers a reload that runs on another thread.
            assertTrue(reloaded.await(10, TimeUnit.SECONDS));
        } finally {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * When .security_info turns available, the owners are loaded and the caches told off the
     * thread that applies cluster states, which must not wait for a search.
     */
    @Test
    public void ownersLoadOffTheApplierThread() throws Exception {
        Settings settings = Settings.builder().put("node.name", "node-1").build();
        ThreadPool threadPool = new ThreadPool(settings);
        // A real ClusterService supplies the applier, which applies cluster states on its own
        // update thread.
        ClusterApplierService applier = new ClusterService(settings,
            new ClusterSettings(settings, ClusterSettings.BUILT_IN_CLUSTER_SETTINGS), threadPool).getClusterApplierService();
        try {
            // A thread-safe list, because searches may be recorded on pool threads while the test
            // thread reads.
            List<String> searchThreads = new CopyOnWriteArrayList<>();
            SecurityIndexManager manager = new SecurityIndexManager(client(threadPool, request -> {
                searchThreads.add(Thread.currentThread().getName());
                return searchResponse(Collections.emptyList());
            }), null);
            CountDownLatch loaded = new CountDownLatch(1);
            manager.registerIndexObserver(new IndexObserverBase() {
                @Override
                public void securityIndexAvailableNotify() {
                    loaded.countDown();
                }
            });
            // Node connection is answered at once, so applying the state does not try to reach
            // node-1 over the network.
            applier.setNodeConnectionsService(new NodeConnectionsService(settings, threadPool, null) {
                @Override
                public void connectToNodes(DiscoveryNodes discoveryNodes, Runnable onCompletion) {
                    onCompletion.run();
                }

                @Override
                public void disconnectFromNodesExcept(DiscoveryNodes discoveryNodes) {
                }
            });
            ClusterState state = masterWithSecurityIndex();
            // The initial state keeps only the cluster name and nodes and has no security index,
            // so the next state is a change in which the index appears.
            applier.setInitialState(ClusterState.builder(state.getClusterName()).nodes(state.nodes()).build());
            applier.start();
            applier.addListener(manager);
            // The state is queued for the update thread and the call returns; the empty listener
            // ignores the outcome.
            applier.onNewClusterState("index available", () -> state, (source, e) -> { });
            assertTrue(loaded.await(10, TimeUnit.SECONDS));
            // The first search's thread name is the failure message; it must not contain the
            // applier's update thread name.
            assertFalse(searchThreads.get(0), searchThreads.get(0).contains(ClusterApplierService.CLUSTER_UPDATE_THREAD_NAME));
        } finally {
            applier.close();
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Deleting logs strips the grants on logs from the role documents, and keeps those on logs2.
     */
    @Test
    public void indexDeletionStripsOnlyItsOwnGrants() {
        Settings settings = Settings.builder().put("node.name", "node-1").build();
        ThreadPool threadPool = new ThreadPool(settings);
        try {
            List<BulkRequest> bulks = new CopyOnWriteArrayList<>();
            AbstractClient client = client(threadPool, request -> {
                if (request instanceof BulkRequest) {
                    bulks.add((BulkRequest) request);
                    return new BulkResponse(new BulkItemResponse[0], 1L);
                }
                // The role documents are searched in the index itself, the owners through its alias.
                boolean roles = SecurityIndexManager.SECURITY_INDEX.equals(((SearchRequest) request).indices()[0]);
                // The role search returns one document, esothers:1, granting logs:1 and logs2:1;
                // the owner search returns nothing.
                return searchResponse(roles ? Collections.singletonList(hit("esothers:1",
                    "{\"type\":\"role\",\"source\":[\"logs:1\",\"logs2:1\"]}")) : Collections.emptyList());
            });
            ClusterState state = masterWithSecurityIndex();
            SecurityIndexManager manager = new SecurityIndexManager(client, clusterService(settings, state));
            // The index is made available first, as in the recording test.
            manager.clusterChanged(new ClusterChangedEvent("test", state, ClusterState.EMPTY_STATE));

            manager.write2SecurityIndex("esuser1", Collections.singletonMap("logs", OpType.DELETE));
            // The rewritten role document is expected as the second request of the first bulk.
            IndexRequest role = (IndexRequest) bulks.get(0).requests().get(1);
            assertEquals("esothers:1", role.id());
            // Only logs2:1 remains: grants are matched on the whole name logs, so logs2, which
            // merely begins with logs, keeps its grant.
            assertEquals(Collections.singletonList("logs2:1"), role.sourceAsMap().get("source"));
        } finally {
            ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * A client that answers each request with what answer gives for it: a response, or an
     * exception to fail with.
     */
    private static AbstractClient client(ThreadPool threadPool, Function<ActionRequest, Object> answer) {
        return new AbstractClient(Settings.EMPTY, threadPool) {
            @Override
            @SuppressWarnings("unchecked")
            protected <Q extends ActionRequest, R extends ActionResponse> void doExecute(ActionType<R> action,
                Q request, ActionListener<R> listener) {
                // The answer runs on the thread that executes the request, and the listener is
                // called before execute returns, so every call through this client completes
                // synchronously.
                Object response = answer.apply(request);
                if (response instanceof Exception) {
                    listener.onFailure((Exception) response);
                } else {
                    // The cast is unchecked: answer must return the response type the action
                    // expects, or the failure shows only when the listener uses it.
                    listener.onResponse((R) response);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * One shard, exactly the given hits, total hits equal to their count with relation EQUAL_TO,
     * no aggregations, suggestions or profile results, not timed out, no scroll id and no shard
     * failures.
     */
    private static SearchResponse searchResponse(List<SearchHit> hits) {
        return new SearchResponse(new InternalSearchResponse(new SearchHits(hits.toArray(new SearchHit[0]),
            new TotalHits(hits.size(), TotalHits.Relation.EQUAL_TO), 1f), null, null, null, false, null, 1), null, 1, 1, 0,
            1L, ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY);
    }

    /**
     * Type _doc, no fields, and the given JSON as the source that the manager parses.
     */
    private static SearchHit hit(String id, String source) {
        return new SearchHit(0, id, new Text("_doc"), Collections.emptyMap(), Collections.emptyMap())
            .sourceRef(new BytesArray(source));
    }

    /**
     * The service is never started and has a null thread pool; the applier's initial state is
     * enough for the manager to read the given state through it.
     */
    private static ClusterService clusterService(Settings settings, ClusterState state) {
        ClusterService clusterService = new ClusterService(settings,
            new ClusterSettings(settings, ClusterSettings.BUILT_IN_CLUSTER_SETTINGS), null);
        clusterService.getClusterApplierService().setInitialState(state);
        return clusterService;
    }

    private static ClusterState masterWithSecurityIndex() {
        DiscoveryNode node = new DiscoveryNode("node-1", "node-1",
            new TransportAddress(InetAddress.getLoopbackAddress(), 9300), Collections.emptyMap(), Collections.emptySet(),
            Version.CURRENT);
        IndexMetadata index = IndexMetadata.builder(SecurityIndexManager.SECURITY_INDEX)
            .settings(Settings.builder().put(IndexMetadata.SETTING_VERSION_CREATED, Version.CURRENT))
            .numberOfShards(1).numberOfReplicas(0).build();
        // The primary moves from unassigned (index created) through initializing on node-1 to
        // started, so the routing table shows the index's only primary active.
        ShardRouting primary = ShardRouting.newUnassigned(new ShardId(index.getIndex(), 0), true,
            RecoverySource.EmptyStoreRecoverySource.INSTANCE, new UnassignedInfo(UnassignedInfo.Reason.INDEX_CREATED, null))
            .initialize(node.getId(), null, 0L).moveToStarted();
        // node-1 is both the local node and the elected master.
        return ClusterState.builder(ClusterName.DEFAULT)
            .nodes(DiscoveryNodes.builder().add(node).localNodeId(node.getId()).masterNodeId(node.getId()))
            .metadata(Metadata.builder().put(index, false))
            .routingTable(RoutingTable.builder().add(IndexRoutingTable.builder(index.getIndex())
                .addIndexShard(new IndexShardRoutingTable.Builder(primary.shardId()).addShard(primary).build())).build())
            .build();
    }
}
