/*
 * Keeps a process-wide map from role name to its index permissions, built from the child nodes of
 * a ZooKeeper base path and, when the security-index setting is on, replaced by a build from the
 * security index. init reads that setting and runs the first rebuild. After that, ZooKeeper
 * watches on the base path's children and on each role node trigger full or per-role refreshes,
 * and the security index manager calls securityIndexAvailableNotify. Both full rebuilds hold one
 * static lock and publish by swapping the static volatile map, so getIndexPermission sees either
 * the old map or the new one, never a half-built one.
 */
package com.huawei.es.security.author.cache;

import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.RolePermissionInfo;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.IndexPermissionSerializer;
import com.huawei.es.security.index.IndexObserverBase;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.util.ZkAclUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * 用于缓存角色与权限的对应关系
 */
public class PermissionMappingCache extends IndexObserverBase
{
    private static final Logger LOGGER = LogManager.getLogger(PermissionMappingCache.class);

    /**
     * 控制node更新权限缓存的锁
     */
    private static final Object CACHE_UPDATE_LOCK = new Object();

    /**
     * Not final: when the session is found closed, the rebuild or the data watcher replaces it
     * with a new client.
     */
    private SolrZkClient zkClient;

    /**
     * Set again by makeZkPath on each updatePermissionCache; its child node names become the cache
     * keys.
     */
    private String basePath;

    /**
     * 角色对应权限的node属性节点的watch
     */
    private final Watcher dataWatcher = new AuthorizationExistentWatcher();

    /**
     * 角色对应权限zk目录子节点目录的watch
     */
    private final Watcher childrenWatcher = new AuthorizationChildrenWatcher();

    /**
     * 是否使用.SECURITY索引
     */
    private boolean useSecurityIndex;
    private final SecurityIndexManager securityIndexManager;
    private final Settings settings;

    /**
     * 缓存角色与权限的对应关系
     */
    private static volatile Map<String, List<IndicesPermission>> indexPermissionCache = new ConcurrentHashMap<>();

    /**
     * Only the ZooKeeper client is null-checked. Registration happens before init, so an
     * availability notice arriving before init sees useSecurityIndex still false and does nothing.
     */
    public PermissionMappingCache(SolrZkClient solrZkClient, Settings settings,
            SecurityIndexManager securityIndexManager)
    {
        if (solrZkClient == null)
        {
            throw new IllegalArgumentException("Zkclient is null.");
        }
        this.zkClient = solrZkClient;
        this.securityIndexManager = securityIndexManager;
        this.securityIndexManager.registerIndexObserver(this);
        this.settings = settings;
    }

    /**
     * 初始化PermissionMappingCache
     * 
     * @throws KeeperException 操作zk节点的过程中出现异常
     * @throws InterruptedException 操作zk节点的过程中出现异常
     */
    public void init() throws KeeperException, InterruptedException
    {
        // With the default false, only ZooKeeper data fills the cache.
        useSecurityIndex = this.settings.getAsBoolean("auth.with.security.info.index", false);
        this.setType("index");
        updatePermissionCache();
    }

    /**
     * A null group gets an empty list, but an unknown group gets null, so callers must handle
     * both.
     */
    public static List<IndicesPermission> getIndexPermission(String group)
    {
        if (group == null)
        {
            return new ArrayList<>();
        }
        return indexPermissionCache.get(group);
    }

    /**
     * 更新缓存
     */
    public void updatePermissionCache()
    {
        // The base path is read from settings again and created if absent before its children are
        // listed.
        makeZkPath();
        updatePermissionCacheFromZk();
        // With the index on, the ZooKeeper pass still runs so its watches get armed, and the index
        // pass then overwrites the map it published.
        if (useSecurityIndex)
        {
            updatePermissionCacheFromIndex();
        }
    }

    @Override
    public void securityIndexAvailableNotify()
    {
        if (useSecurityIndex)
        {
            updatePermissionCacheFromIndex();
        }
    }

    private void makeZkPath()
    {
        // Falls back to the default again if the lookup still yields null.
        basePath = this.settings.get("authorization.zk.path", AuthorityConstants.ES_AUTHORIZATION_ZK_PATH_DEFAULT);
        if (basePath == null)
        {
            basePath = AuthorityConstants.ES_AUTHORIZATION_ZK_PATH_DEFAULT;
        }
        try
        {
            // In SolrZkClient the boolean is retry-on-connection-loss, not a watch flag.
            if (!zkClient.exists(basePath, true))
            {
                LOGGER.info("create base path:{}", basePath);
                try
                {
                    zkClient.makePath(basePath, true);
                } catch (KeeperException.NodeExistsException e)
                {
                    LOGGER.warn("The path {} already exists in ZK.", basePath);
                }
            }
        } catch (KeeperException | InterruptedException e)
        {
            // Other ZooKeeper errors and interrupts are only logged; if the path is still absent,
            // the following getChildren fails into its own handler.
            LOGGER.warn("The path {} already exists in ZK.", basePath);
        }
    }

    private void updatePermissionCacheFromZk()
    {
        synchronized (CACHE_UPDATE_LOCK)
        {
            try
            {
                // Filled off to the side and published at once by the swap below, so readers never
                // see a partial map.
                Map<String, List<IndicesPermission>> permissionMap = new ConcurrentHashMap<>();
                // Arms the one-shot children watch on the base path; the children watcher calls
                // back here, which arms it again.
                List<String> roleList = zkClient.getChildren(basePath, childrenWatcher, true);
                if (roleList == null || roleList.isEmpty())
                {
                    // Empties the published map in place instead of swapping in a new one.
                    indexPermissionCache.clear();
                    return;
                }
                for (String role : roleList)
                {
                    String rolePath = basePath + "/" + role;
                    // Every role gets the data watch here, cached or not: a role cached from the
                    // index or on an earlier client may have none. ZooKeeper keeps one watch per
                    // watcher and node, and the data watcher re-arms it itself.
                    zkClient.exists(rolePath, dataWatcher, true);
                    // No watcher and no Stat: the data watch was already set by the exists call
                    // above.
                    byte[] data = zkClient.getData(rolePath, null, null, true);
                    List<IndicesPermission> indexPermissions = IndexPermissionSerializer.deserialize(data);
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug("Read index:{} for role:{}.", indexPermissions, role);
                    }
                    permissionMap.put(role, indexPermissions);
                }
                LOGGER.debug("The latest  map:{}", permissionMap);
                // The volatile write publishes the new map to all readers.
                indexPermissionCache = permissionMap;
            } catch (KeeperException | InterruptedException e)
            {
                // On any failure the previous cache stays in use. A closed session also gets a new
                // client, and the rebuild runs again on it so that its watches are set there.
                if (zkClient.getSolrZooKeeper().getState() == ZooKeeper.States.CLOSED)
                {
                    LOGGER.error("Update permission cache failed, because keeper was closed.", e);
                    zkClient = ZkAclUtil.getNewZkClient(zkClient);
                    // The reentrant monitor lets this nested call take CACHE_UPDATE_LOCK again
                    // without deadlock.
                    updatePermissionCacheFromZk();
                }
                else
                {
                    LOGGER.error("Update permission cache failed.", e);
                }
            }
        }
    }

    private void updatePermissionCacheFromIndex()
    {
        synchronized (CACHE_UPDATE_LOCK)
        {
            // Loads every "role" document from the security index.
            List<RolePermissionInfo> rolePermissionInfoList = securityIndexManager
                    .searchHits2RolePermissionInfoList(securityIndexManager.getHits("role"));
            Map<String, List<IndicesPermission>> permissionMap = new ConcurrentHashMap<>();
            if (!rolePermissionInfoList.isEmpty())
            {
                LOGGER.debug("Start to update role permission, the count is {}.", rolePermissionInfoList.size());
                for (RolePermissionInfo rolePermissionInfo : rolePermissionInfoList)
                {
                    String docId = rolePermissionInfo.getDocId();
                    // The role is the id text before the first colon, so "admin:1" gives "admin";
                    // an id without a colon is used whole.
                    String roleName = docId.split(":")[0];
                    List<String> permissionList = rolePermissionInfo.getPermissionList();
                    if (permissionList == null || permissionList.isEmpty())
                    {
                        LOGGER.debug("Role {} permission list is empty, skip this role.", docId);
                        continue;
                    }
                    List<IndicesPermission> indexPermissionList = IndexPermissionSerializer
                            .deserialize(permissionList);
                    if (!indexPermissionList.isEmpty())
                    {
                        // If several documents share a role, a later put replaces an earlier one,
                        // unlike getIndicesPermissionByRoleName, which merges them.
                        permissionMap.put(roleName, indexPermissionList);
                    }
                }
            }
            // Published even when empty, so an index with no usable role documents empties the
            // cache.
            indexPermissionCache = permissionMap;
        }
    }

    /**
     * Merges permissions from every document whose id starts with "role:"; "admin:1" and "admin:2"
     * both count for "admin", while "ad" matches neither because of the colon. Returns an empty
     * list when nothing matches.
     */
    private List<IndicesPermission> getIndicesPermissionByRoleName(String roleName)
    {
        List<IndicesPermission> result = new ArrayList<>();
        List<RolePermissionInfo> rolePermissionInfoList = securityIndexManager
                .searchHits2RolePermissionInfoList(securityIndexManager.getHits("role"));
        String docIdStart = roleName + ":";
        rolePermissionInfoList.forEach(rolePermissionInfo -> {
            if (rolePermissionInfo.getDocId().startsWith(docIdStart))
            {
                List<String> permissionList = rolePermissionInfo.getPermissionList();
                if (permissionList != null && !permissionList.isEmpty())
                {
                    result.addAll(IndexPermissionSerializer.deserialize(permissionList));
                }
            }
        });
        return result;
    }

    /**
     * Empties the published map in place; the next full rebuild swaps in a fresh map.
     */
    public void clear()
    {
        if (indexPermissionCache != null)
        {
            LOGGER.warn("Start to clear index permission cache map {}.", indexPermissionCache);
            indexPermissionCache.clear();
        }
    }

    /**
     * Handles only NodeChildrenChanged on the base path, that is, a role node added or removed;
     * session and other events are logged and ignored.
     */
    class AuthorizationChildrenWatcher implements Watcher
    {
        @Override
        public void process(WatchedEvent event)
        {
            String path = event.getPath();
            Event.KeeperState keeperState = event.getState();
            Event.EventType eventType = event.getType();

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Children watcher event type:{} with state:{} for path:{}.", eventType, keeperState,
                        path);
            }
            if (Event.EventType.NodeChildrenChanged != eventType)
            {
                return;
            }
            if (useSecurityIndex)
            {
                try
                {
                    // When interrupted, the wait ends early and the rebuild still runs.
                    Thread.sleep(2000L);
                } catch (InterruptedException e)
                {
                    LOGGER.error("Occur exception when update permission cache.", e);
                }
            }
            updatePermissionCache();
        }
    }

    /**
     * Refreshes one role when its node's data changes; the full ZooKeeper rebuild arms it on every
     * role node.
     */
    class AuthorizationExistentWatcher implements Watcher
    {
        @Override
        public void process(WatchedEvent event)
        {
            String path = event.getPath();
            Event.KeeperState keeperState = event.getState();
            Event.EventType eventType = event.getType();

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Exist watcher event type:{} with state:{} for path:{}", eventType, keeperState, path);
            }
            if (Event.EventType.NodeDataChanged != eventType)
            {
                return;
            }
            try
            {
                // The role is the last path segment, so "/base/admin" gives "admin".
                String[] array = path.split("/");
                String roleName = array[array.length - 1];
                // Passing this arms the watch again for the next change; a null Stat means the
                // node is gone, so the role is dropped.
                if (zkClient.exists(path, this, true) == null)
                {
                    LOGGER.warn("Znode path:{} is not existent.", path);
                    indexPermissionCache.remove(roleName);
                    return;
                }
                List<IndicesPermission> indexPermissions;
                if (useSecurityIndex)
                {
                    Thread.sleep(2000L);
                    // With the index on, the role's permissions come from the index after the
                    // pause, and an empty result removes the role.
                    indexPermissions = getIndicesPermissionByRoleName(roleName);
                    if (indexPermissions.isEmpty())
                    {
                        indexPermissionCache.remove(roleName);
                        return;
                    }
                }
                else
                {
                    byte[] data = zkClient.getData(path, null, null, true);
                    indexPermissions = IndexPermissionSerializer.deserialize(data);
                }
                LOGGER.debug("Update index:{} for role name:{}.", indexPermissions, roleName);
                // Writes to the currently published map outside CACHE_UPDATE_LOCK; a full rebuild
                // that publishes later replaces the map with its own.
                indexPermissionCache.put(roleName, indexPermissions);
            } catch (KeeperException | InterruptedException e)
            {
                if (ZooKeeper.States.CLOSED == zkClient.getSolrZooKeeper().getState())
                {
                    LOGGER.error("Zk operation failed, because keeper was closed.", e);
                    // The client is replaced but nothing is retried here, so this role's watch
                    // stays unarmed until the next full ZooKeeper rebuild.
                    zkClient = ZkAclUtil.getNewZkClient(zkClient);

                }
                else
                {
                    LOGGER.error("Zk operation failed.", e);
                }
            }
        }
    }
}
