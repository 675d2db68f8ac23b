package com.huawei.es.security.auth.server.transport.authz;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.author.tool.AuthorityConstants;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.action.main.MainRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthorizationServiceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final ThreadPool threadPool = new ThreadPool(Settings.builder().put("node.name", "test").build());

    @After
    public void stopThreadPool() {
        ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
    }

    /**
     * actions.yml in the module is read again when it changes, also after a save that could not be
     * read: the fixed file that follows is taken.
     */
    @Test
    public void actionsFileIsReloadedAfterAnUnreadableSave() throws Exception {
        Path actions = Files.createDirectories(home.getRoot().toPath().resolve("modules").resolve("zz-kerberos-http"))
            .resolve("actions.yml");
        write(actions, "EmptyPermission.none:\n  - \"cluster:token/get\"\n");
        AuthorityConstants.setSettings(Settings.builder().put("elasticsearch.ranger.authorization.enable", false)
            .build());
        AuthorizationService service = new AuthorizationService(threadPool,
            Settings.builder().put("path.home", home.getRoot().toString()).build(), null,
            new PrivilegeHelper(null, threadPool.getThreadContext(), null, null, null),
            (AuditLog) Proxy.newProxyInstance(AuditLog.class.getClassLoader(), new Class<?>[] {AuditLog.class},
                (proxy, method, args) -> null));
        Thread.sleep(1000L);
        write(actions, "EmptyPermission.none:\n  - \"cluster:token/get\n  - [\n");
        Thread.sleep(1000L);
        write(actions, "EmptyPermission.none:\n  - \"cluster:token/get\"\n  - \"cluster:monitor/main\"\n");
        for (int i = 0; ; i++) {
            try {
                service.doAuthorise("cluster:monitor/main", new MainRequest());
                return;
            } catch (ElasticsearchSecurityException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100L);
            }
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
