package com.huawei.es.security.auth.server.transport.authz;

import static org.junit.Assert.assertThrows;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.PermissionChecker;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class PrivilegeHelperTest {

    private static final Settings ACTIONS = Settings.builder()
        .putList("EmptyPermission.none", "cluster:token/*", "server:*")
        .build();

    private final PrivilegeHelper helper = new PrivilegeHelper(null, new ThreadContext(Settings.EMPTY), null, null,
        null);

    private final PermissionChecker regularUser = new PermissionChecker("admin", "no-such-user-zz");

    @BeforeClass
    public static void disableRanger() {
        AuthorityConstants.setSettings(Settings.builder().put("elasticsearch.ranger.authorization.enable", false)
            .build());
    }

    @Test
    public void actionsMatchingEmptyPermissionPatternsPass() throws Exception {
        helper.evaluate(regularUser, "cluster:token/get", new ClusterHealthRequest(), ACTIONS);
        helper.evaluate(regularUser, "server:serverrealm/get", new ClusterHealthRequest(), ACTIONS);
    }

    @Test
    public void unlistedActionNeedsSuperUser() {
        assertThrows(AuthorizationException.class,
            () -> helper.evaluate(regularUser, "cluster:tokens", new ClusterHealthRequest(), ACTIONS));
    }

    @Test
    public void writeToAllIndicesIsDeniedToRegularUser() {
        assertThrows(AuthorizationException.class,
            () -> helper.evaluate(regularUser, "indices:data/write/index", new IndexRequest("_all"), ACTIONS));
    }
}
