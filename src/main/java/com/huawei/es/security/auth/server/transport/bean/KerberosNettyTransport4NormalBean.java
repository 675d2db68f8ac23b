/*
 * Groups the settings, version, thread pool, network service, page cache recycler, named writeable
 * registry and circuit breaker service into one holder, so they can travel as a single argument.
 * The values are set once in the constructor and are read afterwards only through the getters,
 * since the fields are private and no setter exists.
 */
package com.huawei.es.security.auth.server.transport.bean;

import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.threadpool.ThreadPool;

public class KerberosNettyTransport4NormalBean {
    private Settings settings;
    private Version version;
    private ThreadPool threadPool;
    private NetworkService networkService;
    private PageCacheRecycler pageCacheRecycler;
    private NamedWriteableRegistry namedWriteableRegistry;
    private CircuitBreakerService circuitBreakerService;

    /**
     * Stores each argument as given, with no null checks; a null argument comes back as null from
     * its getter.
     */
    public KerberosNettyTransport4NormalBean(Settings settings, Version version, ThreadPool threadPool,
                                             NetworkService networkService, PageCacheRecycler pageCacheRecycler,
                                             NamedWriteableRegistry namedWriteableRegistry,
                                             CircuitBreakerService circuitBreakerService) {
        this.settings = settings;
        this.version = version;
        this.threadPool = threadPool;
        this.networkService = networkService;
        this.pageCacheRecycler = pageCacheRecycler;
        this.namedWriteableRegistry = namedWriteableRegistry;
        this.circuitBreakerService = circuitBreakerService;
    }

    /**
     * The getters return the stored references themselves, so a mutable object such as the thread
     * pool is shared with every caller that reads it.
     */
    public Settings getSettings() {
        return settings;
    }

    public Version getVersion() {
        return version;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public NetworkService getNetworkService() {
        return networkService;
    }

    public PageCacheRecycler getPageCacheRecycler() {
        return pageCacheRecycler;
    }

    public NamedWriteableRegistry getNamedWriteableRegistry() {
        return namedWriteableRegistry;
    }

    public CircuitBreakerService getCircuitBreakerService() {
        return circuitBreakerService;
    }
}
