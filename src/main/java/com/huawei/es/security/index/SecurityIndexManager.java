/*
 * Records which user created each index, template, pipeline, script template and rollup in the
 * hidden index .security_info, and strips a deleted index's grants from role documents there.
 * Record ids have the form "name:type", and a static cache id2user maps each id to its user.
 * clusterChanged tracks whether the index is open and not red; the master creates the index when
 * it is missing, and each change from unavailable to available loads the cache and notifies
 * observers on a generic thread. write2SecurityIndex turns an operation map into one bulk request,
 * updates the cache before and after sending, then notifies observers again.
 */
package com.huawei.es.security.index;

import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.bean.RolePermissionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.bulk.Retry;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.cluster.metadata.IndexAbstraction;
import org.elasticsearch.cluster.metadata.IndexMetadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.gateway.GatewayService;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

/**
 * NOTE: this class operate the metadata of index security_info
 */
public class SecurityIndexManager implements ClusterStateListener {

    private static final Logger logger = Loggers.getLogger(SecurityIndexManager.class, "SecurityIndexManager");

    private final Client client;

    private final ClusterService clusterService;

    /**
     * Written by clusterChanged and by the create listener, and read by write on request threads,
     * so it is volatile. It starts false and turns true only when the index is acknowledged as
     * created or a cluster event finds it open and not red.
     */
    private volatile boolean securityIndexAvailable = false;

    /**
     * Recorded from each cluster event that changes metadata; only updateSecurityIndexState reads
     * it, to decide whether this node creates the missing index.
     */
    private boolean isLocalMaster = false;

    /**
     * Called in registration order by notifyIndexObservers, which runs on generic pool threads.
     */
    private final List<IndexObserverBase> indexObserverList = new ArrayList<>();

    /**
     * Concrete hidden index; creation, bulk writes and the role search target this name directly.
     */
    public static final String SECURITY_INDEX = ".security_info";

    /**
     * Alias attached when the index is created; getHits searches through it.
     */
    public static final String SECURITY_INDEX_ALIASES = "security_info";

    /**
     * The index's max_result_window; searches ask for as many hits, so that they read every
     * record and not only the first ten.
     */
    private static final int MAX_RESULT_WINDOW = 100000;

    /**
     * Key "name:type" to user, for example "logs:index" mapped to the creator of index logs. It is
     * static, so every instance in the JVM shares it, and entries are removed only by delete
     * operations passed to write.
     */
    private static final Map<String, String> id2user = new ConcurrentHashMap<>();

    public SecurityIndexManager(Client client, ClusterService clusterService) {
        this.client = client;
        this.clusterService = clusterService;
    }


    /**
     * Recording ownership must never fail the caller's request, so any error is only logged and
     * dropped. The write goes without the caller's headers: with a transport client's, the
     * security filter would check it as that user's own write to .security_info, and refuse it.
     */
    public void write2SecurityIndex(String user, Map<String, OpType> index2Type) {
        // Closing the stored context when the try block ends restores the caller's headers on this
        // thread.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            write(user, index2Type);
        } catch (Exception ex) {
            logger.info("Write  to Security Index occur error {}, we ignore it, user:{}, optype:{}", ex.getMessage(),
                    user, index2Type);
        }
    }


    /**
     * The type here is a record type such as "index" or "template", not an OpType. On a cache
     * miss, every record of that type is loaded from the index and the lookup is repeated; null
     * comes back if the record is still missing.
     */
    public String getUser(String index, String opType) {
        String user = id2user.get(String.join(":", index, opType));
        // isEmpty treats both null and "" as a miss.
        if (StringUtils.isEmpty(user)) {
            handleCache(getHits(opType));
            return id2user.get(String.join(":", index, opType));
        }
        return user;
    }


    /**
     * The cache is first refreshed from every record of this type, then keys are split at the
     * first colon: with type "index", the key "logs:index" yields "logs". The refresh only adds
     * entries, so names come from both the index and this node's cache.
     */
    public List<String> getNamesByType(String type) {
        handleCache(getHits(type));
        return id2user.keySet().stream()
                .filter(key -> key.substring(key.indexOf(":") + 1).equals(type))
                .map(key -> key.substring(0, key.indexOf(":")))
                .collect(Collectors.toList());
    }


    /**
     * A null or empty type matches every document, role documents included. Searches the alias
     * rather than the concrete index. A missing index, a cluster block, or a search that no shard
     * could answer (as right after the index is created, before its primary starts), yields empty
     * hits instead of an exception.
     */
    public SearchHits getHits(String resourceType) {
        try {
            QueryBuilder query;
            // The type field is mapped as keyword, so the term query matches exact values only.
            if (!StringUtils.isEmpty(resourceType)) {
                query = QueryBuilders.termQuery("type", resourceType);
            } else {
                query = QueryBuilders.matchAllQuery();
            }
            // actionGet blocks the calling thread until the search completes.
            SearchResponse searchResponse = client.prepareSearch(SECURITY_INDEX_ALIASES).setQuery(query)
                    .setSize(MAX_RESULT_WINDOW).execute().actionGet();
            return searchResponse.getHits();
        } catch (IllegalStateException | ClusterBlockException | SearchPhaseExecutionException
                | IndexNotFoundException ex) {
            return SearchHits.empty();
        }
    }


    /**
     * Every hit is labelled "role" without its type being checked, so callers pass role searches
     * only. A hit whose source field is missing or not a list gets an empty permission list, and
     * empty input gives an empty result.
     */
    public List<RolePermissionInfo> searchHits2RolePermissionInfoList(SearchHits searchHits) {
        List<RolePermissionInfo> result = new ArrayList<>();
        if (searchHits.getHits().length > 0) {
            for (SearchHit searchHit : searchHits.getHits()) {
                String docId = searchHit.getId();
                List<String> permissionList = Collections.emptyList();
                if (searchHit.getSourceAsMap().containsKey("source")
                        && searchHit.getSourceAsMap().get("source") instanceof List<?>) {
                    permissionList = (List<String>) searchHit.getSourceAsMap().get("source");
                }
                result.add(new RolePermissionInfo(docId, "role", permissionList));
            }
        }
        return result;
    }


    public void registerIndexObserver(IndexObserverBase indexObserver) {
        indexObserverList.add(indexObserver);
    }

    public void removeIndexObserver(IndexObserverBase indexObserver) {
        indexObserverList.remove(indexObserver);
    }

    /**
     * Only SECURITY_AVAILABLE reaches the observers; INDEX_COUNT_CHANGED is ignored. Observers run
     * on the caller's thread, one after another.
     */
    public void notifyIndexObservers(IndexEvent indexEvent){
        switch (indexEvent) {
            case SECURITY_AVAILABLE:
                for (IndexObserverBase indexObserver : indexObserverList) {
                    indexObserver.securityIndexAvailableNotify();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty type makes getHits match every document, and role documents are skipped because
     * they carry no user. Entries are added or overwritten, never cleared, so cached records
     * absent from the index stay.
     */
    private void initId2User() {
        SearchHits searchHits = getHits("");
        if (searchHits.getHits().length != 0) {
            searchHits.forEach(hit -> {
                if (!"role".equals(hit.getSourceAsMap().get("type"))) {
                    id2user.put(hit.getId(), hit.getSourceAsMap().get("user").toString());
                }
            });
        }
    }


    /**
     * Reports null when this node's routing table already has the index, or when creation fails
     * because another node created it first. Otherwise it passes on the create response, whose
     * acknowledged flag callers check.
     */
    private void checkAndUpdateSecurityIndex(ActionListener<AcknowledgedResponse> listener) {
        if (securityIndexExists()) {
            listener.onResponse(null);
        } else {
            logger.info("The index {} does not exist ,go to create it.", SECURITY_INDEX);
            client.admin().indices().create(getCreateIndexRequest(), new ActionListener<CreateIndexResponse>() {
                @Override
                public void onResponse(CreateIndexResponse createIndexResponse) {
                    listener.onResponse(createIndexResponse);
                }

                @Override
                public void onFailure(Exception e) {
                    // unwrapCause also finds the exception when it arrives wrapped, for example by
                    // a remote transport error.
                    if (ExceptionsHelper.unwrapCause(e) instanceof ResourceAlreadyExistsException) {
                         listener.onResponse(null);
                    } else {
                         listener.onFailure(e);
                    }
                }
            });
        }
    }

    /**
     * create new index
     *
     * @return create index request
     */
    private CreateIndexRequest getCreateIndexRequest() {
        // Hidden keeps the index out of wildcard expressions, and a priority of 100 makes it
        // recover before lower-priority indices after a restart. max_result_window matches the
        // search size used here. All three fields are keywords so that term and prefix queries
        // match whole stored values.
        return new CreateIndexRequest(SECURITY_INDEX)
                .settings(Settings.builder()
                        .put("index.hidden", true)
                        .put("index.priority", "100")
                        .put("index.max_result_window", MAX_RESULT_WINDOW)
                        .put("index.refresh_interval", "1s")
                        .build())
                .mapping("_doc",
                        "source", "type=keyword",
                        "user", "type=keyword",
                        "type", "type=keyword"
                )
                .alias(new Alias(SECURITY_INDEX_ALIASES));
    }

    /**
     * Uses this node's last applied cluster state; an index created but not yet applied here still
     * counts as missing.
     */
    private boolean securityIndexExists() {
        return clusterService.state().routingTable().hasIndex(SECURITY_INDEX);
    }

    /**
     * Triggered when the cluster changes
     *
     * @param event ClusterChangedEvent
     */
    @Override
    public void clusterChanged(final ClusterChangedEvent event) {
        ClusterState state = event.state();
        // Until the gateway recovers the state, its metadata may not list an index that exists on
        // disk, so the event is ignored.
        if (state.blocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            return;
        }
        // Events that leave metadata unchanged are skipped.
        if (!event.metadataChanged()) {
            return;
        }
        // Null when no index or alias has this name, so the health and state below both stay null.
        IndexMetadata indexMetadata = getIndexMetadata(event, SECURITY_INDEX);
        ClusterIndexHealth clusterIndexHealth = null;
        IndexMetadata.State indexState = null;
        if (indexMetadata != null) {
            // Health comes from this index's metadata and its routing entry in the new state.
            clusterIndexHealth = new ClusterIndexHealth(indexMetadata, event.state().getRoutingTable().index(indexMetadata.getIndex()));
            indexState = indexMetadata.getState();
        }
        // Only the master creates the index when it is missing.
        isLocalMaster = event.localNodeMaster();
        updateSecurityIndexState(clusterIndexHealth, indexState, isLocalMaster);
    }

    /**
     * Write the mapping between the created resource name, the current resource type, and the user to the security_info index.
     * The mapping relationship is maintained through a bulk request.
     * Resource record addMapping request
     *
     * @param user      user
     * @param index2Type index2OpType
     */
    private void write(String user, Map<String, OpType> index2Type) {
        // Every node that receives the request writes it, the master too (a request the master
        // receives first has no other writer); a second write of the same record is idempotent.
        if (index2Type.containsKey(SECURITY_INDEX)) {
            // Skips requests that touch the security index itself, so its own records are not
            // written back into it.
            return;
        }
        // Creation runs asynchronously; if the index is still unavailable, the check below logs
        // the built requests and returns without sending them.
        createSecurityIndexIfNeeded();
        // Searchable when the bulk answers, so that the reload below sees the change.
        BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // The bulk is built before the availability check so that the error log can show its
        // requests.
        buildBulkItems(user, index2Type, bulkRequest);
        if (!securityIndexAvailable) {
            logger.error("Security index is not available. current bulk request:{}", bulkRequest.requests());
            return;
        }
        // Cached at once too: the ZooKeeper watch reloads the owner caches from this cache and
        // the index before the bulk is searchable.
        handleCache(index2Type, user);
        // Constant backoff of 100 ms, at most three retries, so up to four attempts for items
        // rejected because an executor queue was full.
        Retry retry = new Retry(BackoffPolicy.constantBackoff(TimeValue.timeValueMillis(100), 3), client.threadPool());
        retry.withBackoff(client::bulk, bulkRequest, new ActionListener<BulkResponse>() {
            @Override
            public void onResponse(BulkResponse bulkItemResponses) {
                // On a partial failure the cache keeps the change applied above and observers are
                // not notified.
                if (bulkItemResponses.hasFailures()) {
                    logger.warn("Update index security info contains some failures: {}", bulkItemResponses.buildFailureMessage());
                } else {
                    handleCache(index2Type, user);
                    // A reload that searched before this bulk was searchable may have put back a
                    // deleted record (above) or missed a grant, so reload again now (off this
                    // thread, as the reload searches and waits).
                    client.threadPool().generic().execute(() -> notifyIndexObservers(IndexEvent.SECURITY_AVAILABLE));
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Only logged; the caller already returned, and the cache keeps the change applied
                // before sending.
                logger.error("Failed to update index security info : {}", e.getMessage());
            }
        });
    }

    /**
     * A null response means the index already existed, and availability is left to cluster events.
     * If creation is not acknowledged, it is tried once more, synchronously on the listener's
     * thread, and that result is not checked.
     */
    private void createSecurityIndexIfNeeded() {
        checkAndUpdateSecurityIndex(new ActionListener<AcknowledgedResponse>() {
            @Override
            public void onResponse(AcknowledgedResponse response) {
                if (null != response) {
                    if (!response.isAcknowledged()) {
                        logger.warn("Failed to create ：{} ", SECURITY_INDEX);
                        client.admin().indices().create(getCreateIndexRequest()).actionGet();
                    } else {
                        logger.info("Successful create ：{} ", SECURITY_INDEX);
                        securityIndexAvailable = true;
                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                // getCause may be null when the failure has no wrapped cause.
                logger.error("Failed to create ：{} , because :{}", SECURITY_INDEX, e.getCause());
            }
        });
    }

    /**
     * Uses the same OpType-to-type table as handleCache(Map, String), and the two must stay in
     * step or cache keys will differ from document ids. For example, {"logs": CREATE} adds a
     * document with id "logs:index". DELETE also rewrites role grants, and op types not listed add
     * nothing.
     */
    private void buildBulkItems(final String user, Map<String, OpType> index2Type, BulkRequest bulkRequest) {
        index2Type.forEach((index, opType) -> {
            switch (opType) {
                case CREATE:
                    buildAddDocRequest(user, bulkRequest, index, "index");
                    break;
                case CREATE_TEMPLATE:
                    buildAddDocRequest(user, bulkRequest, index, "template");
                    break;
                case CREATE_PIPELINE:
                    buildAddDocRequest(user, bulkRequest, index, "pipeline");
                    break;
                case CREATE_TEMPLATE_SCRIPTS:
                    buildAddDocRequest(user, bulkRequest, index, "SCRIPTS");
                    break;
                case SUBMIT_ROLLUP:
                    buildAddDocRequest(user, bulkRequest, index, "rollup");
                    break;
                case DELETE:
                    buildDeleteDocRequest(bulkRequest, index, "index");
                    buildDeleteRoleDocRequest(bulkRequest, index);
                    break;
                case DELETE_TEMPLATE:
                    buildDeleteDocRequest(bulkRequest, index, "template");
                    break;
                case DELETE_TEMPLATE_SCRIPTS:
                    buildDeleteDocRequest(bulkRequest, index, "SCRIPTS");
                    break;
                case DELETE_PIPELINE:
                    buildDeleteDocRequest(bulkRequest, index, "pipeline");
                    break;
                case DELETE_ROLLUP:
                    buildDeleteDocRequest(bulkRequest, index, "rollup");
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The INDEX op type overwrites any document with the same id, so a repeated create replaces
     * the owner and a duplicate request does no harm.
     */
    private void buildAddDocRequest(final String user, BulkRequest bulkRequest, String index, String type) {
        bulkRequest.add(new IndexRequest(SECURITY_INDEX).opType(DocWriteRequest.OpType.INDEX)
                .id(String.join(":", index, type))
                .source(Requests.INDEX_CONTENT_TYPE, "user", user,
                        "type", type,
                        "source", index));
    }


    /**
     * Deleting an id that does not exist yields a not_found item, which a bulk response does not
     * count as a failure.
     */
    private void buildDeleteDocRequest(BulkRequest bulkRequest, String index, String type) {
        bulkRequest.add(new DeleteRequest(SECURITY_INDEX)
                .id(String.join(":", index, type)));
    }

    // delete role doc's permission which matches the index
    private void buildDeleteRoleDocRequest(BulkRequest bulkRequest, String index) {
        // The search runs and blocks while the bulk is still being built, so it sees only grants
        // already searchable.
        List<RolePermissionInfo> rolePermissionInfoList = searchHits2RolePermissionInfoList(getRolePermission(index));
        for (RolePermissionInfo rolePermissionInfo : rolePermissionInfoList) {
            String docId = rolePermissionInfo.getDocId();
            List<String> permissionList = rolePermissionInfo.getPermissionList();
            if (null != permissionList && !permissionList.isEmpty()) {
                // Every permission "index:n" of this index is removed; the colon keeps the grants
                // on other indices whose names start with this one, e.g. "logs2:1" for "logs".
                String deleteIndexPermissionStartStr = index + ":";
                // The role document is replaced as a whole with just type and the kept list. A
                // role whose only grants were on this index keeps an empty list and is not
                // deleted.
                bulkRequest.add(new IndexRequest(SECURITY_INDEX).opType(DocWriteRequest.OpType.INDEX)
                        .id(docId)
                        .source(Requests.INDEX_CONTENT_TYPE,
                                "type", "role",
                                "source", permissionList.stream()
                                        .filter(indexPermission -> !indexPermission.startsWith(deleteIndexPermissionStartStr))
                                        .collect(Collectors.toList())));

            }
        }
    }

    /**
     * Matches role documents whose source list holds an entry starting with "index:". A missing
     * index or a failed search phase is not caught here; the exception reaches
     * write2SecurityIndex, which logs it and drops the whole write.
     */
    private SearchHits getRolePermission(String index) {
        try {
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
            queryBuilder.must(QueryBuilders.prefixQuery("source", index + ":"));
            queryBuilder.must(QueryBuilders.termQuery("type", "role"));
            SearchResponse searchResponse = client.prepareSearch(SECURITY_INDEX).setQuery(queryBuilder)
                    .setSize(MAX_RESULT_WINDOW).execute().actionGet();
            return searchResponse.getHits();
        } catch (IllegalStateException | ClusterBlockException ex) {
            logger.error("Fail to query role permission which contain {}.", index);
            return SearchHits.empty();
        }
    }

    /**
     * Each hit's id is mapped to its user field, and entries are only added or overwritten, never
     * removed.
     */
    private void handleCache(SearchHits searchHits) {
        if (searchHits.getHits().length != 0) {
            searchHits.forEach(hit -> id2user.put(hit.getId(), hit.getSourceAsMap().get("user").toString()));
        }
    }

    /**
     * Applied before sending, so getUser sees the owner at once. DELETE drops only the owner
     * entry, since role grants are not kept in this cache.
     */
    private void handleCache(Map<String, OpType> index2Type, String user) {
        index2Type.forEach((index, opType) -> {
            switch (opType) {
                case CREATE:
                    id2user.put(String.join(":", index, "index"), user);
                    break;
                case CREATE_TEMPLATE:
                    id2user.put(String.join(":", index, "template"), user);
                    break;
                case CREATE_PIPELINE:
                    id2user.put(String.join(":", index, "pipeline"), user);
                    break;
                case CREATE_TEMPLATE_SCRIPTS:
                    id2user.put(String.join(":", index, "SCRIPTS"), user);
                    break;
                case SUBMIT_ROLLUP:
                    id2user.put(String.join(":", index, "rollup"), user);
                    break;
                case DELETE:
                    id2user.remove(String.join(":", index, "index"));
                    break;
                case DELETE_TEMPLATE:
                    id2user.remove(String.join(":", index, "template"));
                    break;
                case DELETE_TEMPLATE_SCRIPTS:
                    id2user.remove(String.join(":", index, "SCRIPTS"));
                    break;
                case DELETE_PIPELINE:
                    id2user.remove(String.join(":", index, "pipeline"));
                    break;
                case DELETE_ROLLUP:
                    id2user.remove(String.join(":", index, "rollup"));
                    break;
                default:
                    break;
            }
        });
    }


    /**
     * The lookup resolves both concrete names and aliases; for the concrete security index the
     * only backing index is at position 0.
     */
    private IndexMetadata getIndexMetadata(final ClusterChangedEvent event, final String index) {
        IndexAbstraction indexAbstraction = event.state().metadata().getIndicesLookup().get(index);
        if (null == indexAbstraction) {
            return null;
        }
        return indexAbstraction.getIndices().get(0);
    }

    /**
     * A closed index is unavailable and triggers no notification. An open index is available
     * unless its health is red, so yellow counts. When the index is absent, only the master
     * creates it, and other nodes wait for a later event.
     */
    private void updateSecurityIndexState(ClusterIndexHealth indexHealth, IndexMetadata.State indexState, boolean isLocalMaster) {
        if (null != indexHealth && null != indexState) {
            if (IndexMetadata.State.CLOSE == indexState) {
                securityIndexAvailable = false;
                return;
            }
            // the security_index index has been created
            boolean securityIndexPreviousAvailable = securityIndexAvailable;
            // Example: an index going from red to yellow turns false into true, and the block
            // below runs once; a later yellow-to-green update leaves it true and runs nothing.
            securityIndexAvailable = ClusterHealthStatus.RED != indexHealth.getStatus();
            // The cache is loaded and observers are notified only on the transition from
            // unavailable to available, not on every healthy update; off the cluster applier
            // thread, as the loads search and wait.
            if (!securityIndexPreviousAvailable && securityIndexAvailable) {
                client.threadPool().generic().execute(() -> {
                    initId2User();
                    notifyIndexObservers(IndexEvent.SECURITY_AVAILABLE);
                });
            }
        } else if (isLocalMaster) {
            logger.info("On cluster changed, {} does not exist, go to create it.", SECURITY_INDEX);
            createSecurityIndexIfNeeded();
        }
    }

    private enum IndexEvent {
        SECURITY_AVAILABLE, INDEX_COUNT_CHANGED
    }


}
