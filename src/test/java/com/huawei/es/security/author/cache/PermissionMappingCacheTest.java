/*
 * Checks that PermissionMappingCache keeps following ZooKeeper after its client's session is
 * closed. The cache publishes grants in a static map read through getIndexPermission. A separate
 * admin client writes grants in the byte layout built by grant, both before init and after the
 * failed rebuild. awaitGrant polls the static lookup until the expected index and permission
 * appear or 20 s pass.
 */
package com.huawei.es.security.author.cache;

import static org.junit.Assert.assertTrue;

import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.IndicesPermission.IndexPermission;
import com.huawei.es.security.index.SecurityIndexManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

/**
 * The role grants as the node caches them from the znodes under authorization.zk.path, in
 * the form scripts/Grant.java writes.
 */
public class PermissionMappingCacheTest {

    /**
     * Roles parent path, passed to the cache as authorization.zk.path; each child is named after a
     * group and holds that group's grant.
     */
    private static final String ROLES = "/es/author/role";

    @Test
    public void cacheFollowsZooKeeperAgainAfterAClosedSession() throws Exception {
        try (TestingServer zooKeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
            Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
            SolrZkClient admin = new SolrZkClient(zooKeeper.getConnectString(), 30000)) {
            // Written before init, so the first load already sees daemon with permission byte 1 on
            // metrics.
            admin.makePath(ROLES + "/daemon", grant("metrics", 1), true);
            SolrZkClient nodeClient = new SolrZkClient(zooKeeper.getConnectString(), 3000);
            PermissionMappingCache cache = new PermissionMappingCache(nodeClient,
                Settings.builder().put("authorization.zk.path", ROLES).build(), new SecurityIndexManager(null, null));
            cache.init();
            awaitGrant("daemon", "metrics", IndexPermission.READ);

            // The session closes; the next rebuild fails on it and replaces the client.
            nodeClient.getSolrZooKeeper().close();
            // The rebuild runs on the closed session and fails; afterwards a new role under the
            // path checks the watch on the role list.
            cache.updatePermissionCache();
            // The new client watches the list of roles, and the role the cache already holds.
            admin.makePath(ROLES + "/bin", grant("logs", 1), true);
            awaitGrant("bin", "logs", IndexPermission.READ);
            // Changing the data of a role the cache already holds checks the watch on that node;
            // the test expects byte 10 to read as WRITE, where 1 read as READ.
            admin.setData(ROLES + "/daemon", grant("metrics", 10), true);
            awaitGrant("daemon", "metrics", IndexPermission.WRITE);
        }
    }

    /**
     * What scripts/Grant.java writes for "GROUP index:permission".
     */
    private static byte[] grant(String index, int permission) {
        byte[] name = index.getBytes(StandardCharsets.UTF_8);
        // The layout is a 4-byte big-endian name length, the UTF-8 name, then one permission byte.
        // The +5 covers the length int and the permission byte, so metrics (7 bytes) gives 4 + 7 +
        // 1 = 12 bytes.
        return ByteBuffer.allocate(name.length + 5).putInt(name.length).put(name).put((byte) permission).array();
    }

    private static void awaitGrant(String group, String index, IndexPermission permission) throws Exception {
        // Grants arrive through watches on another thread, so this polls every 50 ms for at most
        // 20 s and then asserts once more, so a timeout names the group, permission and index.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!hasGrant(group, index, permission) && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(group + " never got " + permission + " on " + index, hasGrant(group, index, permission));
    }

    private static boolean hasGrant(String group, String index, IndexPermission permission) {
        // The lookup is static, so no cache instance is needed; null means the group has no grant
        // yet.
        List<IndicesPermission> grants = PermissionMappingCache.getIndexPermission(group);
        // Only an entry with the same index and exactly the same permission counts, so a READ
        // entry does not satisfy a wait for WRITE.
        return grants != null && grants.stream()
            .anyMatch(one -> index.equals(one.getIndex()) && one.getIndexPermission() == permission);
    }
}
