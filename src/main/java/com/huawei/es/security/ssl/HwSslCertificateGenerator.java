/*
 * Pulls trusted root certificates, a key entry's certificate chain and its private key out of an
 * already loaded KeyStore. Each public method first logs the store's entries at debug level, then
 * snapshots the store's aliases into a list. When the alias is missing, the methods fall back.
 * Root lookup then takes every certificate entry, and the chain and key lookups take the first
 * alias. Root and chain lookups report failures by logging and returning an empty array, while the
 * key lookup throws KeyStoreException.
 */
package com.huawei.es.security.ssl;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for TLS configurations. It extracts certificates and keys
 * from an already loaded KeyStore and is able to print some useful
 * information about the keystore entries and certificate chains.
 */
public class HwSslCertificateGenerator {

    private static final Logger LOG = LogManager.getLogger(HwSslCertificateGenerator.class);

    /**
     * Get the root certificates from the keyStore
     * @param keyStore
     * @param alias
     * @return X509Certificate[]
     * @throws KeyStoreException
     */
    public static X509Certificate[] getRootCertificates(final KeyStore keyStore, final String alias)
        throws KeyStoreException {
        // This does nothing unless debug logging is enabled.
        printKeyStoreInfo(keyStore);
        final List<X509Certificate> rootCertificates = new ArrayList<>();

        // StringUtils.isEmpty is true for both null and an empty string.
        if (StringUtils.isEmpty(alias)) {
            LOG.debug("Alias is empty, will trust all the certificates in the keyStore");
            final List<String> keyStoreAliases = convertEnumToList(keyStore.aliases());
            for (final String keyStoreAlias: keyStoreAliases) {
                // Only certificate entries count, so key entries are skipped even though they
                // carry certificates.
                if (keyStore.isCertificateEntry(keyStoreAlias)) {
                    // A non-X.509 certificate in the store makes this cast throw
                    // ClassCastException.
                    final X509Certificate certificate = (X509Certificate)keyStore.getCertificate(keyStoreAlias);
                    if (certificate != null) {
                        rootCertificates.add(certificate);
                    } else {
                        LOG.error("Can not get certificate from alias {}", keyStoreAlias);
                    }
                }
            }
        } else {
            // A named alias that is a key entry rather than a certificate entry gives an empty
            // result and an error log.
            if (keyStore.isCertificateEntry(alias)) {
                final X509Certificate certificate = (X509Certificate)keyStore.getCertificate(alias);
                if (certificate != null) {
                    rootCertificates.add(certificate);
                } else {
                    LOG.error("Can not get certificate from alias {}", alias);
                }
            } else {
                LOG.error("Alias {} is not a certificate entry", alias);
            }
        }
        // The result is a zero-length array when nothing matched, never null.
        return rootCertificates.toArray(new X509Certificate[0]);
    }

    /**
     * Get the certificate chain from the keyStore
     * @param keyStore
     * @param alias
     * @return X509Certificate[]
     * @throws KeyStoreException
     */
    public static X509Certificate[] getCertificateChain(final KeyStore keyStore,
        final String alias) throws KeyStoreException {
        printKeyStoreInfo(keyStore);
        final List<String> keyStoreAliases = convertEnumToList(keyStore.aliases());
        String aliasName = alias;
        // Both null and an empty string trigger the fallback to the first alias.
        if (StringUtils.isEmpty(alias)) {
            if (keyStoreAliases.isEmpty()) {
                // When the store is empty, aliasName keeps the empty input, and the chain lookup
                // below runs with it.
                LOG.error("Keystore contains no aliases");
            } else {
                // "First" follows the order in which the KeyStore enumerates its aliases.
                aliasName = keyStoreAliases.get(0);
                LOG.info("Input alias is empty, will use the first one in keyStore: {}", aliasName);
            }
        }
        // KeyStore.getCertificateChain returns null for an alias that is unknown or is not a key
        // entry, which leads to the else branch.
        final Certificate[] certificates = keyStore.getCertificateChain(aliasName);
        if (certificates != null && certificates.length > 0) {
            // If any element is not an X509Certificate, this throws ArrayStoreException.
            X509Certificate[] x509Certificates = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
            // A trailing self-signed CA (basic constraints ≥ 0 and subject equal to issuer) is
            // dropped, so the chain ends at the intermediate. For example, [leaf, intermediate,
            // root] becomes [leaf, intermediate]. A lone self-signed certificate is kept.
            final X509Certificate lastCertificate = x509Certificates[x509Certificates.length - 1];
            if (x509Certificates.length > 1 && lastCertificate.getBasicConstraints() > -1
                && lastCertificate.getSubjectX500Principal().equals(lastCertificate.getIssuerX500Principal())) {
                LOG.warn("Certificate chain for alias {} contains a root certificate", aliasName);
                // This copies from the original array with length minus one, so only the trailing
                // root is removed.
                x509Certificates = Arrays.copyOf(certificates, certificates.length - 1, X509Certificate[].class);
            }
            return x509Certificates;
        } else {
            LOG.error("Can not get certificate chain from alias {}", aliasName);
            // The caller gets an empty array rather than null.
            return new X509Certificate[0];
        }
    }

    /**
     * Get the decrypted key from the keyStore
     * @param keyStore
     * @param alias
     * @param password
     * @return PrivateKey
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     */
    public static PrivateKey getDecryptedKey(final KeyStore keyStore, final String alias, final char[] password)
        throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
        printKeyStoreInfo(keyStore);
        final List<String> keyStoreAliases = convertEnumToList(keyStore.aliases());
        String aliasName = alias;
        // Only null triggers the fallback here. An empty-string alias is passed through as is,
        // unlike getCertificateChain.
        if (alias == null && keyStoreAliases.size() > 0) {
            aliasName = keyStoreAliases.get(0);
        }
        if (aliasName == null) {
             // This happens only when alias is null and the store has no aliases.
             throw new KeyStoreException("Can not get alias, keystore aliases: " + keyStoreAliases);
        }
        // An empty password is turned into null. KeyStore.getKey returns null when the alias is
        // unknown or is not a key entry, and the check below turns that into an exception.
        final Key key = keyStore.getKey(aliasName, (password == null || password.length == 0) ? null : password);
        if (key == null) {
            throw new KeyStoreException("Can not get key for alias: " + aliasName);
        }
        // A key that is not a PrivateKey, such as a secret key, yields null, so callers must check
        // the result.
        if (key instanceof PrivateKey) {
            return (PrivateKey)key;
        } else {
            return null;
        }
    }

    /**
     * This drains the enumeration into an unmodifiable list, so the aliases can be counted,
     * indexed and iterated more than once.
     */
    private static List<String> convertEnumToList(final Enumeration<String> e) {
        final List<String> list = new ArrayList<>();
        while (e.hasMoreElements()) {
            list.add(e.nextElement());
        }
        return Collections.unmodifiableList(list);
    }

    private static void printKeyStoreInfo(final KeyStore keyStore) {
        // Returning early skips the alias walk entirely when the output would be discarded.
        if (!LOG.isDebugEnabled()) {
            return;
        }
        try {
            final List<String> keyStoreAliases = convertEnumToList(keyStore.aliases());
            LOG.debug("Keystore size: {} ", keyStore.size());
            for (final String keyStoreAlias: keyStoreAliases) {
                if (keyStore.isCertificateEntry(keyStoreAlias)) {
                    LOG.debug("Alias {}: is a certificate entry", keyStoreAlias);
                }
                if (keyStore.isKeyEntry(keyStoreAlias)) {
                    LOG.debug("Alias {}: is a key entry", keyStoreAlias);
                }
                final Certificate[] certificates = keyStore.getCertificateChain(keyStoreAlias);
                if (certificates != null) {
                    LOG.debug("Alias {} certificate chain length {}", keyStoreAlias, certificates.length);
                }
            }
        } catch (Exception e) {
            // Any exception during the diagnostic walk is only logged, so printing can never make
            // the calling lookup fail.
            LOG.error("Fail to print keystore info: " + e);
        }
    }
}
