/*
 * Tests HwSslKeyStoreImpl by building engines from it and running real TLS handshakes between
 * them. createStores makes the stores once for the class with the JDK's keytool and KeyStore, in a
 * temporary folder that is given as the config path. The settings name files relative to that
 * folder. Each test checks either that a handshake finishes, or that building an engine or
 * handshaking throws.
 */
package com.huawei.es.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.elasticsearch.common.settings.Settings;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives server and client engines against each other in memory. The config directory holds a
 * keystore with one self-signed certificate for localhost, a truststore and PEM copies of both.
 */
public class HwSslKeyStoreImplTest {

    /**
     * Created before createStores runs and deleted after the last test, so every test shares the
     * same files.
     */
    @ClassRule
    public static final TemporaryFolder CONFIG = new TemporaryFolder();

    /**
     * The password for both stores and for the private key.
     */
    private static final String CONF = "secret";

    /**
     * Set in createStores; every file path is resolved against it.
     */
    private static Path configPath;

    @BeforeClass
    public static void createStores() throws Exception {
        configPath = CONFIG.getRoot().toPath();
        // CA:true as well, the way `openssl req -x509` makes self-signed certificates.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "node", "-keyalg", "EC", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost", "-ext", "BC:c=ca:true", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", configPath.resolve("node.p12").toString(), "-storepass", CONF, "-keypass", CONF)
            .inheritIO().start();
        // A non-zero exit means no keystore was made, so setup fails here.
        assertEquals(0, keytool.waitFor());
        KeyStore node = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(configPath.resolve("node.p12"))) {
            node.load(in, CONF.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading from null makes an empty store to fill.
        trust.load(null, null);
        // The node's own self-signed certificate is the only trusted entry, so each engine trusts
        // the other's certificate.
        trust.setCertificateEntry("ca", node.getCertificate("node"));
        try (OutputStream out = Files.newOutputStream(configPath.resolve("trust.p12"))) {
            trust.store(out, CONF.toCharArray());
        }
        writePem("node.crt", "CERTIFICATE", node.getCertificate("node").getEncoded());
        // The private key's encoded form is PKCS#8 DER, which is what the PRIVATE KEY label marks.
        writePem("node.key", "PRIVATE KEY", node.getKey("node", CONF.toCharArray()).getEncoded());
    }

    private static void writePem(String name, String type, byte[] der) throws Exception {
        // The MIME encoder breaks the Base64 into 76-character lines, as PEM files use.
        String pem = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
            + "\n-----END " + type + "-----\n";
        Files.write(configPath.resolve(name), pem.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Transport keystore and truststore, by paths relative to the config directory.
     */
    private static Settings.Builder transportStores() {
        return Settings.builder()
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_FILEPATH, "node.p12")
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_TYPE, "PKCS12")
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_CONF, CONF)
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_TRUSTSTORE_FILEPATH, "trust.p12")
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_TRUSTSTORE_TYPE, "PKCS12")
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_TRUSTSTORE_CONF, CONF);
    }

    @Test
    public void transportEnginesCompleteHandshake() throws Exception {
        HwSslKeyStore keyStore = new HwSslKeyStoreImpl(transportStores().build(), configPath);
        // The client is told its peer is localhost, the name in the certificate.
        handshake(keyStore.createClientTransportSslEngine("localhost", 9300), keyStore.createServerTransportSslEngine());
    }

    @Test
    public void hostnameVerificationRefusesCertificateForAnotherName() throws Exception {
        HwSslKeyStore enforced = new HwSslKeyStoreImpl(transportStores().build(), configPath);
        // otherhost is not in the certificate, so with hostname verification at its default the
        // handshake fails.
        assertThrows(SSLHandshakeException.class, () -> handshake(
            enforced.createClientTransportSslEngine("otherhost", 9300), enforced.createServerTransportSslEngine()));

        HwSslKeyStore lenient = new HwSslKeyStoreImpl(transportStores()
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_ENFORCE_HOSTNAME_VERIFICATION, false).build(), configPath);
        // With enforcement off, the same name mismatch completes.
        handshake(lenient.createClientTransportSslEngine("otherhost", 9300), lenient.createServerTransportSslEngine());
    }

    @Test
    public void pemFilesServeAsWellAsKeystore() throws Exception {
        // The HTTP engine takes the PEM certificate and key; the transport client keeps its key
        // from node.p12 but trusts node.crt through the PEM setting instead of a truststore.
        Settings settings = Settings.builder()
            .put(HwSecurityConstants.SECURITY_SSL_HTTP_PEMCERT_FILEPATH, "node.crt")
            .put(HwSecurityConstants.SECURITY_SSL_HTTP_PEMKEY_FILEPATH, "node.key")
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_FILEPATH, "node.p12")
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_CONF, CONF)
            .put(HwSecurityConstants.SECURITY_SSL_TRANSPORT_PEMTRUSTEDCAS_FILEPATH, "node.crt")
            .build();
        HwSslKeyStore keyStore = new HwSslKeyStoreImpl(settings, configPath);
        handshake(keyStore.createClientTransportSslEngine("localhost", 9200), keyStore.createHttpSslEngine());
    }

    @Test
    public void noSslSettingsBuildsButGivesNoEngine() {
        HwSslKeyStore keyStore = new HwSslKeyStoreImpl(Settings.EMPTY, configPath);
        // Building with no SSL settings succeeds, and only asking for an HTTP engine throws.
        assertThrows(SSLException.class, keyStore::createHttpSslEngine);
    }

    /**
     * Passes records between the two engines until both have finished the handshake.
     */
    private static void handshake(SSLEngine client, SSLEngine server) throws SSLException {
        // 64 KiB in each direction is enough to hold a whole handshake flight.
        ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
        ByteBuffer toClient = ByteBuffer.allocate(1 << 16);
        client.beginHandshake();
        server.beginHandshake();
        // At most 50 rounds, so a stalled engine ends the loop and the assertion below fails.
        for (int i = 0; i < 50 && !(finished(client) && finished(server)); i++) {
            step(client, toClient, toServer);
            step(server, toServer, toClient);
        }
        assertTrue("handshake did not finish", finished(client) && finished(server));
    }

    private static boolean finished(SSLEngine engine) {
        return engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING;
    }

    private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out) throws SSLException {
        // flip exposes the bytes the peer wrote; compact keeps any that were not consumed and
        // makes room for the peer's next writes.
        in.flip();
        // Application output is thrown away; during a handshake unwrap produces none.
        engine.unwrap(in, ByteBuffer.allocate(1 << 16));
        in.compact();
        // Delegated tasks such as certificate checks run inline, since the engine waits until they
        // are done.
        for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
            task.run();
        }
        // Wrapping no application data makes the engine emit whatever handshake records it has
        // pending.
        engine.wrap(ByteBuffer.allocate(0), out);
    }
}
