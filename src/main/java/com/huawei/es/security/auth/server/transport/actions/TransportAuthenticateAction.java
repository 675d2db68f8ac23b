/*
 * Handles requests sent under AuthenticateAction.NAME by answering at once with an empty
 * AuthenticateResponse; the request itself is never inspected and no failure is reported.
 */
package com.huawei.es.security.auth.server.transport.actions;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class TransportAuthenticateAction extends HandledTransportAction<AuthenticateRequest,
        AuthenticateResponse> {
    @Inject
    public TransportAuthenticateAction(ActionFilters actionFilters, TransportService transportService) {
        // Registers under the same name as AuthenticateAction, with AuthenticateRequest::new
        // decoding incoming requests.
        super(AuthenticateAction.NAME, transportService, actionFilters, AuthenticateRequest::new);
    }

    @Override
    protected void doExecute(Task task, AuthenticateRequest request, ActionListener<AuthenticateResponse> listener) {
        // The reply carries no data, so a normal return only signals that the request reached this
        // handler.
        listener.onResponse(new AuthenticateResponse());
    }
}
