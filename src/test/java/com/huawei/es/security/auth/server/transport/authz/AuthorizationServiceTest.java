/*
 * Checks that AuthorizationService picks up a changed actions.yml under
 * path.home/modules/zz-kerberos-http, whether the version before it could be read or not. Each
 * test writes the file and builds the service over a real ThreadPool, with Ranger authorization
 * off and an AuditLog proxy that does nothing. It then polls doAuthorise for cluster:monitor/main
 * until the rewritten file, which lists that action, has been taken.
 */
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
import org.elasticsearch.common.settings.SettingsException;
import org.elasticsearch.threadpool.ThreadPool;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthorizationServiceTest {

    /**
     * Lists only cluster:token/get, so cluster:monitor/main is allowed only after a test appends
     * it.
     */
    private static final String GOOD = "EmptyPermission.none:\n  - \"cluster:token/get\"\n";

    /**
     * The unclosed quote and the open bracket make this YAML impossible to parse.
     */
    private static final String BROKEN = "EmptyPermission.none:\n  - \"cluster:token/get\n  - [\n";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * A real pool is handed to the service; it is terminated after each test so its threads do not
     * outlive the test.
     */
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
        write(GOOD);
        AuthorizationService service = newService();
        // The pauses keep each save apart in time from the one before it.
        Thread.sleep(1000L);
        write(BROKEN);
        Thread.sleep(1000L);
        write(GOOD + "  - \"cluster:monitor/main\"\n");
        assertMainRequestPassesSoon(service);
    }

    /**
     * A node that starts with an unreadable actions.yml logs it and reads the file again later.
     */
    @Test
    public void unreadableActionsFileAtStartIsReadAgainLater() throws Exception {
        write(BROKEN);
        AuthorizationService service = newService();
        write(GOOD + "  - \"cluster:monitor/main\"\n");
        assertMainRequestPassesSoon(service);
    }

    private AuthorizationService newService() {
        // These settings are static, so Ranger authorization stays off for every later user of
        // AuthorityConstants in the JVM.
        AuthorityConstants.setSettings(Settings.builder().put("elasticsearch.ranger.authorization.enable", false)
            .build());
        return new AuthorizationService(threadPool,
            Settings.builder().put("path.home", home.getRoot().toString()).build(), null,
            new PrivilegeHelper(null, threadPool.getThreadContext(), null, null, null),
            (AuditLog) Proxy.newProxyInstance(AuditLog.class.getClassLoader(), new Class<?>[] {AuditLog.class},
                (proxy, method, args) -> null));
    }

    /**
     * Makes up to 101 attempts, 100 ms apart, which is about ten seconds. It tolerates refusals
     * and settings errors while the service still holds an older file, and rethrows the last one.
     */
    private static void assertMainRequestPassesSoon(AuthorizationService service) throws Exception {
        for (int i = 0; ; i++) {
            try {
                service.doAuthorise("cluster:monitor/main", new MainRequest());
                return;
            } catch (ElasticsearchSecurityException | SettingsException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100L);
            }
        }
    }

    private void write(String text) throws Exception {
        // Creates the module directory when it is missing; Files.write replaces any earlier
        // content.
        Path module = Files.createDirectories(home.getRoot().toPath().resolve("modules").resolve("zz-kerberos-http"));
        Files.write(module.resolve("actions.yml"), text.getBytes(StandardCharsets.UTF_8));
    }
}
