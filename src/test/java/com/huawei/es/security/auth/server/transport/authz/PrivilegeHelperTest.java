/*
 * Exercises PrivilegeHelper.evaluate for a user with no grants, against an action list whose
 * EmptyPermission.none entry holds wildcard patterns. Actions that match those patterns pass. An
 * unlisted action and a write to _all are refused with AuthorizationException. A shard bulk on a
 * refused index does not throw but marks every item failed with 403. Ranger authorization is off
 * for the whole class.
 */
package com.huawei.es.security.auth.server.transport.authz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.es.security.auth.server.transport.KerberosTransportInterceptorTest;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.PermissionChecker;

import java.lang.reflect.Method;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.bulk.BulkItemRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.rest.RestStatus;
import org.junit.BeforeClass;
import org.junit.Test;

public class PrivilegeHelperTest {

    private static final Settings ACTIONS = Settings.builder()
        .putList("EmptyPermission.none", "cluster:token/*", "server:*")
        .build();

    /**
     * The null collaborators are enough for these checks; only the bulk test builds a helper with
     * a cluster service.
     */
    private final PrivilegeHelper helper = new PrivilegeHelper(null, new ThreadContext(Settings.EMPTY), null, null,
        null);

    /**
     * The tests treat no-such-user-zz as a regular user without grants.
     */
    private final PermissionChecker regularUser = new PermissionChecker("admin", "no-such-user-zz");

    @BeforeClass
    public static void disableRanger() {
        // Set once for the class through static settings, which persist in the JVM.
        AuthorityConstants.setSettings(Settings.builder().put("elasticsearch.ranger.authorization.enable", false)
            .build());
    }

    @Test
    public void actionsMatchingEmptyPermissionPatternsPass() throws Exception {
        // Any request type serves here, since only the action name is matched against the
        // patterns.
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
        // Writing to _all is refused for this user even though no exception would come from the
        // action list alone.
        assertThrows(AuthorizationException.class,
            () -> helper.evaluate(regularUser, "indices:data/write/index", new IndexRequest("_all"), ACTIONS));
    }

    /**
     * A shard bulk whose items all write to an index the user may not write: each item is
     * aborted with 403, not only the first of them.
     */
    @Test
    public void everyBulkItemOnADeniedIndexIsAborted() throws Exception {
        // Two items, ids 0 and 1, both indexing into logs, so a check that stopped at the first
        // denied item would leave the second without a failure.
        BulkItemRequest[] items = new BulkItemRequest[2];
        for (int i = 0; i < items.length; i++) {
            items[i] = new BulkItemRequest(i, new IndexRequest("logs").id(Integer.toString(i)).source("a", i));
        }
        // This helper gets the one-node cluster service. The call must return normally: the
        // refusal is recorded on each item rather than thrown.
        new PrivilegeHelper(KerberosTransportInterceptorTest.clusterService(), new ThreadContext(Settings.EMPTY), null,
            null, null).evaluate(regularUser, "indices:data/write/bulk[s]",
                new BulkShardRequest(new ShardId("logs", "_na_", 0), WriteRequest.RefreshPolicy.NONE, items), ACTIONS);
        // The item's response has a package-private getter.
        Method primaryResponse = BulkItemRequest.class.getDeclaredMethod("getPrimaryResponse");
        // Needed because the getter is package-private.
        primaryResponse.setAccessible(true);
        for (BulkItemRequest item : items) {
            assertEquals(RestStatus.FORBIDDEN,
                ((BulkItemResponse) primaryResponse.invoke(item)).getFailure().getStatus());
        }
    }
}
