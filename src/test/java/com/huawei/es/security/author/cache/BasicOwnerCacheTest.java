/*
 * Tests BasicOwnerCache against its two owner sources. With auth.with.security.info.index set, it
 * fills the owner map from a stubbed SecurityIndexManager and has no ZooKeeper client. Otherwise
 * it reads the children of the owner path on an in-process Curator TestingServer. Each ZooKeeper
 * test calls init first, then breaks the connection or the session before calling
 * updateOwnerCacheFromZk, and finally reads getOwnerMap to see what the refresh kept or reloaded.
 */
package com.huawei.es.security.author.cache;

import static org.junit.Assert.assertEquals;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.index.SecurityIndexManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;

/**
 * The owner cache behind IndexOwnerCache and the other owner caches: owners come from the
 * znodes under its path, or with auth.with.security.info.index from .security_info.
 */
public class BasicOwnerCacheTest {

    /**
     * Parent znode whose children, one per index, each hold a serialized IndexOwner; the tests
     * create logs under it.
     */
    private static final String OWNERS = "/es/author/indexowner";

    @Test
    public void securityIndexModeLoadsWithoutZooKeeper() throws Exception {
        // Both overrides answer every query with one fixed index and user, so the only owner the
        // cache can learn through them is logs owned by esuser1.
        SecurityIndexManager securityIndex = new SecurityIndexManager(null, null) {
            @Override
            public List<String> getNamesByType(String type) {
                return Collections.singletonList("logs");
            }

            @Override
            public String getUser(String index, String type) {
                return "esuser1";
            }
        };
        // Client and path are null: with the setting true, the test expects init to read owners
        // from the security index without ZooKeeper.
        BasicOwnerCache cache = new BasicOwnerCache(null, null,
            Settings.builder().put("auth.with.security.info.index", true).build(), securityIndex, "index");
        cache.init();
        assertEquals("esuser1", cache.getOwnerMap().get("logs").getUser());
    }

    @Test
    public void failedListingKeepsTheCachedOwners() throws Exception {
        // The InstanceSpec picks random ports, binds the client port to loopback and deletes its
        // data directory on close; the trailing true starts the server at once.
        try (TestingServer zooKeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
            Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true)) {
            SolrZkClient zkClient = new SolrZkClient(zooKeeper.getConnectString(), 3000);
            // With retry on, makePath also creates the missing parents, so the owner of logs is in
            // place before init loads the map.
            zkClient.makePath(OWNERS + "/logs", IndexOwner.serialize(new IndexOwner("logs", "esuser1")), true);
            BasicOwnerCache cache = new BasicOwnerCache(zkClient, OWNERS, Settings.EMPTY, null, "index");
            cache.init();

            // The connection is lost while the children are listed.
            zooKeeper.stop();
            // The server is stopped, so the child listing fails; the assertion expects the refresh
            // to leave the map loaded by init in place rather than empty it.
            cache.updateOwnerCacheFromZk();
            assertEquals(Collections.singleton("logs"), cache.getOwnerMap().keySet());
            // The server is running again before the client is closed and before
            // try-with-resources closes the server.
            zooKeeper.restart();
            zkClient.close();
        }
    }

    @Test
    public void refreshOnAClosedSessionFollowsZooKeeperOnTheNewClient() throws Exception {
        // A second client with its own session writes the owner, so the write does not depend on
        // the client the cache replaces.
        try (TestingServer zooKeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
            Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
            SolrZkClient admin = new SolrZkClient(zooKeeper.getConnectString(), 30000)) {
            SolrZkClient zkClient = new SolrZkClient(zooKeeper.getConnectString(), 3000);
            BasicOwnerCache cache = new BasicOwnerCache(zkClient, OWNERS, Settings.EMPTY, null, "index");
            // No owner znode exists yet, so this first load finds nothing for logs.
            cache.init();

            // The session closes; the refresh fails on it and replaces the client.
            zkClient.getSolrZooKeeper().close();
            // The underlying ZooKeeper handle was closed while the SolrZkClient object stays open;
            // this refresh fails on that session.
            cache.updateOwnerCacheFromZk();
            // The owner is written only after the failed refresh, so it can reach the map only
            // through the replacement client.
            admin.makePath(OWNERS + "/logs", IndexOwner.serialize(new IndexOwner("logs", "esuser1")), true);
            // The new client picks up the child on another thread, so this polls every 50 ms for
            // at most 20 s, and the assertion then reports whatever state was reached.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (!cache.getOwnerMap().containsKey("logs") && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(Collections.singleton("logs"), cache.getOwnerMap().keySet());
        }
    }
}
