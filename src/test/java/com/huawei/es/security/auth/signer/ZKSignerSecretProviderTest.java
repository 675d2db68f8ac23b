package com.huawei.es.security.auth.signer;

import com.huawei.solr.security.auth.util.SignerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.elasticsearch.common.settings.Settings;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signer over ZKSignerSecretProvider, against an in-process ZooKeeper on loopback.
 */
public class ZKSignerSecretProviderTest {

    /**
     * Text in token form; the Signer treats it as opaque text to sign and recover.
     */
    private static final String TOKEN = "u=alice&p=alice@EXAMPLE.COM&t=kerberos&e=1700000000000";

    private static TestingServer server;

    private final List<CuratorFramework> clients = new ArrayList<>();

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        // The arguments give a temporary data directory, free ports, deletion of the data on
        // close, default ids and limits, and a client address bound to loopback; the final true
        // starts the server at once.
        server = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
            Collections.singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        server.close();
    }

    @After
    public void closeClients() {
        // Clients are closed after each test while the one server is shared by the whole class.
        clients.forEach(CuratorFramework::close);
    }

    /**
     * Starts a provider on its own client, as one node does.
     */
    private ZKSignerSecretProvider newProvider(String path, long validity) {
        // RetryOneTime(100) retries a failed operation once, after 100 ms.
        CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        client.start();
        clients.add(client);
        ZKSignerSecretProvider provider = new ZKSignerSecretProvider(
            Settings.builder().put("signer.secret.provider.zookeeper.path", path).build(), validity, client);
        provider.init(validity);
        return provider;
    }

    @Test
    public void testSignedOnOneNodeVerifiesOnAnother() throws Exception {
        // The text has spaces, non-ASCII characters, a semicolon, a comma and quotes. The signed
        // form must still use only cookie-octets and must recover this exact text.
        String text = "u=li lei&p=李雷;x,\"y\"&t=basic&e=1";
        String signed = new Signer(newProvider("/signer/two", 0L)).sign(text);
        // Only cookie-octets (RFC 6265): no spaces, commas, semicolons, quotes or non-ASCII.
        Assert.assertTrue(signed, signed.matches("[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]+"));
        // A second provider on the same path, with its own client, verifies as another node would.
        Assert.assertEquals(text, new Signer(newProvider("/signer/two", 0L)).verifyAndExtract(signed));
    }

    @Test(expected = SignerException.class)
    public void testTamperedSignatureFails() throws Exception {
        Signer signer = new Signer(newProvider("/signer/tamper", 0L));
        String signed = signer.sign(TOKEN);
        // The last character becomes B, or A if it already was A, so the signature always changes.
        char last = signed.charAt(signed.length() - 1);
        signer.verifyAndExtract(signed.substring(0, signed.length() - 1) + (last == 'A' ? 'B' : 'A'));
    }

    @Test
    public void testPreviousSignatureVerifiesAfterRollover() throws Exception {
        // A validity of 1000 ms lets a rollover happen within about a second; the loop polls every
        // 50 ms for up to ten seconds until the current secret differs.
        ZKSignerSecretProvider provider = newProvider("/signer/roll", 1000L);
        Signer signer = new Signer(provider);
        byte[] first = provider.getCurrentSecret();
        String signed = signer.sign(TOKEN);
        long deadline = System.currentTimeMillis() + 10000L;
        while (Arrays.equals(first, provider.getCurrentSecret()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50L);
        }
        Assert.assertFalse("no rollover", Arrays.equals(first, provider.getCurrentSecret()));
        // After the rollover, a signature made with the earlier secret must still verify, both on
        // this provider and on a new provider joining the same path.
        Assert.assertEquals(TOKEN, signer.verifyAndExtract(signed));
        Assert.assertEquals(TOKEN, new Signer(newProvider("/signer/roll", 1000L)).verifyAndExtract(signed));
    }
}
