/*
 * Holds the setting keys for SSL on the HTTP layer and the transport layer, with their enabled
 * defaults and built-in protocol and cipher lists. getSecureSslProtocols and getSecureSslCiphers
 * pick the HTTP or the transport key by their boolean flag and read a list from the node settings.
 * An empty result, an absent key or null settings makes them fall back to the built-in list. The
 * class has only static members and cannot be instantiated.
 */
package com.huawei.es.security.ssl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Settings;

/**
 * Security Settings
 * <p>
 * This is where SSL schemas for transport and HTTP are
 * defined.
 *
 */
public final class HwSecurityConstants {

    // Generic constants
    public static final String SECURITY_SSL_HTTP_ENABLE_OPENSSL_IF_AVAILABLE = "security.ssl.http.enable_openssl_if_available";
    /**
     * HTTP SSL defaults to off, while transport SSL below defaults to on.
     */
    public static final String SECURITY_SSL_HTTP_ENABLED = "security.ssl.http.enabled";
    public static final boolean SECURITY_SSL_HTTP_ENABLED_DEFAULT = false;

    public static final long MIN_SSL_VERSION = 268443648L;

    // SSL/TLS HTTP transport settings
    public static final String SECURITY_SSL_HTTP_CLIENTAUTH_MODE = "security.ssl.http.clientauth_mode";
    /**
     * Each security.ssl.http key here has a counterpart with the same suffix under
     * security.ssl.transport below.
     */
    public static final String SECURITY_SSL_HTTP_KEYSTORE_ALIAS = "security.ssl.http.keystore_alias";
    public static final String SECURITY_SSL_HTTP_KEYSTORE_FILEPATH = "security.ssl.http.keystore_filepath";
    public static final String SECURITY_SSL_HTTP_PEMKEY_FILEPATH = "security.ssl.http.pemkey_filepath";
    public static final String SECURITY_SSL_HTTP_PEMKEY_CONF = "security.ssl.http.pemkey_password";
    public static final String SECURITY_SSL_HTTP_PEMCERT_FILEPATH = "security.ssl.http.pemcert_filepath";
    public static final String SECURITY_SSL_HTTP_PEMTRUSTEDCAS_FILEPATH = "security.ssl.http.pemtrustedcas_filepath";
    public static final String SECURITY_SSL_HTTP_KEYSTORE_CONF = "security.ssl.http.keystore_password";
    public static final String SECURITY_SSL_HTTP_KEYSTORE_TYPE = "security.ssl.http.keystore_type";
    public static final String SECURITY_SSL_HTTP_TRUSTSTORE_ALIAS = "security.ssl.http.truststore_alias";
    public static final String SECURITY_SSL_HTTP_TRUSTSTORE_FILEPATH = "security.ssl.http.truststore_filepath";
    public static final String SECURITY_SSL_HTTP_TRUSTSTORE_CONF = "security.ssl.http.truststore_password";
    public static final String SECURITY_SSL_HTTP_TRUSTSTORE_TYPE = "security.ssl.http.truststore_type";

    // SSL/TLS transport settings
    public static final String SECURITY_SSL_TRANSPORT_ENABLE_OPENSSL_IF_AVAILABLE =
        "security.ssl.transport.enable_openssl_if_available";
    public static final String SECURITY_SSL_TRANSPORT_ENABLED = "security.ssl.transport.enabled";
    /**
     * Transport SSL defaults to on, the opposite of the HTTP default above.
     */
    public static final boolean SECURITY_SSL_TRANSPORT_ENABLED_DEFAULT = true;
    public static final String SECURITY_SSL_TRANSPORT_ENFORCE_HOSTNAME_VERIFICATION = "security.ssl.transport.enforce_hostname_verification";
    public static final String SECURITY_SSL_TRANSPORT_RESOLVE_HOSTNAME = "security.ssl.transport.resolve_hostname";
    public static final String SECURITY_SSL_TRANSPORT_KEYSTORE_ALIAS = "security.ssl.transport.keystore_alias";
    public static final String SECURITY_SSL_TRANSPORT_KEYSTORE_FILEPATH = "security.ssl.transport.keystore_filepath";
    public static final String SECURITY_SSL_TRANSPORT_PEMKEY_FILEPATH = "security.ssl.transport.pemkey_filepath";
    public static final String SECURITY_SSL_TRANSPORT_PEMKEY_CONF = "security.ssl.transport.pemkey_password";
    public static final String SECURITY_SSL_TRANSPORT_PEMCERT_FILEPATH = "security.ssl.transport.pemcert_filepath";
    public static final String SECURITY_SSL_TRANSPORT_PEMTRUSTEDCAS_FILEPATH = "security.ssl.transport.pemtrustedcas_filepath";
    public static final String SECURITY_SSL_TRANSPORT_KEYSTORE_CONF = "security.ssl.transport.keystore_password";
    public static final String SECURITY_SSL_TRANSPORT_KEYSTORE_TYPE = "security.ssl.transport.keystore_type";
    public static final String SECURITY_SSL_TRANSPORT_TRUSTSTORE_ALIAS = "security.ssl.transport.truststore_alias";
    public static final String SECURITY_SSL_TRANSPORT_TRUSTSTORE_FILEPATH = "security.ssl.transport.truststore_filepath";
    public static final String SECURITY_SSL_TRANSPORT_TRUSTSTORE_CONF = "security.ssl.transport.truststore_password";
    public static final String SECURITY_SSL_TRANSPORT_TRUSTSTORE_TYPE = "security.ssl.transport.truststore_type";

    /**
     * getSecureSslProtocols and getSecureSslCiphers read these two keys when isSslHttp is false.
     */
    public static final String SECURITY_SSL_TRANSPORT_ENABLED_CIPHERS = "security.ssl.transport.enabled_ciphers";
    public static final String SECURITY_SSL_TRANSPORT_ENABLED_PROTOCOLS = "security.ssl.transport.enabled_protocols";

    /**
     * getSecureSslProtocols and getSecureSslCiphers read these two keys when isSslHttp is true.
     */
    public static final String SECURITY_SSL_HTTP_ENABLED_CIPHERS = "security.ssl.http.enabled_ciphers";
    public static final String SECURITY_SSL_HTTP_ENABLED_PROTOCOLS = "security.ssl.http.enabled_protocols";

    // SSL/TLS hardening
    private static final String[] SECURE_SSL_PROTOCOLS = {
        "TLSv1.2",
    };

    /**
     * Returns the configured protocol list as a new array, or a copy of the built-in list. For
     * example, transport enabled_protocols set to TLSv1.3 and TLSv1.2 returns those two. With the
     * key unset, it returns just TLSv1.2.
     */
    static String[] getSecureSslProtocols(Settings settings, boolean isSslHttp) {
        // The list stays null when settings is null, so the lookup is skipped and the built-in
        // list is used.
        List<String> secureSslProtocols = null;
        if (settings != null) {
            if (isSslHttp) {
                // The empty-list default makes an absent key look the same as an empty one, and
                // both fall through to the built-in list.
                secureSslProtocols = settings.getAsList(SECURITY_SSL_HTTP_ENABLED_PROTOCOLS, Collections.<String> emptyList());
            } else {
                secureSslProtocols = settings.getAsList(SECURITY_SSL_TRANSPORT_ENABLED_PROTOCOLS, Collections.<String> emptyList());
            }
        }
        // The null check covers the null-settings path. The size check covers an absent or empty
        // key.
        if (secureSslProtocols != null && secureSslProtocols.size() > 0) {
            return secureSslProtocols.toArray(new String[0]);
        }
        // The array is cloned so a caller that writes into the result cannot change the shared
        // static array.
        return SECURE_SSL_PROTOCOLS.clone();
    }

    /**
     * Fallback cipher list of eight suites, all AES-GCM with ECDHE or DHE key exchange.
     * getSecureSslCiphers returns it when no ciphers are configured.
     */
    private static final String[] SECURE_SSL_CIPHERS =
        new String[] {
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",

    };

    /**
     * Used to obtain a secure list of ciphers in case none are specified.
     *
     * @param settings the settings to use.
     */
    public static final List<String> getSecureSslCiphers(Settings settings, boolean isSslHttp) {
        // Follows the same selection and fallback rules as getSecureSslProtocols, but returns a
        // List instead of an array.
        List<String> secureSslCiphers = null;
        if (settings != null) {
            if (isSslHttp) {
                secureSslCiphers = settings.getAsList(SECURITY_SSL_HTTP_ENABLED_CIPHERS, Collections.<String> emptyList());
            } else {
                secureSslCiphers = settings.getAsList(SECURITY_SSL_TRANSPORT_ENABLED_CIPHERS, Collections.<String> emptyList());
            }
        }
        if (secureSslCiphers != null && secureSslCiphers.size() > 0) {
            // The configured list is returned without wrapping, unlike the fallback below.
            return secureSslCiphers;
        }
        // Arrays.asList is a view backed by the static array, so the unmodifiable wrapper stops
        // callers from writing through to it.
        return Collections.unmodifiableList(Arrays.asList(SECURE_SSL_CIPHERS));
    }

    /**
     * The private constructor prevents instances.
     */
    private HwSecurityConstants() {}
}
