/*
 * Action filter that audits client-mode actions and never blocks them. It writes to AuditLog only
 * when the thread context's mode header equals "client", then always passes the request down the
 * chain unchanged. Its order of Integer.MIN_VALUE places it ahead of filters with larger order
 * values, including TransportSecurityFilter at MIN_VALUE + 1, so the audit entry is written before
 * authorization runs.
 */
package com.huawei.es.security.auth.server.transport.filter;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.server.transport.common.TransportConstant;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.action.support.ActionFilterChain;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportRequest;

/**
 * normal request filter
 *
 */
public class TransportNormalFilter implements ActionFilter {
    private final ThreadContext threadContext;

    private final IndexNameExpressionResolver resolver;

    private final AuditLog auditLog;

    /**
     * TransportNormalFilter
     *
     * @param threadContext threadContext
     * @param resolver      index name resolver
     * @param auditLog      audit log
     */
    public TransportNormalFilter(ThreadContext threadContext,
                                 IndexNameExpressionResolver resolver,
                                 AuditLog auditLog) {
        this.threadContext = threadContext;
        this.resolver = resolver;
        this.auditLog = auditLog;
    }

    @Override
    public int order() {
        return Integer.MIN_VALUE;
    }

    @Override
    public <T extends ActionRequest, E extends ActionResponse> void apply(Task task, String action, T request,
            ActionListener<E> actionListener, ActionFilterChain<T, E> actionFilterChain) {
        // Audit comes before proceed, so a request rejected by a later filter is still logged.
        recordAuditLog(action, request);
        actionFilterChain.proceed(task, action, request, actionListener);
    }

    private void recordAuditLog(String action, TransportRequest request) {
        // An absent header gives null, and "client".equals(null) is false, so such requests are
        // not audited.
        String mode = threadContext
                .getHeader(TransportConstant.CUSTOMISED_MODE);
        if ("client".equals(mode)) {
            // Tagged "normal-mode", with the request's toString() as the detail text.
            auditLog.logActionOps(action, "normal-mode", request, resolver,
                    request.toString());
        }
    }
}
