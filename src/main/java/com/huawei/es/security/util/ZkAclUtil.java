/*
 * Static helpers for ZooKeeper owner records. They build the two SASL super-user ACLs, tell from
 * an action name whether ZooKeeper needs updating, create or delete nodes holding a serialized
 * IndexOwner, and build SolrZkClient instances whose connection callbacks drive the shared
 * KerberosPlugin.CACHE_MANAGER. The channel handlers call createZkNode and deleteZkNode for each
 * entry, and take a client from getNewZkClient once the old handle is closed.
 */
package com.huawei.es.security.util;

import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.plugin.KerberosPlugin;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.apache.solr.common.cloud.DefaultConnectionStrategy;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

/**
 * add zk acl for es user.
 */
public class ZkAclUtil {
    private static final Logger LOG = LogManager.getLogger(ZkAclUtil.class);

    /**
     * Read once, when the class loads, from a JVM system property; EsCustomSaslZkACLProvider
     * passes it as the realm for both ACL identities.
     */
    public static final String SYSTEM_REALM = System.getProperty("server.default.realm");

    // security schema
    public static final String ACL_SCHEMA_SASL = "sasl";

    // realm separator
    public static final String REALM_SEP = "@";

    private static final String USER_ES = "elasticsearch";

    public static final String USER_ES_HADOOP = "elasticsearch/hadoop.";

    /**
     * add super user acls.
     *
     * @param result        list
     * @param hadoopDefRealm realm
     */
    public static void addSuperUserACLs(List<ACL> result, String hadoopDefRealm) {
        if (result != null) {
            result.add(new ACL(ZooDefs.Perms.ALL, new Id(ACL_SCHEMA_SASL, USER_ES + REALM_SEP + hadoopDefRealm)));
            result.add(new ACL(ZooDefs.Perms.ALL, new Id(ACL_SCHEMA_SASL,
                USER_ES_HADOOP + hadoopDefRealm.toLowerCase(Locale.US) + REALM_SEP + hadoopDefRealm)));
        }
    }

    /**
     * judge request is update zk request
     *
     * @param action action
     * @return bool
     */
    public static boolean isNeedUpdateZk(String action) {
        // Blank or null names return false here, because a switch on a null string throws
        // NullPointerException.
        if (Strings.isBlank(action)) {
            return false;
        }

        // Matching is exact and case-sensitive; only these template, script, ingest pipeline,
        // index create and delete, and component or index template actions return true.
        switch (action) {
            case "indices:admin/template/put":
            case "indices:admin/template/delete":
            case "cluster:admin/script/put":
            case "cluster:admin/script/delete":
            case "cluster:admin/ingest/pipeline/put":
            case "cluster:admin/ingest/pipeline/delete":
            case "indices:admin/delete":
            case "indices:admin/create":
            case "indices:admin/auto_create":
            case "cluster:admin/component_template/put":
            case "indices:admin/index_template/put":
            case "cluster:admin/component_template/delete":
            case "indices:admin/index_template/delete":
                return true;
            default:
                return false;
        }
    }

    /**
     * delete zk node, or all children of the parent path for "*" and "_all".
     *
     * @param zkClient   ZKClient
     * @param parentPath path
     * @param childPath  index
     */
    public static void deleteZkNode(SolrZkClient zkClient, String parentPath, String childPath)
        throws KeeperException, InterruptedException {
        // Either wildcard clears every direct child of parentPath, and version -1 deletes the node
        // whatever its version.
        if ("*".equals(childPath) || "_all".equals(childPath)) {
            for (String subPath : zkClient.getChildren(parentPath, null, true)) {
                zkClient.delete(parentPath + "/" + subPath, -1, true);
            }
        } else {
            // For example, parent "/owners" and child "logs" give "/owners/logs"; an absent node
            // is skipped, so a second delete does nothing.
            String fullZKPath = parentPath + "/" + childPath;
            if (zkClient.exists(fullZKPath, true)) {
                zkClient.delete(fullZKPath, -1, true);
            }
        }
    }

    /**
     * create zk node
     *
     * @param zkClient   ZKClient
     * @param indexOwner indexOwner
     * @param ownerPath  path
     */
    public static void createZkNode(SolrZkClient zkClient, IndexOwner indexOwner, String ownerPath)
        throws KeeperException, InterruptedException {
        // Works as an upsert: an existing node has its data replaced by the serialized owner,
        // otherwise a persistent node is created, which ZooKeeper refuses if the parent node is
        // missing.
        if (zkClient.exists(ownerPath, true)) {
            zkClient.setData(ownerPath, IndexOwner.serialize(indexOwner), true);
        } else {
            zkClient.create(ownerPath, IndexOwner.serialize(indexOwner), CreateMode.PERSISTENT, true);
        }
    }

    /**
     * create solr zk client.
     *
     * @param zkServerAddress address
     * @param timeout         time out
     * @return zk client
     */
    public static SolrZkClient createSolrZkClient(String zkServerAddress, int timeout) {
        LOG.info("Creating SolrZkClient.");
        // The one timeout is passed as both the client timeout and the connect timeout. The first
        // callback refreshes the shared KerberosPlugin cache when the connection comes back; the
        // second stops the cache manager, on session expiry as its log line says.
        return new SolrZkClient(zkServerAddress,
            timeout,
            timeout,
            new DefaultConnectionStrategy(),
            () -> {
                LOG.info("try to reconnect zk, update memory cache.");
                KerberosPlugin.CACHE_MANAGER.updateCache();
            }, () -> {
            LOG.info("zk session expired, clear memory cache.");
            KerberosPlugin.CACHE_MANAGER.stop();
        }

        );
    }

    /**
     * get new zk client.
     *
     * @param oldZkClient zk client to be replaced.
     * @return new zk client.
     */
    public static SolrZkClient getNewZkClient(SolrZkClient oldZkClient) {
        // Address and timeout are read before close so the replacement gets the same settings;
        // callers must keep the returned client, since the old one is closed.
        String zkAddress = oldZkClient.getZkServerAddress();
        int timeout = oldZkClient.getZkClientTimeout();
        oldZkClient.close();
        return createSolrZkClient(zkAddress, timeout);
    }

}
