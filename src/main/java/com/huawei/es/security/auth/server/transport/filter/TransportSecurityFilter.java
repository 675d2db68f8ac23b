/*
 * Authorizes client-mode actions and records the calling user in the thread context, then passes
 * each request down the chain. When the mode header is "client", actions outside the pass list
 * (seq_no, server:, internal: except transport proxy, scroll phases and SQL cursor close) go to
 * AuthorizationService.doAuthorise; other modes skip authorization. For every request, a
 * "username" transient is then set from the user header, or else from the cookie header, unless
 * one is already present. Order MIN_VALUE + 1 runs it right after TransportNormalFilter.
 */
package com.huawei.es.security.auth.server.transport.filter;

import com.huawei.es.security.auth.server.transport.authz.AuthorizationService;
import com.huawei.es.security.auth.server.transport.common.TransportConstant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * local auth request filter
 *
 */
public class TransportSecurityFilter implements ActionFilter {
    private static final Logger LOG = LogManager.getLogger(TransportSecurityFilter.class);

    private final ThreadContext threadContext;

    private AuthorizationService authzService;

    private static final String GLOBAL_CHECKPOINT = "indices:admin/seq_no";

    private static final String INTERNAL_PREFIX = "internal:";

    /**
     * Takes precedence over INTERNAL_PREFIX: actions under internal:transport/proxy are authorized
     * even though they start with "internal:".
     */
    private static final String TRANSPORT_PROXY_PREFIX = "internal:transport/proxy";

    private static final String CLOSE_CURSOR = "indices:data/read/sql/close_cursor";

    private static final String SERVER_PREFIX = "server:";

    /**
     * TransportSecurityFilter
     *
     * @param threadPool  thread pool
     * @param authzService authorization service
     */
    public TransportSecurityFilter(ThreadPool threadPool, AuthorizationService authzService) {
        this.threadContext = threadPool.getThreadContext();
        this.authzService = authzService;
    }


    @Override
    public int order() {
        return Integer.MIN_VALUE + 1;
    }

    /**
     * apply
     *
     * @param task           task context
     * @param action          action name
     * @param request         request
     * @param actionListener  as the name suggests
     * @param actionFilterChain action filter chain
     * @param <T> transport request
     * @param <E> action response
     */
    public <T extends ActionRequest, E extends ActionResponse> void apply(Task task, String action,
        T request, ActionListener<E> actionListener, ActionFilterChain<T, E> actionFilterChain) {
        // threadContext comes from the thread pool at construction; every header and transient
        // lookup below needs it.
        if (threadContext == null) {
            throw new UnsupportedOperationException("threadContext can't be null for this operation");
        }
        LOG.debug("Enter TransportSecurityFilter, action:{}", action);
        String mode = threadContext.getHeader(TransportConstant.CUSTOMISED_MODE);

        if ("client".equals(mode)) {
            LOG.debug("Received action:{}", action);
            // Pass-listed actions skip doAuthorise but still go through the username step and the
            // chain.
            if (!isRequestPass(action)) {
                authzService.doAuthorise(action, request);
            }
        }
        // Runs in every mode, after authorization.
        putUserNameInRangerMode();
        actionFilterChain.proceed(task, action, request, actionListener);
    }

    private void putUserNameInRangerMode() {
        // An existing transient is kept; ThreadContext.putTransient rejects a key that is already
        // set, so this check also avoids that failure.
        if (threadContext.getTransient("username") == null) {
            if (threadContext.getHeader(TransportConstant.CUSTOMISED_USER) != null) {
                threadContext.putTransient("username",
                        threadContext.getHeader(TransportConstant.CUSTOMISED_USER));
            } else if (threadContext.getHeader(TransportConstant.CUSTOMISED_COOKIE) != null) {
                // Used only when no user header exists; the user header takes priority over the
                // cookie.
                threadContext.putTransient("username",
                        getUserFromCookie(
                                threadContext.getHeader(TransportConstant.CUSTOMISED_COOKIE)));
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("TransportRangerSecurityFilter can not get {} or {}, "
                                + "skip set thread context header.",
                        TransportConstant.CUSTOMISED_USER,
                        TransportConstant.CUSTOMISED_COOKIE);
            }
        }
    }

    private String getUserFromCookie(final String token) {
        // Takes the text from after "u=" up to the character before "p=": for "u=user1&p=xyz",
        // indexOfU is 0 and indexOfP is 8, so substring(2, 7) gives "user1". If either marker is
        // missing, the result is null.
        int indexOfU = token.indexOf("u=");
        int indexOfP = token.indexOf("p=");
        if (indexOfP >= 0 && indexOfU >= 0) {
            return token.substring(indexOfU + 2, indexOfP - 1);
        }
        return null;
    }

    /**
     * whether the action skips authorization
     *
     * @param action action
     * @return boolean
     */
    private boolean isRequestPass(String action) {
        // Prefix tests, so every action under these names passes, for example any action starting
        // with "server:".
        boolean isGlobalCheckPointRequest = action.startsWith(GLOBAL_CHECKPOINT);
        boolean isServerRequest = action.startsWith(SERVER_PREFIX);

        boolean passThroughRequest =
                isGlobalCheckPointRequest || isServerRequest;

        // Any internal action passes except those under the transport proxy prefix.
        boolean internalRequest = action.startsWith(INTERNAL_PREFIX) && !action.startsWith(
                TRANSPORT_PROXY_PREFIX);
        boolean isScrollRequest = isScrollRelatedAction(action);
        if (passThroughRequest || internalRequest || isScrollRequest) {
            return true;
        }

        return false;
    }

    private static boolean isScrollRelatedAction(String action) {
        // Exact string matches only; other search phases and variants of these names are still
        // authorized.
        return action
                .equals("indices:data/read/search[phase/fetch/id/scroll]")
                || action.equals(
                "indices:data/read/search[phase/query+fetch/scroll]")
                || action.equals(
                "indices:data/read/search[phase/query/scroll]")
                || action.equals(
                "indices:data/read/search[free_context/scroll]")
                || action.equals(CLOSE_CURSOR)
                || action.equals(
                "indices:data/read/search[clear_scroll_contexts]");
    }
}
