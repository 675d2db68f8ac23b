/*
 * Runs TransportSecurityFilter.apply once with an es.auth cookie in the thread pool's context and
 * checks that the user named in the cookie ends up in the transient username. The listener and the
 * chain do nothing, so only this change to the context is checked.
 */
package com.huawei.es.security.auth.server.transport.filter;

import static org.junit.Assert.assertEquals;

import com.huawei.es.security.auth.common.KerberosUtil;
import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.auth.server.transport.common.TransportConstant;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.main.MainRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.threadpool.ThreadPool;
import org.junit.After;
import org.junit.Test;

public class TransportSecurityFilterTest {

    /**
     * A real pool supplies the ThreadContext the filter reads; it is terminated after each test.
     */
    private final ThreadPool threadPool = new ThreadPool(Settings.builder().put("node.name", "test").build());

    @After
    public void stopThreadPool() {
        ThreadPool.terminate(threadPool, 10, TimeUnit.SECONDS);
    }

    /**
     * The user travels inside the es.auth cookie that TransportGetTokenAction hands out.
     */
    @Test
    public void userIsCutFromTheTokenCookie() {
        AuthenticationToken token = new AuthenticationToken("alice", "alice@EXAMPLE.COM", KerberosUtil.TYPE);
        token.setExpires(System.currentTimeMillis() + 60000L);
        // The cookie is built with the same expiry as the token, and the signature part is plain
        // literal text, since the test asserts only the user name.
        String cookie = KerberosHandler.createAuthCookie(token + "&s=signature", null, token.getExpires(), true)
            .toString();
        ThreadContext threadContext = threadPool.getThreadContext();
        threadContext.putHeader(TransportConstant.CUSTOMISED_COOKIE, cookie);
        new TransportSecurityFilter(threadPool, null).apply(null, "cluster:monitor/main", new MainRequest(),
            ActionListener.wrap(response -> { }, e -> { }), (task, action, request, listener) -> { });
        // The value "alice" comes from the u= field of the token text inside the cookie.
        assertEquals("alice", threadContext.getTransient("username"));
    }
}
