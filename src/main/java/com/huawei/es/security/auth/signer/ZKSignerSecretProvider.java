package com.huawei.es.security.auth.signer;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;

/**
 * Keeps the signer secrets in one znode, so every node that shares the ZooKeeper signs and
 * verifies with the same secrets. The znode holds the time of the next rollover, the current
 * secret and the previous one. When that time has passed, a node replaces the current secret with
 * a new one and keeps the old one as previous; the write names the znode version it read, so when
 * nodes race the first writer wins and the others take its secrets. Every node watches the znode
 * and takes a new secret as soon as it is written. The znodes are created with the ACLs of the
 * Curator client's ACL provider.
 */
public class ZKSignerSecretProvider extends SignerSecretProvider {

    private static final Logger LOG = LogManager.getLogger(ZKSignerSecretProvider.class);

    private static final String ZOOKEEPER_PATH = "signer.secret.provider.zookeeper.path";

    private static final String DEFAULT_ZOOKEEPER_PATH = "/elasticsearch/signer";

    private static final int SECRET_LENGTH = 32;

    /**
     * Least wait between two rollover checks, so that an unreachable ZooKeeper or a clock behind
     * the others does not make the check spin.
     */
    private static final long MIN_CHECK_DELAY_MS = 1000L;

    private final String path;

    private final CuratorFramework client;

    private final SecureRandom random = new SecureRandom();

    private final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory("ZKSignerSecretProvider"));

    /**
     * One instance for every read, so ZooKeeper holds a single watch on the znode.
     */
    private final CuratorWatcher watcher = event -> {
        if (event.getType() == Watcher.Event.EventType.NodeDataChanged) {
            executor.execute(this::reloadQuietly);
        }
    };

    private long validity;

    private volatile Secrets secrets;

    /**
     * @param settings node settings, read for signer.secret.provider.zookeeper.path
     * @param validity token validity in milliseconds, the same value init receives
     * @param client an already started Curator client
     */
    public ZKSignerSecretProvider(Settings settings, long validity, CuratorFramework client) {
        String configured = settings.get(ZOOKEEPER_PATH);
        this.path = (configured == null || configured.isEmpty()) ? DEFAULT_ZOOKEEPER_PATH : configured;
        this.validity = validity;
        this.client = client;
    }

    /**
     * Creates the znode unless another node already did, reads the secrets and, for a validity
     * above 0, schedules the rollover. With 0 the secret never rolls over.
     */
    @Override
    public void init(long validity) {
        this.validity = validity;
        Secrets initial = new Secrets(System.currentTimeMillis() + validity, newSecret(), newSecret());
        try {
            try {
                client.create().creatingParentsIfNeeded().forPath(path, initial.toBytes());
            } catch (KeeperException.NodeExistsException e) {
                LOG.debug("Signer secret znode {} exists already.", path);
            }
            reload();
        } catch (Exception e) {
            throw new ElasticsearchException("Failed to read the signer secret from ZooKeeper path " + path, e);
        }
        if (validity > 0) {
            scheduleCheck();
        }
    }

    @Override
    public byte[] getCurrentSecret() {
        return secrets.current;
    }

    @Override
    public byte[][] getAllSecrets() {
        Secrets held = secrets;
        return new byte[][] {held.current, held.previous};
    }

    private byte[] newSecret() {
        byte[] secret = new byte[SECRET_LENGTH];
        random.nextBytes(secret);
        return secret;
    }

    private void reload() throws Exception {
        secrets = Secrets.parse(client.getData().usingWatcher(watcher).forPath(path));
    }

    private void reloadQuietly() {
        try {
            reload();
        } catch (Exception e) {
            LOG.warn("Failed to read the signer secret from ZooKeeper.", e);
        }
    }

    private void scheduleCheck() {
        long delay = Math.max(secrets.nextRollover - System.currentTimeMillis(), MIN_CHECK_DELAY_MS);
        executor.schedule(this::rollover, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Rolls the secret over when the stored rollover time has passed, then takes what the znode
     * holds and schedules the next check for the stored rollover time.
     */
    private void rollover() {
        try {
            Stat stat = new Stat();
            Secrets stored = Secrets.parse(client.getData().storingStatIn(stat).forPath(path));
            long now = System.currentTimeMillis();
            if (stored.nextRollover <= now) {
                Secrets rolled = new Secrets(now + validity, newSecret(), stored.current);
                try {
                    client.setData().withVersion(stat.getVersion()).forPath(path, rolled.toBytes());
                } catch (KeeperException.BadVersionException e) {
                    LOG.debug("Another node rolled the signer secret over first.");
                }
            }
            reload();
        } catch (Exception e) {
            LOG.warn("Failed to roll over the signer secret in ZooKeeper.", e);
        }
        scheduleCheck();
    }

    /**
     * The znode content: the next rollover time in epoch milliseconds, then the current and the
     * previous secret.
     */
    private static final class Secrets {
        private final long nextRollover;

        private final byte[] current;

        private final byte[] previous;

        private Secrets(long nextRollover, byte[] current, byte[] previous) {
            this.nextRollover = nextRollover;
            this.current = current;
            this.previous = previous;
        }

        private byte[] toBytes() {
            return ByteBuffer.allocate(Long.BYTES + 2 * SECRET_LENGTH).putLong(nextRollover).put(current)
                .put(previous).array();
        }

        private static Secrets parse(byte[] data) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            long nextRollover = buffer.getLong();
            byte[] current = new byte[SECRET_LENGTH];
            byte[] previous = new byte[SECRET_LENGTH];
            buffer.get(current).get(previous);
            return new Secrets(nextRollover, current, previous);
        }
    }
}
