package com.huawei.es.security.plugin;

import java.util.Collections;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsModule;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.junit.Test;

public class KerberosPluginTest {

    /**
     * The node validates its settings against the registered ones as SettingsModule does here,
     * and refuses to start on an unknown key.
     */
    @Test
    public void nodeWithTheKeysThePluginReadsAndTheDeprecatedOnesStarts() {
        Settings node = Settings.builder()
            .put("cookie.path", "/")
            .put("zk.client.timeout", 60000)
            .put("signer.secret.provider.zookeeper.session.timeout", 60000)
            .put("signer.secret.provider.zookeeper.connect.timeout", 30000)
            .put("authorization.zk.path", "/es/author/role")
            .put("author.collectionowner.zkpath", "/es/author/indexowner")
            .put("author.templateowner.zkpath", "/es/author/templateowner")
            .put("author.scriptowner.zkpath", "/es/author/scriptowner")
            .put("author.pipelineowner.zkpath", "/es/author/pipelineowner")
            .put("author.rollupowner.zkpath", "/es/author/rollupowner")
            .put("index.include.type.name", true)
            .put("search.rest.total.hits", true)
            .put("thread_pool.bulk.queue_size", 100)
            .build();
        KerberosPlugin plugin = new KerberosPlugin(node, null);
        new SettingsModule(node, plugin.getSettings(), Collections.emptyList(), Collections.emptySet());
    }

    /**
     * Transport client users add the plug-in so that its actions are known; the client's Guice
     * binds no AutoCreateIndex, so the plug-in must ask it for no service.
     */
    @Test
    public void transportClientWithThePluginIsBuilt() {
        Settings client = Settings.builder().put("elasticsearch_security_enable", true).build();
        try (TransportClient ignored = new PreBuiltTransportClient(client, KerberosPlugin.class)) {
            // Built: its Guice injector made every service the plug-ins asked for.
        }
    }
}
