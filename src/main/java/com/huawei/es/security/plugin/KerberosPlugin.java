/*
 * Elasticsearch plugin that puts a node into either a secured mode or a plain mode. The mode comes
 * from elasticsearch_security_enable, read once in the constructor and kept in static flags that
 * other classes read. In secured mode it registers SPNEGO HTTP and netty transports, a transport
 * interceptor, an authorization-backed action filter and three realm and token actions. It also
 * builds a Solr ZooKeeper client for the cache manager and a Curator client for the token signer's
 * secret provider. In plain mode it registers the "for normal" transport variants and a simpler
 * filter. createComponents fills the fields that the transport suppliers, interceptor, filters and
 * index listener read later, so they depend on it having run first.
 */
package com.huawei.es.security.plugin;

import com.google.common.collect.Lists;
import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.audit.impl.AuditLogImpl;
import com.huawei.es.security.auth.bean.KerberosHttpServerTransportBean;
import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.auth.server.KerberosHttpServerTransport;
import com.huawei.es.security.auth.server.KerberosHttpServerTransport4Normal;
import com.huawei.es.security.auth.server.transport.KerberosNettyTransport;
import com.huawei.es.security.auth.server.transport.KerberosNettyTransport4Normal;
import com.huawei.es.security.auth.server.transport.KerberosTransportInterceptor;
import com.huawei.es.security.auth.server.transport.KerberosTransportInterceptor4Normal;
import com.huawei.es.security.auth.server.transport.actions.AuthenticateAction;
import com.huawei.es.security.auth.server.transport.actions.GetTokenAction;
import com.huawei.es.security.auth.server.transport.actions.ServerRealmAction;
import com.huawei.es.security.auth.server.transport.actions.TransportAuthenticateAction;
import com.huawei.es.security.auth.server.transport.actions.TransportGetTokenAction;
import com.huawei.es.security.auth.server.transport.actions.TransportServerRealmAction;
import com.huawei.es.security.auth.server.transport.authz.AuthorizationService;
import com.huawei.es.security.auth.server.transport.authz.PrivilegeHelper;
import com.huawei.es.security.auth.server.transport.bean.KerberosNettyTransport4NormalBean;
import com.huawei.es.security.auth.server.transport.filter.TransportNormalFilter;
import com.huawei.es.security.auth.server.transport.filter.TransportSecurityFilter;
import com.huawei.es.security.auth.server.transport.listener.SecurityIndexEventListener;
import com.huawei.es.security.auth.signer.Signer;
import com.huawei.es.security.auth.signer.SignerSecretProvider;
import com.huawei.es.security.auth.signer.ZKSignerSecretProvider;
import com.huawei.es.security.author.cache.CacheManager;
import com.huawei.es.security.author.handler.BulkSizeChecker;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AutoCreateIndexChecker;
import com.huawei.es.security.author.tool.GroupCacheTimeSetting;
import com.huawei.es.security.cluster.ClusterStateManager;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.ratelimiter.RateLimiterHandler;
import com.huawei.es.security.rest.EncryptPwdRestHandler;
import com.huawei.es.security.rest.GroupInfoRestHandler;
import com.huawei.es.security.rest.IndexOwnerRestHandler;
import com.huawei.es.security.rest.NodeHealthRestHandler;
import com.huawei.es.security.settings.CompatibilitySettings;
import com.huawei.es.security.ssl.HwSslKeyStore;
import com.huawei.es.security.ssl.HwSslKeyStoreImpl;
import com.huawei.es.security.util.ZkAclUtil;
import com.huawei.solr.security.author.bean.ManagerException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.imps.DefaultACLProvider;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.SetOnce;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.data.ACL;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.Version;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.Lifecycle;
import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.component.LifecycleListener;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.indices.SystemIndexDescriptor;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SystemIndexPlugin;
import org.elasticsearch.repositories.RepositoriesService;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.RemoteClusterService;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.transport.TransportService;
import org.elasticsearch.watcher.ResourceWatcherService;

/**
 * Elasticsearch builds an instance through the (Settings, Path) constructor. The flags and names
 * it writes are static and shared by the whole JVM, so the last instance constructed decides what
 * the static getters return.
 */
public class KerberosPlugin extends Plugin implements NetworkPlugin, ActionPlugin, SystemIndexPlugin {

    /**
     * Starts as true and keeps that value only until a constructor overwrites it from
     * elasticsearch_security_enable, which is read there with a default of false.
     */
    private static boolean kerberosEnable = true;

    /**
     * Both SSL flags are set in the constructor from security.ssl.http.enabled and
     * security.ssl.transport.enabled, each read with a default of false.
     */
    private static boolean restSslEnable = false;

    private static boolean transportSslEnable = false;

    /**
     * Shared by every instance. It is initialized only from initZkClient, with the ZooKeeper
     * client, the settings and the security index manager, so on a plain node this plugin never
     * initializes it.
     */
    public static final CacheManager CACHE_MANAGER = new CacheManager();

    private static final Logger LOG = Loggers.getLogger(KerberosPlugin.class, "KerberosPlugin");

    private static final String ELASTICSEARCH_SECURITY_ENABLE = "elasticsearch_security_enable";

    private static final String ELASTICSEARCH_INDEXCHECK_ENABLE = "elasticsearch_indexcheck_enable";

    private static final String MUTI_SERVICE_NAME = "muti.cluster.service.name";

    private static final String MUTI_GROUP_NAME = "muti.cluster.group.name";

    private static final String MULTI_CLUSTER_SUPERGROUP_NAME = "multi.cluster.supergroup.name";

    /**
     * Transport names come in pairs, one for secured and one for plain mode. The value
     * additionalSettings writes to http.type or transport.type must be a key that
     * getHttpTransports or getTransports puts in its map for the same mode.
     */
    private static final String NETTY_HTTP_FOR_NORMAL_TRANSPORT_NAME = "hw_httptransport_netty4_for_normal";

    private static final String NETTY_TRANSPORT_FOR_NORMAL_TRANSPORT_NAME = "hw_transport_netty4_for_normal";

    private static final String NETTY_HTTP_TRANSPORT_NAME = "hw_httptransport_netty4";

    private static final String NETTY_TRANSPORT_NAME = "hw_transport_netty4";

    /**
     * The Setting objects register keys so the node accepts them in its configuration. The
     * constructor and other methods mostly read the raw values with settings.get by key rather
     * than through these objects.
     */
    private static final Setting<Boolean> SETTING_ELASTICSEARCH_SECURITY_ENABLE = Setting.boolSetting(
        ELASTICSEARCH_SECURITY_ENABLE, false, Setting.Property.NodeScope);

    private static final Setting<Boolean> SETTING_ELASTICSEARCH_INDEXCHECK_ENABLE = Setting.boolSetting(
        ELASTICSEARCH_INDEXCHECK_ENABLE, false, Setting.Property.NodeScope);

    private static final Setting<Boolean> SETTING_ELASTICSEARCH_RANGER_AUTHORIZATION_ENABLE = Setting.boolSetting(
        "elasticsearch.ranger.authorization.enable", true, Setting.Property.NodeScope);

    private static final Setting<String> PRIVDER_ZOOKEEPER_AUTH_TYPE = Setting.simpleString("signer.secret.provider" +
        ".zookeeper.auth.type", Setting.Property.NodeScope);

    private static final Setting<String> SETTING_MUTI_SERVICE_NAME = Setting.simpleString(MUTI_SERVICE_NAME,
        Setting.Property.NodeScope);

    private static final Setting<String> SETTING_MULTI_SUPERGROUP_NAME = Setting.simpleString(
        MULTI_CLUSTER_SUPERGROUP_NAME, Setting.Property.NodeScope);

    private static final Setting<String> SETTING_MUTI_GROUP_NAME = Setting.simpleString(MUTI_GROUP_NAME,
        Setting.Property.NodeScope);

    /**
     * The same key is read again by its raw string in createCuratorClient, defaulting to
     * localhost:2181, and in setParameter, with no default.
     */
    private static final Setting<String> ZOOKEEPER_URL = Setting.simpleString("signer.secret.provider.zookeeper"
        + ".connection.string", Setting.Property.NodeScope);

    private static final Setting<String> SIGNER_PROVIDER_ZOOKEEPER_PATH = Setting.simpleString("signer.secret"
        + ".provider.zookeeper.path", Setting.Property.NodeScope);

    private static final Setting<String> AUTH_KERBEROS_KEYTAB_VALUE = Setting.simpleString("signer.secret.provider.zookeeper.kerberos.keytab", Setting.Property.NodeScope);

    private static final Setting<String> AUTH_KERBEROS_ZOOKEEPER_PRINCIPAL = Setting.simpleString("signer.secret.provider.zookeeper.kerberos.principal", Setting.Property.NodeScope);

    private static final Setting<String> TYPE_KEYTAB = Setting.simpleString("kerberos.keytab", Setting.Property.NodeScope);

    private static final Setting<String> AUTH_TYPE = Setting.simpleString("type", Setting.Property.NodeScope);

    /**
     * Seconds, default 3600, and validation rejects values below 0. createComponents reads the raw
     * string itself and multiplies it by 1000 to get milliseconds.
     */
    private static final Setting<Long> TOKEN_VALIDITY = Setting.longSetting("token.validity", 3600L, 0L, Setting.Property.NodeScope);

    private static final Setting<String> CUSTOMIZED_AUTHORIZED_PATTERN2IMPLEMENTCLASSNAME_MAPPING = Setting.simpleString("customized.authorize.pattern2implementClassName.mapping", Setting.Property.NodeScope);

    private static final Setting<Boolean> AUTH_WITH_SECURITY_INFO_INDEX = Setting.boolSetting("auth.with" +
        ".security.info.index", false, Setting.Property.NodeScope);

    public static final Setting<Boolean> STORE_SECURITY_INFO = Setting.boolSetting("store.security.info", true,
        Setting.Property.NodeScope);

    /**
     * Set only in secured mode by createComponents. SetOnce throws if it is set a second time, and
     * get() returns null until it has been set.
     */
    private final SetOnce<Signer> signer = new SetOnce<>();

    /**
     * Static so other classes reach them through the getters. Each is null when its key is absent
     * from the settings.
     */
    private static String serviceName;

    private static String defaultGroupName;

    private static String supergroupName;

    private Settings settings;

    /**
     * True when client.type equals "transport". In that mode no node transport, transport
     * interceptor, Guice service or index listener is registered.
     */
    private final boolean isTransportClientMode;

    private Path configPath;

    private AuthorizationService authzService;

    private ClusterService clusterService;

    private AuditLog auditLog;

    private SolrZkClient zkClient;

    private String zkServer;

    /**
     * Milliseconds for the Solr ZooKeeper client. setParameter overwrites it from
     * zk.client.timeout, whose default there is also 90000.
     */
    private int timeOut = 90000;

    /**
     * Volatile because createComponents writes it and getActionFilters reads it later. Only the
     * filter that matches the mode is ever assigned; the other stays null.
     */
    private volatile TransportSecurityFilter transportSecurityFilter;

    private volatile TransportNormalFilter transportNormalFilter;

    private HwSslKeyStore hwSslKeyStore;

    /**
     * Built on an empty thread context instead of using the resolver passed to createComponents.
     * It is handed to the audit log and to the plain-mode filter.
     */
    private IndexNameExpressionResolver resolver = new IndexNameExpressionResolver(new ThreadContext(
        Settings.EMPTY));

    /**
     * createComponents registers it as a cluster state listener. It is shared with both HTTP
     * transports, the alias resolver and the node health handler, so all of them read the same
     * tracked state.
     */
    private final ClusterStateManager clusterStateManager = new ClusterStateManager();

    private SecurityIndexManager securityIndexManager;



    /**
     * Static so transports, filters and handlers elsewhere can branch on the mode. Before any
     * plugin instance is constructed it returns true.
     */
    public static boolean isKerberosEnable() {
        return kerberosEnable;
    }

    public static boolean isRestSslEnable() {
        return restSslEnable;
    }

    public static boolean isTransportSslEnable() {
        return transportSslEnable;
    }

    /**
     * Fixes the mode flags first, so getSettings, additionalSettings and the component methods all
     * see the final mode. The key store is built only when security is on; on a plain node
     * hwSslKeyStore stays null and only secured branches pass it on.
     */
    public KerberosPlugin(Settings settings, Path configPath) {
        this.settings = settings;
        this.configPath = configPath;
        kerberosEnable = settings.getAsBoolean(ELASTICSEARCH_SECURITY_ENABLE, false);
        restSslEnable = settings.getAsBoolean("security.ssl.http.enabled", false);
        transportSslEnable = settings.getAsBoolean("security.ssl.transport.enabled", false);
        // Any client.type other than "transport", including an absent key, means node mode.
        this.isTransportClientMode = "transport".equals(settings.get(Client.CLIENT_TYPE_SETTING_S.getKey()));
        serviceName = settings.get(MUTI_SERVICE_NAME);
        defaultGroupName = settings.get(MUTI_GROUP_NAME);
        supergroupName = settings.get(MULTI_CLUSTER_SUPERGROUP_NAME);
        LOG.info("The serviceNames is {}, the default group name is {},supergroup name is {}.",
            serviceName, defaultGroupName, supergroupName);
        if (isKerberosEnable()) {
            hwSslKeyStore = new HwSslKeyStoreImpl(settings, this.configPath);
        }
        CompatibilitySettings.initSettings(settings);
    }

    public static String getServiceName() {
        return serviceName;
    }

    public static String getDefaultGroupName() {
        return defaultGroupName;
    }

    public static String getSupergroupName() {
        return supergroupName;
    }

    /**
     * Every key a node may carry in its configuration has to be returned here, or the node rejects
     * the unknown key at startup. The list is rebuilt on each call, and CompatibilitySettings
     * receives it last, after every group has been appended.
     */
    @Override
    public List<Setting<?>> getSettings() {
        List<Setting<?>> settingsList = new ArrayList<>();
        settingsList.add(SETTING_ELASTICSEARCH_SECURITY_ENABLE);
        settingsList.add(SETTING_ELASTICSEARCH_INDEXCHECK_ENABLE);
        settingsList.add(SETTING_ELASTICSEARCH_RANGER_AUTHORIZATION_ENABLE);
        settingsList.add(SETTING_MUTI_SERVICE_NAME);
        settingsList.add(SETTING_MULTI_SUPERGROUP_NAME);
        settingsList.add(SETTING_MUTI_GROUP_NAME);
        settingsList.add(PRIVDER_ZOOKEEPER_AUTH_TYPE);
        settingsList.add(ZOOKEEPER_URL);
        settingsList.add(SIGNER_PROVIDER_ZOOKEEPER_PATH);
        settingsList.add(AUTH_KERBEROS_KEYTAB_VALUE);
        settingsList.add(AUTH_KERBEROS_ZOOKEEPER_PRINCIPAL);
        settingsList.add(AUTH_TYPE);
        settingsList.add(AUTH_WITH_SECURITY_INFO_INDEX);
        settingsList.add(TOKEN_VALIDITY);
        settingsList.add(TYPE_KEYTAB);
        settingsList.add(CUSTOMIZED_AUTHORIZED_PATTERN2IMPLEMENTCLASSNAME_MAPPING);
        settingsList.add(BulkSizeChecker.BULK_SIZE_LIMIT);
        settingsList.add(RateLimiterHandler.RATE_LIMITER_SWITCH);
        settingsList.add(RateLimiterHandler.PERMITS_NODE_PER_SECOND);
        settingsList.add(RateLimiterHandler.PERMITS_CLIENT_PER_SECOND);
        settingsList.add(KerberosTransportInterceptor.SKIP_CHECK_TOKEN);
        settingsList.add(GroupCacheTimeSetting.GROUP_MAPPING_CACHE_TIMEOUT);
        settingsList.add(STORE_SECURITY_INFO);
        addSecurityHttpSslSettings(settingsList);
        addSecurityTransportSslSettings(settingsList);
        addKernelRemovedSettings(settingsList);
        addDirectlyReadSettings(settingsList);
        CompatibilitySettings.setSettings(settingsList);
        return settingsList;
    }

    /** 添加kernel移除的配置 */
    private void addKernelRemovedSettings(List<Setting<?>> settingsList) {
        // Each key is an int with default 1 and minimum 1, marked Deprecated. A configuration that
        // still names it is accepted with a deprecation warning instead of being rejected as
        // unknown.
        settingsList.add(Setting.intSetting("thread_pool.index.size", 1, 1, Setting.Property.NodeScope, Setting.Property.Deprecated));
        settingsList.add(Setting.intSetting("thread_pool.index.queue_size", 1, 1, Setting.Property.NodeScope, Setting.Property.Deprecated));
        settingsList.add(Setting.intSetting("thread_pool.bulk.size", 1, 1, Setting.Property.NodeScope, Setting.Property.Deprecated));
        settingsList.add(Setting.intSetting("thread_pool.bulk.queue_size", 1, 1, Setting.Property.NodeScope, Setting.Property.Deprecated));
    }

    /**
     * Keys that their readers take straight from the node settings, registered with the defaults
     * those readers use.
     */
    private void addDirectlyReadSettings(List<Setting<?>> settingsList) {
        settingsList.add(Setting.simpleString(KerberosHandler.COOKIE_PATH, Setting.Property.NodeScope));
        // The default of 90000 equals the one setParameter falls back to for the Solr ZooKeeper
        // client.
        settingsList.add(Setting.intSetting("zk.client.timeout", 90000, Setting.Property.NodeScope));
        // The session default of 60000 and the connect default of 30000 below equal the fallbacks
        // that createCuratorClient parses.
        settingsList.add(Setting.intSetting("signer.secret.provider.zookeeper.session.timeout", 60000,
            Setting.Property.NodeScope));
        settingsList.add(Setting.intSetting("signer.secret.provider.zookeeper.connect.timeout", 30000,
            Setting.Property.NodeScope));
        settingsList.add(Setting.simpleString("authorization.zk.path",
            AuthorityConstants.ES_AUTHORIZATION_ZK_PATH_DEFAULT, Setting.Property.NodeScope));
        settingsList.add(Setting.simpleString("author.collectionowner.zkpath",
            AuthorityConstants.ES_AUTHOR_INDEXOWNER_ZKPATH_DEFAULT, Setting.Property.NodeScope));
        settingsList.add(Setting.simpleString("author.templateowner.zkpath",
            AuthorityConstants.ES_AUTHOR_TEMPLATE_OWNER_ZKPATH_DEFAULT, Setting.Property.NodeScope));
        settingsList.add(Setting.simpleString("author.scriptowner.zkpath",
            AuthorityConstants.ES_AUTHOR_SCRIPT_OWNER_ZKPATH_DEFAULT, Setting.Property.NodeScope));
        settingsList.add(Setting.simpleString("author.pipelineowner.zkpath",
            AuthorityConstants.ES_AUTHOR_PIPELINE_OWNER_ZKPATH_DEFAULT, Setting.Property.NodeScope));
        settingsList.add(Setting.simpleString("author.rollupowner.zkpath",
            AuthorityConstants.ES_AUTHOR_ROLLUP_OWNER_ZKPATH_DEFAULT, Setting.Property.NodeScope));
    }

    /**
     * The Filtered property keeps these values, including the key store and trust store passwords,
     * out of settings shown through the REST API. The protocol and cipher lists default to empty,
     * and Function.identity keeps each entry exactly as written.
     */
    private void addSecurityHttpSslSettings(List<Setting<?>> sslSettings) {
        sslSettings.add(Setting.boolSetting("security.ssl.http.enabled", false, Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.listSetting("security.ssl.http.enabled_protocols",
            Collections.emptyList(), Function.identity(), Setting.Property.NodeScope));
        sslSettings.add(Setting.listSetting("security.ssl.http.enabled_ciphers", Collections.emptyList(),
            Function.identity(), Setting.Property.NodeScope));
        sslSettings.add(Setting.simpleString("security.ssl.http.pemcert_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.pemkey_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.pemtrustedcas_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.keystore_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.keystore_type", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.keystore_password", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.truststore_password", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.truststore_type", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.truststore_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.http.keystore_alias", Setting.Property.NodeScope,
            Setting.Property.Filtered));
    }

    private void addSecurityTransportSslSettings(List<Setting<?>> sslSettings) {
        sslSettings.add(Setting.simpleString("security.ssl.transport.keystore_filepath",
            Setting.Property.NodeScope, Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.keystore_type", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.keystore_password", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.truststore_password", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.truststore_type", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.truststore_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.keystore_alias", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.boolSetting("security.ssl.transport.enabled", true, Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.listSetting("security.ssl.transport.enabled_protocols",
            Collections.emptyList(), Function.identity(), Setting.Property.NodeScope));
        sslSettings.add(Setting.listSetting("security.ssl.transport.enabled_ciphers", Collections.emptyList(),
            Function.identity(), Setting.Property.NodeScope));
        sslSettings.add(Setting.boolSetting("security.ssl.transport.enforce_hostname_verification", true,
            Setting.Property.NodeScope, Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.pemcert_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.pemkey_filepath", Setting.Property.NodeScope,
            Setting.Property.Filtered));
        sslSettings.add(Setting.simpleString("security.ssl.transport.pemtrustedcas_filepath",
            Setting.Property.NodeScope, Setting.Property.Filtered));
    }

    /**
     * The http.type and transport.type chosen here must equal the keys that getHttpTransports and
     * getTransports register for the same mode, or the node finds no transport with that name. A
     * transport client registers no node transport and keeps the default transport.type.
     */
    @Override
    public Settings additionalSettings() {
        Settings.Builder builder = Settings.builder();
        // Worked cases: a secured node gets transport.type hw_transport_netty4 and http.type
        // hw_httptransport_netty4. A plain transport client gets only http.type
        // hw_httptransport_netty4_for_normal.
        if (!isTransportClientMode) {
            builder.put("transport.type",
                isKerberosEnable() ? NETTY_TRANSPORT_NAME : NETTY_TRANSPORT_FOR_NORMAL_TRANSPORT_NAME);
        }
        if (!isKerberosEnable()) {
            builder.put("http.type", NETTY_HTTP_FOR_NORMAL_TRANSPORT_NAME);
            return builder.build();
        }
        builder.put("http.type", NETTY_HTTP_TRANSPORT_NAME);
        return builder.build();
    }

    /**
     * Registers exactly one supplier, under the name additionalSettings put in http.type. The
     * lambdas read clusterService, zkClient, signer and securityIndexManager when the node invokes
     * the supplier, not now. Those fields must already be filled by createComponents at that
     * point, or clusterService.getClusterSettings() meets a null.
     */
    @Override
    public Map<String, Supplier<HttpServerTransport>> getHttpTransports(Settings settings, ThreadPool threadPool,
        BigArrays bigArrays, PageCacheRecycler pageCacheRecycler, CircuitBreakerService circuitBreakerService,
        NamedXContentRegistry xContentRegistry, NetworkService networkService, HttpServerTransport.Dispatcher dispatcher, ClusterSettings clusterSettings) {
        final Map<String, Supplier<HttpServerTransport>> httpTransports = new HashMap<>(1);
        if (isKerberosEnable()) {
            LOG.info("Add SPNEGO netty transport HTTP.");
            httpTransports.put(NETTY_HTTP_TRANSPORT_NAME, () -> new KerberosHttpServerTransport(
                hwSslKeyStore,zkClient,clusterStateManager,new KerberosHttpServerTransportBean(settings, networkService, bigArrays, threadPool,
                dispatcher, xContentRegistry, clusterService.getClusterSettings()), signer.get(),securityIndexManager));
        } else {
            LOG.info("Add SPNEGO netty transport HTTP for normal model.");
            httpTransports.put(NETTY_HTTP_FOR_NORMAL_TRANSPORT_NAME, () -> new KerberosHttpServerTransport4Normal(settings,
                networkService, bigArrays, threadPool, xContentRegistry, dispatcher, clusterStateManager,
                clusterService.getClusterSettings()));
        }
        return httpTransports;
    }

    /**
     * Mirrors getHttpTransports for transport.type, with one supplier under the name
     * additionalSettings chose. Both branches build the same bean with Version.CURRENT. The
     * secured branch also passes the key store, ZooKeeper client, audit log and security index
     * manager, each read when the supplier runs.
     */
    @Override
    public Map<String, Supplier<Transport>> getTransports(Settings settings, ThreadPool threadPool,
        PageCacheRecycler pageCacheRecycler, CircuitBreakerService circuitBreakerService,
        NamedWriteableRegistry namedWriteableRegistry, NetworkService networkService) {
        // A transport client gets no custom transport, which matches additionalSettings leaving
        // transport.type unset in that mode.
        if (isTransportClientMode) {
            return Collections.emptyMap();
        }
        Map<String, Supplier<Transport>> transports = new HashMap<>(1);
        if (isKerberosEnable()) {
            transports.put(NETTY_TRANSPORT_NAME,
                () -> new KerberosNettyTransport(
                    new KerberosNettyTransport4NormalBean(settings, Version.CURRENT, threadPool,
                        networkService, pageCacheRecycler, namedWriteableRegistry, circuitBreakerService),
                    hwSslKeyStore,zkClient,auditLog,clusterService,securityIndexManager)
            );
        } else {
            transports.put(NETTY_TRANSPORT_FOR_NORMAL_TRANSPORT_NAME,
                () -> new KerberosNettyTransport4Normal(
                    new KerberosNettyTransport4NormalBean(settings, Version.CURRENT, threadPool,
                        networkService, pageCacheRecycler, namedWriteableRegistry, circuitBreakerService),
                    clusterService)
            );
        }
        return transports;
    }

    @Override
    public void close() {
    }

    /**
     * Order matters here. The cluster state manager is hooked up and the audit log built first,
     * then the security index manager, because initZkClient passes it to the cache manager and
     * PrivilegeHelper needs both it and the ZooKeeper client. In plain mode the method stops after
     * creating the normal filter and returns an empty list, so no authorization service, ZooKeeper
     * client or signer is created.
     */
    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
        ResourceWatcherService resourceWatcherService, ScriptService scriptService,
        NamedXContentRegistry xContentRegistry,
        Environment environment, NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
        IndexNameExpressionResolver indexNameExpressionResolver,
        Supplier<RepositoriesService> repositoriesServiceSupplier) {
        // Static hooks: the alias resolver receives the node client and the shared cluster state
        // manager for later lookups.
        Alias2IndexTurner.setRpcClient(client);
        this.clusterService = clusterService;
        clusterService.addListener(clusterStateManager);
        Alias2IndexTurner.setClusterStateManager(clusterStateManager);
        List<Object> components = new ArrayList<>();
        auditLog = new AuditLogImpl(settings, threadPool, resolver,clusterService);
        // It is built in both modes and listens to cluster state changes, but only the secured
        // transports, the cache manager and PrivilegeHelper receive it.
        securityIndexManager = new SecurityIndexManager(client, clusterService);
        clusterService.addListener(securityIndexManager);
        if (!isKerberosEnable()) {
            transportNormalFilter = new TransportNormalFilter(threadPool.getThreadContext(), resolver, auditLog);
            return components;
        }
        initZkClient();
        PrivilegeHelper prvHelper = new PrivilegeHelper(clusterService, threadPool.getThreadContext(),
            securityIndexManager, zkClient, auditLog);
        authzService = new AuthorizationService(threadPool, settings, configPath, prvHelper, auditLog);
        // The security filter wraps the authorization service, whose privilege checks go through
        // the PrivilegeHelper built just above.
        transportSecurityFilter = new TransportSecurityFilter(threadPool, authzService);
        components.add(authzService);
        GroupCacheTimeSetting.init(settings, clusterService.getClusterSettings());
        // The raw seconds are multiplied by 1000: token.validity 3600 gives 3,600,000 ms, and an
        // absent key falls back to the string 36000, giving 36,000,000 ms. A non-numeric value
        // throws NumberFormatException.
        long validity = Long.parseLong(settings.get("token.validity", "36000")) * 1000L;
        SignerSecretProvider signerSecretProvider = new ZKSignerSecretProvider(settings, validity,
            createCuratorClient(settings));
        signerSecretProvider.init(validity);
        Signer signer = new Signer(signerSecretProvider);
        // Stored in the SetOnce so the HTTP supplier and the transport interceptor can read it. It
        // is also returned as a component, so the node makes it available for injection.
        this.signer.set(signer);
        components.add(signer);
        return components;
    }

    /**
     * Builds and starts a Curator client for the signer's secret provider. The retry policy starts
     * from a 1000 ms base sleep and allows up to 3 retries. Only an auth.type exactly equal to
     * "sasl", case-sensitive, selects the owner ACL provider; any other value, including the
     * default "none", uses Curator's default provider. Non-numeric timeouts throw
     * NumberFormatException, and the method is protected so a subclass can supply its own client.
     */
    protected CuratorFramework createCuratorClient(Settings settings)
        throws SecurityException, NullPointerException, IllegalArgumentException {
        String connectionString = settings.get("signer.secret.provider.zookeeper.connection.string", "localhost" +
            ":2181");
        ExponentialBackoffRetry retry = new ExponentialBackoffRetry(1000, 3);
        ACLProvider aclProvider;
        String authType = settings.get("signer.secret.provider.zookeeper.auth.type", "none");
        if ("sasl".equals(authType)) {
            aclProvider = new SASLOwnerACLProvider();
        } else {
            LOG.info("Connecting to ZooKeeper without authentication");
            aclProvider = new DefaultACLProvider();
        }
        int sessionTimeout = Integer.parseInt(settings.get("signer.secret.provider.zookeeper.session.timeout",
            "60000"));
        int connectTimeout = Integer.parseInt(settings.get("signer.secret.provider.zookeeper.connect.timeout",
            "30000"));
        CuratorFramework cf = CuratorFrameworkFactory.builder().connectString(connectionString)
            .retryPolicy(retry).aclProvider(aclProvider).sessionTimeoutMs(sessionTimeout)
            .connectionTimeoutMs(connectTimeout).build();
        cf.start();
        return cf;
    }

    /**
     * Returns one list for every path and as the default, so each znode Curator creates gets the
     * same ACL. The list is built once, in the constructor, from ZkAclUtil's super-user entries
     * for SYSTEM_REALM.
     */
    private static class SASLOwnerACLProvider implements ACLProvider {
        private final List<ACL> saslACL = new ArrayList<>();

        private SASLOwnerACLProvider() {
            ZkAclUtil.addSuperUserACLs(this.saslACL, ZkAclUtil.SYSTEM_REALM);
        }

        @Override
        public List<ACL> getDefaultAcl() {
            return saslACL;
        }

        @Override
        public List<ACL> getAclForPath(String path) {
            return saslACL;
        }

    }

    /**
     * Returns at most one interceptor: none for a transport client, the secured one in secured
     * mode, and the plain one otherwise.
     */
    @Override
    public List<TransportInterceptor> getTransportInterceptors(NamedWriteableRegistry namedWriteableRegistry,
        ThreadContext threadContext) {
        List<TransportInterceptor> interceptors = new ArrayList<>(1);
        if (isTransportClientMode) {
            return Collections.emptyList();
        }
        if (isKerberosEnable()) {
            // The secured interceptor takes clusterService, auditLog and the signer as they are at
            // this call, all of them assigned in createComponents. Any exception while building it
            // is rethrown as an ElasticsearchException with a fixed message.
            try {
                interceptors.add(new KerberosTransportInterceptor(settings, threadContext, clusterService,
                    auditLog, signer.get()));
            } catch (Exception e) {
                throw new ElasticsearchException("Unable to generate KerberosTransportInterceptor.");
            }
        } else {
            interceptors.add(new KerberosTransportInterceptor4Normal(threadContext, clusterService));
        }
        return interceptors;
    }

    /**
     * The same four handlers are registered in every mode, secured or plain, node or client. Only
     * the health handler shares state with the plugin, through the cluster state manager.
     */
    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
        ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
        IndexNameExpressionResolver indexNameExpressionResolver, Supplier<DiscoveryNodes> nodesInCluster) {
        List<RestHandler> handlers = Lists.newArrayList();
        handlers.add(new GroupInfoRestHandler());
        handlers.add(new IndexOwnerRestHandler());
        handlers.add(new NodeHealthRestHandler(clusterStateManager));
        handlers.add(new EncryptPwdRestHandler());
        return handlers;
    }

    /**
     * Attaches the security listener to each index module only on a secured node. The listener
     * uses the auditLog and clusterService fields that createComponents assigned.
     */
    @Override
    public void onIndexModule(IndexModule indexModule) {
        if (!isKerberosEnable() || isTransportClientMode) {
            return;
        }
        SecurityIndexEventListener listener = new SecurityIndexEventListener(auditLog, clusterService);
        indexModule.addIndexEventListener(listener);
    }

    /**
     * Declares .security_info as the only system index, in every mode.
     */
    @Override
    public Collection<SystemIndexDescriptor> getSystemIndexDescriptors(Settings settings) {
        return Collections.singletonList(
            new SystemIndexDescriptor(".security_info", "System indices for security.")
        );
    }

    /**
     * Worked cases: a secured node gets [transportSecurityFilter]; a secured transport client gets
     * an empty list; plain mode, client or not, gets [transportNormalFilter]. Both filters come
     * from createComponents, so if it has not run the added entry is null.
     */
    @Override
    public List<ActionFilter> getActionFilters() {
        List<ActionFilter> filters = new ArrayList<>(1);
        if (isKerberosEnable() && !isTransportClientMode) {
            filters.add(transportSecurityFilter);
        }
        if (!isKerberosEnable()) {
            filters.add(transportNormalFilter);
        }
        return filters;
    }

    /**
     * GuiceHolder is registered only in plain mode; on a secured node its static getters keep
     * returning null. A transport client gets no services: it binds neither AutoCreateIndex nor
     * RepositoriesService.
     */
    @Override
    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        if (isTransportClientMode) {
            return Collections.emptyList();
        }
        List<Class<? extends LifecycleComponent>> services = new ArrayList<>(2);
        services.add(AutoCreateIndexChecker.class);
        if (!isKerberosEnable()) {
            services.add(GuiceHolder.class);
        }
        return services;
    }

    public static class GuiceHolder implements LifecycleComponent {

        private static RepositoriesService repositoriesService;

        private static RemoteClusterService remoteClusterService;

        @Inject
        public GuiceHolder(RepositoriesService repositoriesService, TransportService transportService) {
            GuiceHolder.repositoriesService = repositoriesService;
            GuiceHolder.remoteClusterService = transportService.getRemoteClusterService();
        }

        public static RepositoriesService getRepositoriesService() {
            return repositoriesService;
        }

        public static RemoteClusterService getRemoteClusterService() {
            return remoteClusterService;
        }

        @Override
        public void close() {
        }

        @Override
        public Lifecycle.State lifecycleState() {
            return null;
        }

        @Override
        public void addLifecycleListener(LifecycleListener listener) {
        }

        @Override
        public void removeLifecycleListener(LifecycleListener listener) {
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }

    /**
     * The connection-string setting is used first. Only when that key is absent does it fall back
     * to the zkHost system property, and a null or empty fallback throws IllegalArgumentException.
     * An empty string in the setting itself is kept as it is. zk.client.timeout is parsed as
     * milliseconds, 90000 when absent.
     */
    private void setParameter() {
        this.zkServer = this.settings.get("signer" +
            ".secret.provider.zookeeper.connection.string");
        if (null == this.zkServer) {
            this.zkServer = System.getProperty("zkHost");
            if (null == this.zkServer || this.zkServer.isEmpty()) {
                throw new IllegalArgumentException("zkHost:" + this.zkServer + " is illegal.");
            }
        }
        this.timeOut = Integer.parseInt(this.settings.get("zk.client.timeout", "90000"));
    }

    /**
     * A ManagerException from creating the Solr ZooKeeper client or from initializing the cache
     * manager is logged, wrapped again, caught by the outer block and turned into an
     * ElasticsearchException. The IllegalArgumentException from setParameter, and a
     * NumberFormatException from the timeout, are not caught here and reach createComponents
     * unchanged.
     */
    private void initZkClient() throws ElasticsearchException {
        try {
            this.setParameter();

            try {
                this.zkClient = ZkAclUtil.createSolrZkClient(this.zkServer, this.timeOut);
                // The cache manager is initialized only after the client exists. It receives the
                // security index manager that createComponents built before calling this method.
                CACHE_MANAGER.init(this.zkClient, this.settings, securityIndexManager);
            } catch (ManagerException e) {
                LOG.error("start authorization handler failed.");
                throw new ManagerException(e);
            }

            LOG.info("init authorization handler success.");
        } catch (ManagerException e) {
            LOG.error("failed to init initZkClient because : ", e);
            throw new ElasticsearchException("Unable to init zookeeper client.");
        }
    }

    /**
     * Registers the realm, token and authenticate transport actions only in secured mode, so a
     * plain node has none of these action names.
     */
    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        if (!isKerberosEnable()) {
            return Collections.emptyList();
        }
        return Arrays.asList(new ActionHandler<>(ServerRealmAction.INSTANCE, TransportServerRealmAction.class),
            new ActionHandler<>(GetTokenAction.INSTANCE, TransportGetTokenAction.class),
            new ActionHandler<>(AuthenticateAction.INSTANCE, TransportAuthenticateAction.class)
        );
    }


}
