package com.huawei.es.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;

/**
 * HwSslKeyStore built from the security.ssl.http.* and security.ssl.transport.* node settings.
 * Each layer takes its key from keystore_filepath or, when that is unset, from pemcert_filepath and
 * pemkey_filepath (an unencrypted PKCS#8 key); it trusts truststore_filepath or
 * pemtrustedcas_filepath, or the JDK's default CAs when neither is set. Relative paths resolve
 * against the config directory. Each layer's SSLContext is built once, here; a layer without key
 * material has none, and asking it for an engine throws SSLException.
 */
public class HwSslKeyStoreImpl implements HwSslKeyStore {

    private static final Logger LOG = LogManager.getLogger(HwSslKeyStoreImpl.class);

    private static final String DEFAULT_STORE_TYPE = "JKS";

    private static final String PEM_ALIAS = "pem";

    private static final Pattern PEM_PRIVATE_KEY =
        Pattern.compile("-----BEGIN PRIVATE KEY-----([^-]+)-----END PRIVATE KEY-----");

    private final Settings settings;

    private final Path configPath;

    private final boolean enforceHostnameVerification;

    private final SSLContext httpSslContext;

    private final SSLContext transportSslContext;

    /**
     * Throws ElasticsearchException when a configured keystore, truststore or PEM file cannot be
     * used.
     */
    public HwSslKeyStoreImpl(Settings settings, Path configPath) {
        this.settings = settings;
        this.configPath = configPath;
        // Same default as the setting KerberosPlugin registers.
        this.enforceHostnameVerification = settings.getAsBoolean(
            HwSecurityConstants.SECURITY_SSL_TRANSPORT_ENFORCE_HOSTNAME_VERIFICATION, true);
        this.httpSslContext = buildSslContext(true);
        this.transportSslContext = buildSslContext(false);
    }

    @Override
    public SSLEngine createHttpSslEngine() throws SSLException {
        SSLEngine engine = newEngine(httpSslContext, true, null, -1);
        engine.setUseClientMode(false);
        return engine;
    }

    @Override
    public SSLEngine createServerTransportSslEngine() throws SSLException {
        SSLEngine engine = newEngine(transportSslContext, false, null, -1);
        engine.setUseClientMode(false);
        return engine;
    }

    /**
     * With enforce_hostname_verification on, the handshake fails unless the peer's certificate is
     * made for hostname.
     */
    @Override
    public SSLEngine createClientTransportSslEngine(String hostname, int port) throws SSLException {
        SSLEngine engine = newEngine(transportSslContext, false, hostname, port);
        engine.setUseClientMode(true);
        if (enforceHostnameVerification) {
            SSLParameters parameters = engine.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(parameters);
        }
        return engine;
    }

    private SSLEngine newEngine(SSLContext context, boolean isSslHttp, String hostname, int port)
        throws SSLException {
        if (context == null) {
            throw new SSLException("No keystore or PEM certificate is configured for " + layer(isSslHttp));
        }
        SSLEngine engine = hostname == null ? context.createSSLEngine() : context.createSSLEngine(hostname, port);
        engine.setEnabledProtocols(HwSecurityConstants.getSecureSslProtocols(settings, isSslHttp));
        engine.setEnabledCipherSuites(
            HwSecurityConstants.getSecureSslCiphers(settings, isSslHttp).toArray(new String[0]));
        return engine;
    }

    private SSLContext buildSslContext(boolean isSslHttp) {
        try {
            // Only guards the transient stores below, which never leave memory.
            char[] memoryPassword = UUID.randomUUID().toString().toCharArray();
            String alias = setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_KEYSTORE_ALIAS,
                HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_ALIAS);
            String keyStorePath = setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_KEYSTORE_FILEPATH,
                HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_FILEPATH);
            String pemCertPath = setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_PEMCERT_FILEPATH,
                HwSecurityConstants.SECURITY_SSL_TRANSPORT_PEMCERT_FILEPATH);
            KeyStore keyStore;
            char[] password;
            if (StringUtils.isNotEmpty(keyStorePath)) {
                password = toChars(setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_KEYSTORE_CONF,
                    HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_CONF));
                keyStore = loadStore(keyStorePath, setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_KEYSTORE_TYPE,
                    HwSecurityConstants.SECURITY_SSL_TRANSPORT_KEYSTORE_TYPE), password);
            } else if (StringUtils.isNotEmpty(pemCertPath)) {
                password = memoryPassword;
                alias = PEM_ALIAS;
                X509Certificate[] chain = readPemCertificates(pemCertPath);
                if (chain.length == 0) {
                    throw new KeyStoreException("No certificate in " + pemCertPath);
                }
                PrivateKey pemKey = readPemKey(setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_PEMKEY_FILEPATH,
                    HwSecurityConstants.SECURITY_SSL_TRANSPORT_PEMKEY_FILEPATH), chain[0].getPublicKey().getAlgorithm());
                keyStore = newStore();
                keyStore.setKeyEntry(alias, pemKey, password, chain);
            } else {
                LOG.info("No keystore or PEM certificate for {}, it has no SSL context", layer(isSslHttp));
                return null;
            }
            X509Certificate[] chain = HwSslCertificateGenerator.getCertificateChain(keyStore, alias);
            PrivateKey key = HwSslCertificateGenerator.getDecryptedKey(keyStore, alias, password);
            if (chain.length == 0 || key == null) {
                throw new KeyStoreException("No private key with a certificate chain for alias " + alias);
            }
            // Holds only the chosen key, so keystore_alias decides which one is presented.
            KeyStore keyEntry = newStore();
            keyEntry.setKeyEntry(PEM_ALIAS, key, memoryPassword, chain);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyEntry, memoryPassword);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), buildTrustManagers(isSslHttp), null);
            LOG.info("Built the SSL context for {}", layer(isSslHttp));
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new ElasticsearchException("Failed to build the SSL context for " + layer(isSslHttp), e);
        }
    }

    /**
     * Returns null, meaning the JDK's default trust, when no truststore and no PEM CAs are set.
     */
    private TrustManager[] buildTrustManagers(boolean isSslHttp) throws IOException, GeneralSecurityException {
        String trustStorePath = setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_TRUSTSTORE_FILEPATH,
            HwSecurityConstants.SECURITY_SSL_TRANSPORT_TRUSTSTORE_FILEPATH);
        String pemCasPath = setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_PEMTRUSTEDCAS_FILEPATH,
            HwSecurityConstants.SECURITY_SSL_TRANSPORT_PEMTRUSTEDCAS_FILEPATH);
        KeyStore trustStore;
        if (StringUtils.isNotEmpty(trustStorePath)) {
            trustStore = loadStore(trustStorePath, setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_TRUSTSTORE_TYPE,
                HwSecurityConstants.SECURITY_SSL_TRANSPORT_TRUSTSTORE_TYPE),
                toChars(setting(isSslHttp, HwSecurityConstants.SECURITY_SSL_HTTP_TRUSTSTORE_CONF,
                    HwSecurityConstants.SECURITY_SSL_TRANSPORT_TRUSTSTORE_CONF)));
        } else if (StringUtils.isNotEmpty(pemCasPath)) {
            trustStore = newStore();
            X509Certificate[] cas = readPemCertificates(pemCasPath);
            for (int i = 0; i < cas.length; i++) {
                trustStore.setCertificateEntry("ca-" + i, cas[i]);
            }
        } else {
            return null;
        }
        // No truststore alias is registered, so every certificate entry is trusted.
        X509Certificate[] roots = HwSslCertificateGenerator.getRootCertificates(trustStore, null);
        KeyStore anchors = newStore();
        for (int i = 0; i < roots.length; i++) {
            anchors.setCertificateEntry("ca-" + i, roots[i]);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(anchors);
        return trustManagerFactory.getTrustManagers();
    }

    private String setting(boolean isSslHttp, String httpKey, String transportKey) {
        return settings.get(isSslHttp ? httpKey : transportKey);
    }

    private static String layer(boolean isSslHttp) {
        return isSslHttp ? "security.ssl.http" : "security.ssl.transport";
    }

    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }

    private KeyStore loadStore(String path, String type, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(StringUtils.isEmpty(type) ? DEFAULT_STORE_TYPE : type);
        try (InputStream in = Files.newInputStream(configPath.resolve(path))) {
            store.load(in, password);
        }
        return store;
    }

    private static KeyStore newStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        return store;
    }

    private X509Certificate[] readPemCertificates(String path) throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(configPath.resolve(path))) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
    }

    private PrivateKey readPemKey(String path, String algorithm) throws IOException, GeneralSecurityException {
        if (StringUtils.isEmpty(path)) {
            throw new KeyStoreException("A PEM certificate needs a PEM key");
        }
        String pem = new String(Files.readAllBytes(configPath.resolve(path)), StandardCharsets.US_ASCII);
        Matcher matcher = PEM_PRIVATE_KEY.matcher(pem);
        if (!matcher.find()) {
            throw new KeyStoreException("No unencrypted PKCS#8 key (BEGIN PRIVATE KEY) in " + path);
        }
        byte[] der = Base64.getMimeDecoder().decode(matcher.group(1));
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
