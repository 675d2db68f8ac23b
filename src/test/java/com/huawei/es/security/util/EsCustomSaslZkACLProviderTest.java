/*
 * Starts an in-process Kerberos KDC and a ZooKeeper test server that accepts SASL. It then checks
 * that a znode made through the plug-in's SolrZkClient carries the ACLs that
 * EsCustomSaslZkACLProvider gives. It also checks that a session without SASL cannot read that
 * znode. The setup must run in a fixed order: principals and keytabs first, then the JAAS file,
 * then the system properties, and only then the ZooKeeper server, which reads them as it starts.
 */
package com.huawei.es.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.es.security.auth.common.KerberosAuthenticationExecutorTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.ZKClientConfig;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ZooKeeper with Kerberos SASL against an in-process Kerby KDC, as a node runs it with
 * SECURED_ZK_SASL: the plug-in's SolrZkClient logs in with the node's keytab (JAAS section
 * "Client") and takes its ACL provider from -DzkACLProvider.
 */
public class EsCustomSaslZkACLProviderTest {

    /**
     * Used both for the principals the KDC issues and for the ids the test expects in the ACLs.
     */
    private static final String REALM = "EXAMPLE.COM";

    /**
     * Logs in through the Client section and is also expected as one of the two ACL ids.
     */
    private static final String NODE_PRINCIPAL = "elasticsearch/hadoop.example.com@" + REALM;

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static SimpleKdcServer kdc;

    private static TestingServer zooKeeper;

    @BeforeClass
    public static void startKdcAndZooKeeper() throws Exception {
        File dir = FOLDER.getRoot();
        // The KDC works in the temporary folder, which is also where the krb5.conf path set below
        // points.
        kdc = KerberosAuthenticationExecutorTest.newKdc(dir);
        File zkKeytab = new File(dir, "zookeeper.keytab");
        File nodeKeytab = new File(dir, "node.keytab");
        // ZooKeeper's own service principal goes into a separate keytab, used only by the Server
        // section.
        kdc.createAndExportPrincipals(zkKeytab, "zookeeper/localhost@" + REALM);
        kdc.createAndExportPrincipals(nodeKeytab, NODE_PRINCIPAL);
        File jaas = new File(dir, "jaas.conf");
        // The Server entry is for the ZooKeeper server and the Client entry is for the node's
        // SolrZkClient, both in one JAAS file.
        Files.write(jaas.toPath(), (section("Server", zkKeytab, "zookeeper/localhost@" + REALM)
            + section("Client", nodeKeytab, NODE_PRINCIPAL)).getBytes(StandardCharsets.UTF_8));
        // JVM-wide, as the node's JVM options and ZooKeeper's set them; surefire gives this class its own JVM.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getAbsolutePath());
        System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
        // Without this provider the server would not authenticate SASL sessions, so sasl ids in
        // ACLs would match no one.
        System.setProperty("zookeeper.authProvider.1", "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
        System.setProperty("server.default.realm", REALM);
        // SolrZkClient reads this property when it is created, so the property must be set before
        // createSolrZkClient is called in the test.
        System.setProperty("zkACLProvider", EsCustomSaslZkACLProvider.class.getName());
        // Created last, so the server starts with all the properties above already in place.
        zooKeeper = new TestingServer();
    }

    private static String section(String name, File keytab, String principal) {
        return name + " {\n  com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\""
            + keytab.getAbsolutePath() + "\" storeKey=true useTicketCache=false principal=\"" + principal + "\";\n};\n";
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes ZooKeeper before the KDC that its sessions authenticated against.
        zooKeeper.close();
        kdc.stop();
    }

    @Test
    public void pluginZnodesGetSaslAclsThatShutOutOthers() throws Exception {
        SolrZkClient client = ZkAclUtil.createSolrZkClient(zooKeeper.getConnectString(), 30000);
        try {
            client.makePath("/elasticsearch/author/role", true);
            List<ACL> acls = client.getSolrZooKeeper().getACL("/elasticsearch/author/role", new Stat());
            assertEquals(new HashSet<>(Arrays.asList(
                new ACL(ZooDefs.Perms.ALL, new Id("sasl", "elasticsearch@" + REALM)),
                new ACL(ZooDefs.Perms.ALL, new Id("sasl", NODE_PRINCIPAL)))), new HashSet<>(acls));
        } finally {
            client.close();
        }
        // Turning off client SASL gives an unauthenticated session, which matches neither sasl
        // ACL.
        ZKClientConfig withoutSasl = new ZKClientConfig();
        withoutSasl.setProperty(ZKClientConfig.ENABLE_CLIENT_SASL_KEY, "false");
        ZooKeeper other = new ZooKeeper(zooKeeper.getConnectString(), 30000, event -> { }, withoutSasl);
        try {
            // getData must fail with NoAuth rather than return data.
            assertThrows(KeeperException.NoAuthException.class,
                () -> other.getData("/elasticsearch/author/role", false, null));
        } finally {
            other.close();
        }
    }
}
