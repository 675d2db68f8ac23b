/*
 * Copies the bundled src/main/plugin-metadata/actions.yml into a temporary path.home under
 * modules/zz-kerberos-http. It loads the file through TransportUtils.getActionSetting and checks
 * the result with PrivilegeHelper for a user with no grants. The source path is relative, so the
 * test expects the project directory as its working directory.
 */
package com.huawei.es.security.auth.server.transport.common;

import static org.junit.Assert.assertThrows;

import com.huawei.es.security.auth.server.transport.authz.PrivilegeHelper;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.PermissionChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransportUtilsTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The bundle's actions.yml, installed as the module zz-kerberos-http, lets a regular user call
     * the plug-in's own actions and leaves an unlisted action to super users.
     */
    @Test
    public void shippedActionsFileIsReadFromTheModule() throws Exception {
        Path module = Files.createDirectories(home.getRoot().toPath().resolve("modules").resolve("zz-kerberos-http"));
        Files.copy(Paths.get("src/main/plugin-metadata/actions.yml"), module.resolve("actions.yml"));
        // Only path.home is set, so the action list can come only from the copied module file.
        Settings actions = TransportUtils.getActionSetting(
            Settings.builder().put("path.home", home.getRoot().toString()).build(), null);

        // Static settings: Ranger authorization stays off for the rest of the JVM.
        AuthorityConstants.setSettings(Settings.builder().put("elasticsearch.ranger.authorization.enable", false)
            .build());
        PrivilegeHelper helper = new PrivilegeHelper(null, new ThreadContext(Settings.EMPTY), null, null, null);
        PermissionChecker user = new PermissionChecker("admin", "no-such-user-zz");
        // Each of these three actions must pass for a user without grants; any
        // AuthorizationException fails the test.
        for (String action : new String[] {"cluster:token/get", "server:serverrealm/get", "server:token/get"}) {
            helper.evaluate(user, action, new ClusterHealthRequest(), actions);
        }
        // A cluster settings update is not in the bundled list, so it is left to super users and
        // refused here.
        assertThrows(AuthorizationException.class,
            () -> helper.evaluate(user, "cluster:admin/settings/update", new ClusterHealthRequest(), actions));
    }
}
