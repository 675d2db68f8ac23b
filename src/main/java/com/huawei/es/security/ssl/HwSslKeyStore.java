package com.huawei.es.security.ssl;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * Creates SSL engines for the HTTP and transport layers.
 */
public interface HwSslKeyStore {

    SSLEngine createHttpSslEngine() throws SSLException;

    SSLEngine createServerTransportSslEngine() throws SSLException;

    /**
     * Client-side engine for an outbound transport connection to hostname:port.
     */
    SSLEngine createClientTransportSslEngine(String hostname, int port) throws SSLException;
}
