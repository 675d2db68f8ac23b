/*
 * Keeps an in-memory map from resource name to IndexOwner for one resource type. The map is filled
 * from the child znodes under zkPath and, when the setting auth.with.security.info.index is true,
 * from the security index manager. updateOwnerCache lists the children, which arms a children
 * watch, and diffs the list against the map; it reads and deserializes only names it has not seen
 * before. In security-index mode the index lookup that follows can then replace the whole map. The
 * two nested watchers feed ZooKeeper events back in: a children change reruns the full refresh,
 * and a data change rereads one entry. The synchronized refresh methods and the watcher callbacks
 * share the map and the client, and a client whose session is found CLOSED is swapped for a new
 * one.
 */
package com.huawei.es.security.author.cache;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.util.ZkAclUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.common.settings.Settings;

/**
 * Basic cache class for owners of a resource type
 */
public class BasicOwnerCache {
    private static final Logger LOGGER = LogManager.getLogger(BasicOwnerCache.class);

    private static final String ZNODE_SPLIT_STR = "/";

    /**
     * Parent znode whose children are the resource names, each child holding a serialized
     * IndexOwner; the constructor overwrites this default with its argument.
     */
    protected String zkPath = AuthorityConstants.ES_AUTHOR_INDEXOWNER_ZKPATH_DEFAULT;

    /**
     * Volatile because updateOwnerCacheFromIndex swaps in a whole new map while the watcher
     * callbacks, which are not synchronized, and outside readers use the field without locking;
     * every other path changes the map in place.
     */
    private volatile Map<String, IndexOwner> ownerMap = new ConcurrentHashMap<>();

    /**
     * Not final: it is replaced through ZkAclUtil.getNewZkClient when a ZooKeeper call fails and
     * the client's session state is CLOSED.
     */
    private SolrZkClient zkClient;

    /**
     * One instance per cache, armed through exists on each newly seen child znode and re-armed
     * from its own callback.
     */
    private final Watcher dataWatcher = new AuthorizationExistWatcher();

    /**
     * Armed on zkPath by getChildren; ZooKeeper watches fire only once, so each listing arms it
     * again.
     */
    private final Watcher childrenWatcher = new AuthorizationChildrenWatcher();

    private SecurityIndexManager securityIndexManager;

    /**
     * Read from the setting auth.with.security.info.index, which defaults to false.
     */
    private boolean useSecurityIndex;

    /**
     * Type name passed to the security index manager for its name and user lookups.
     */
    private String type;

    /**
     * Leaves the client and index manager null and security-index mode off, so updateOwnerCache
     * only logs.
     */
    public BasicOwnerCache() {
    }

    public BasicOwnerCache(SolrZkClient zkClient, String zkPath, Settings settings,
        SecurityIndexManager securityIndexManager, String type) {
        // Plain mode needs both a client and a path, while security-index mode needs only the
        // index manager. Example: with the setting true, a null client and a present manager, both
        // checks pass.
        useSecurityIndex = settings.getAsBoolean("auth.with.security.info.index", false);
        if (!useSecurityIndex && (zkClient == null || zkPath == null)) {
            throw new IllegalArgumentException("input parameters are null.");
        }

        if (useSecurityIndex && securityIndexManager == null) {
            throw new IllegalArgumentException("input parameters are null.");
        }

        this.zkPath = zkPath;
        this.zkClient = zkClient;
        this.securityIndexManager = securityIndexManager;
        this.type = type;
    }

    /**
     * Initialize event
     */
    public void init() throws KeeperException, InterruptedException {
        //update owner local info
        updateOwnerCache();
    }

    /**
     * Update owner cache
     */
    public synchronized void updateOwnerCache() {
        // ZK is read first, when there is a client: security-index mode may run without one. In
        // security-index mode the index result then replaces the whole map, unless the index lists
        // no names.
        if (zkClient != null) {
            //make zkPath if not exists
            makeZkPath(zkPath);
            updateOwnerCacheFromZk();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Zkpath:{}, indices:{}", zkPath, ownerMap.keySet());
        }

        if (useSecurityIndex) {
            updateOwnerCacheFromIndex(type);
            LOGGER.debug("Get ownerMap from index :{}", ownerMap);
        }
    }

    private void makeZkPath(String zkPath) {
        try {
            // Creating the parent first gives the getChildren call that follows a node to list and
            // to watch; the true flag asks SolrZkClient to retry on connection loss.
            if (!zkClient.exists(zkPath, true)) {
                LOGGER.info("Create index-owner zkpath:{}.", zkPath);
                zkClient.makePath(zkPath, true);
            }
        } catch (KeeperException | InterruptedException e) {
            LOGGER.warn("The path {} already exists in ZK.", zkPath);
        }
    }

    /**
     * Update owner cache from zk
     */
    public synchronized void updateOwnerCacheFromZk() {
        List<String> indices = new ArrayList<>();
        try {
            // Passing childrenWatcher re-arms the children watch on every refresh, so each later
            // addition or removal of a child reaches AuthorizationChildrenWatcher.
            indices = zkClient.getChildren(zkPath, childrenWatcher, true);
            // An empty listing means no resource has an owner znode, so the map is emptied instead
            // of diffed.
            if (indices == null || indices.isEmpty()) {
                LOGGER.warn("Index child znode is empty.");
                clear();
                return;
            }
        } catch (KeeperException | InterruptedException e) {
            // A failed listing keeps the cached owners. After a closed session the client is
            // replaced, and the refresh runs again on it so that its watches are set there.
            if (zkClient.getSolrZooKeeper().getState() == ZooKeeper.States.CLOSED) {
                LOGGER.error("Update owner cache failed, because keeper was closed.", e);
                zkClient = ZkAclUtil.getNewZkClient(zkClient);
                updateOwnerCacheFromZk();
            } else {
                LOGGER.error("Update owner cache failed.", e);
            }
            return;
        }
        List<String> indicesInZK = indices;
        // keySet is a live view; it is copied into a list before each diff so the removals below
        // cannot change the diff inputs.
        Set<String> localIndices = ownerMap.keySet();

        // Example: ZK lists [a, b, c] and the map holds {b, d}, so created is [a, c] and deleted
        // is [d]. b keeps its cached owner without a ZK read, because changes to its data arrive
        // through dataWatcher.
        List<String> createdIndices = getDifferenceSet(indicesInZK, new ArrayList<>(localIndices));
        List<String> deletedIndices = getDifferenceSet(new ArrayList<>(localIndices), indicesInZK);
        LOGGER.debug("createdIndices:{}", createdIndices);
        LOGGER.debug("deletedIndices:{}", deletedIndices);
        //remove quit index
        deletedIndices.forEach(index -> ownerMap.remove(index));
        //get created index info
        ownerMap.putAll(getIndexOwnerMap(createdIndices));
    }

    /**
     * Returns the elements of first that are absent from second, keeping first's order and
     * duplicates; the HashSet gives constant-time membership tests. Example: first [x, y, x] and
     * second [y] give [x, x].
     */
    private List<String> getDifferenceSet(List<String> first, List<String> second) {
        LinkedList<String> result = new LinkedList<>(first);
        Set<String> secondSet = new HashSet<>(second);
        result.removeIf(secondSet::contains);
        return new ArrayList<>(result);
    }

    /**
     * Update owner cache from index
     *
     * @param type indices type
     */
    public synchronized void updateOwnerCacheFromIndex(String type) {
        // Names come from the security index for the given type; a null or empty result clears the
        // map in place.
        List<String> indices = securityIndexManager.getNamesByType(type);
        if (indices == null || indices.isEmpty()) {
            LOGGER.warn("Index security info index is empty.");
            clear();
            return;
        }

        LOGGER.debug("Get indices from security info:{}.", indices);
        // Unlike the ZK path, this rebuilds entries for every listed name and swaps in the result
        // whole, so names no longer listed vanish at once.
        Map<String, IndexOwner> indexOwnerMap = getIndexOwnerMap(indices, type);
        if (indexOwnerMap.isEmpty()) {
            LOGGER.warn("The indexOwnerMap is empty.");
            return;
        }
        LOGGER.debug("Get indices owner map from  security info:{}.", indexOwnerMap);
        // Replacing the reference instead of mutating means a caller still holding the map from an
        // earlier getOwnerMap keeps seeing the old contents.
        ownerMap = indexOwnerMap;
    }

    /**
     * To determine whether the security index is used.
     *
     * @return boolean - true : use security index
     */
    public boolean isUseSecurityIndex() {
        return useSecurityIndex;
    }

    /**
     * Used by the data watcher in security-index mode; a null or empty user gives null, which
     * makes the watcher drop the entry.
     */
    private IndexOwner getIndexOwnerFromIndex(String indexName) {
        String user = securityIndexManager.getUser(indexName, type);
        if (user == null || user.isEmpty()) {
            return null;
        }
        return new IndexOwner(indexName, user);
    }

    /**
     * Reads owner data for the given names from their child znodes. A data watch is armed only for
     * names not yet in ownerMap, since the data watcher re-arms itself for names it already
     * follows. A node with null data, or with data that deserializes to null, is left out of the
     * result.
     */
    private synchronized Map<String, IndexOwner> getIndexOwnerMap(List<String> indices) {
        Map<String, IndexOwner> indexOwnerMap = new ConcurrentHashMap<>();
        if (indices == null || indices.isEmpty()) {
            LOGGER.warn("The indices is empty.");
            return indexOwnerMap;
        }

        for (String index : indices) {
            // Example: zkPath /p and index logs give /p/logs.
            String child = zkPath + ZNODE_SPLIT_STR + index;
            try {
                if (!ownerMap.containsKey(index)) {
                    zkClient.exists(child, dataWatcher, true);
                    LOGGER.debug("The index {} is new znode in zookeeper, register watcher.", index);
                }
                // No watcher is passed, so this read adds no second watch; the data watch comes
                // only from the exists call above.
                byte[] data = zkClient.getData(child, null, null, true);
                if (data == null) {
                    LOGGER.warn("The zk child {} data is null.", child);
                    continue;
                }

                IndexOwner indexOwner = IndexOwner.deserialize(data);
                if (indexOwner == null) {
                    LOGGER.warn("The index {} owner is null.", index);
                    continue;
                }
                indexOwnerMap.put(index, indexOwner);
            } catch (KeeperException | InterruptedException e) {
                if (zkClient.getSolrZooKeeper().getState() == ZooKeeper.States.CLOSED) {
                    LOGGER.error("Update owner cache failed, because keeper was closed.", e);
                    // The name whose read failed is left out of the result, and the loop goes on
                    // with the new client for the remaining names.
                    zkClient = ZkAclUtil.getNewZkClient(zkClient);
                } else {
                    LOGGER.warn("Failed to get data from zookeeper for index {}.", index);
                }
            }
        }

        LOGGER.debug("The latest indices:{}.", indexOwnerMap.keySet());
        return indexOwnerMap;
    }

    /**
     * Security-index counterpart: it adds one entry per listed name, holding the user the manager
     * returns for it; a repeated name overwrites the earlier entry.
     */
    private synchronized Map<String, IndexOwner> getIndexOwnerMap(List<String> indices, String type) {
        Map<String, IndexOwner> indexOwnerMap = new ConcurrentHashMap<>();
        if (indices == null || indices.isEmpty()) {
            LOGGER.warn("The indices is empty.");
            return indexOwnerMap;
        }

        for (String index : indices) {
            String user = securityIndexManager.getUser(index, type);
            IndexOwner indexOwner = new IndexOwner(index, user);
            indexOwnerMap.put(index, indexOwner);
        }

        LOGGER.debug("The latest indices:{}.", indexOwnerMap.keySet());
        return indexOwnerMap;
    }

    /**
     * Get owner map
     *
     * @return owner map
     */
    public Map<String, IndexOwner> getOwnerMap() {
        // Returns the live map, not a copy, so callers see later in-place changes but not a map
        // swapped in later by updateOwnerCacheFromIndex.
        return this.ownerMap;
    }

    /**
     * Clear owner map
     */
    public void clear() {
        // Clears in place, so anyone holding the reference from getOwnerMap sees it empty as well.
        if (ownerMap != null) {
            LOGGER.warn("Start to clear owner map {}.", ownerMap);
            ownerMap.clear();
        }
    }

    /**
     * Children watcher class
     */
    class AuthorizationChildrenWatcher implements Watcher {
        @Override
        public void process(final WatchedEvent event) {
            String path = event.getPath();
            Event.KeeperState keeperState = event.getState();
            Event.EventType eventType = event.getType();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Children watcher event type:{} with state:{} for path:{}.",
                    eventType, keeperState, path);
            }
            // Only child additions and removals trigger a refresh; other events, such as
            // connection state changes with type None, are just logged.
            if (Event.EventType.NodeChildrenChanged != eventType) {
                return;
            }

            //Add or delete node
            updateOwnerCache();
        }
    }

    /**
     * Exist watcher class
     */
    class AuthorizationExistWatcher implements Watcher {
        @Override
        public void process(WatchedEvent event) {
            String path = event.getPath();
            Event.KeeperState keeperState = event.getState();
            Event.EventType eventType = event.getType();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Exist event type:{} with state:{} for path:{}",
                    eventType, keeperState, path);
            }
            // Only data changes are handled here; when a child is deleted, the parent's children
            // event relists and the diff removes the name.
            if (Event.EventType.NodeDataChanged != eventType) {
                return;
            }

            try {
                // The last path segment is the resource name. Example: /p/logs gives logs.
                String[] array = path.split(ZNODE_SPLIT_STR);
                String index = array[array.length - 1];
                // Passing this watcher re-arms the one-shot data watch before the read, so a
                // change that comes after it is reported again; a null result means the node is
                // gone and its entry is dropped.
                if (zkClient.exists(path, this, true) == null) {
                    LOGGER.warn("Znode path:{} is not exist.", path);
                    ownerMap.remove(index);
                    return;
                }
                IndexOwner indexOwner = null;
                // In security-index mode the owner is taken from the index, even though a
                // ZooKeeper event triggered the reread.
                if (useSecurityIndex) {
                    indexOwner = getIndexOwnerFromIndex(index);
                } else {
                    byte[] data = zkClient.getData(path, null, null, true);
                    if (data != null) {
                        indexOwner = IndexOwner.deserialize(data);
                    }
                }
                LOGGER.debug("Index:{} changed, current latest indices:{}", index, ownerMap.keySet());
                // A missing or unreadable owner removes the entry instead of leaving the earlier
                // one in place.
                if (indexOwner == null) {
                    ownerMap.remove(index);
                    return;
                }
                ownerMap.put(index, indexOwner);
            } catch (KeeperException | InterruptedException e) {
                // A data-changed event always reports a connected state, so the client's own state
                // tells a closed session. The client is then replaced and the event handled again
                // on it, which re-arms the data watch there.
                if (zkClient.getSolrZooKeeper().getState() == ZooKeeper.States.CLOSED) {
                    LOGGER.error("Zk operation failed, because keeper was closed.", e);
                    zkClient = ZkAclUtil.getNewZkClient(zkClient);
                    process(event);
                } else {
                    LOGGER.error("Zk operation failed.", e);
                }
            }
        }
    }
}
