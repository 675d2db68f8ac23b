/*
 * Serves server:serverrealm/get: requests are decoded with ServerRealmRequest::new and each one is
 * answered synchronously with a freshly built ServerRealmResponse through the listener, with no
 * failure path.
 */
package com.huawei.es.security.auth.server.transport.actions;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class TransportServerRealmAction extends HandledTransportAction<ServerRealmRequest,
        ServerRealmResponse> {
    @Inject
    public TransportServerRealmAction(ActionFilters actionFilters, TransportService transportService) {
        // The action name is a literal here, so senders of this action must use exactly the same
        // string.
        super("server:serverrealm/get", transportService, actionFilters, ServerRealmRequest::new);
    }

    @Override
    protected void doExecute(Task task, ServerRealmRequest request, ActionListener<ServerRealmResponse> listener) {
        // Replies with the server principal; nothing is read from the request.
        listener.onResponse(new ServerRealmResponse());
    }
}
