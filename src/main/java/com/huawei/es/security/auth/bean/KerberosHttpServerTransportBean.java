/*
 * Bundles the seven collaborators an Elasticsearch HTTP server transport is built from into one
 * object, so they travel as a single argument: settings, network service, big arrays, thread pool,
 * request dispatcher, named XContent registry and cluster settings. Each field is set only in the
 * constructor and there is no setter, so every getter returns the reference passed at
 * construction. No argument is checked, so a null passed in comes back unchanged from its getter.
 */
package com.huawei.es.security.auth.bean;

import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.threadpool.ThreadPool;

public class KerberosHttpServerTransportBean {
  private Settings settings;

  private NetworkService networkService;

  private BigArrays bigArrays;

  private ThreadPool threadPool;

  private NamedXContentRegistry namedXContentRegistry;

  private HttpServerTransport.Dispatcher dispatcher;

  private ClusterSettings clusterSettings;

  /**
   * KerberosHttpServerTransportBean
   *
   * @param settings
   * @param networkService
   * @param bigArrays
   * @param threadPool
   * @param dispatcher
   * @param namedXContentRegistry
   * @param clusterSettings
   */
  public KerberosHttpServerTransportBean(Settings settings, NetworkService networkService,
      BigArrays bigArrays, ThreadPool threadPool,
      HttpServerTransport.Dispatcher dispatcher,
      NamedXContentRegistry namedXContentRegistry, ClusterSettings clusterSettings) {
    // Callers pass the dispatcher before namedXContentRegistry, which is the reverse of the field
    // order; because the two types differ, a swapped call fails to compile.
    this.settings = settings;
    this.networkService = networkService;
    this.bigArrays = bigArrays;
    this.threadPool = threadPool;
    this.namedXContentRegistry = namedXContentRegistry;
    this.dispatcher = dispatcher;
    this.clusterSettings = clusterSettings;
  }

  /**
   * @return Settings
   */
  public Settings getSettings() {
    return settings;
  }

  /**
   * @return NetworkService
   */
  public NetworkService getNetworkService() {
    return networkService;
  }

  /**
   * @return BigArrays
   */
  public BigArrays getBigArrays() {
    return bigArrays;
  }

  /**
   * @return ThreadPool
   */
  public ThreadPool getThreadPool() {
    return threadPool;
  }

  /**
   * @return NamedXContentRegistry
   */
  public NamedXContentRegistry getNamedXContentRegistry() {
    return namedXContentRegistry;
  }

  /**
   * @return Dispatcher
   */
  public HttpServerTransport.Dispatcher getDispatcher() {
    // Returned as stored; this is the handler the transport hands incoming REST requests to.
    return dispatcher;
  }

  /**
   * @return ClusterSettings
   */
  public ClusterSettings getClusterSettings() {
    return clusterSettings;
  }
}
