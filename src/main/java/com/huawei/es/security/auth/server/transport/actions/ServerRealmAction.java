package com.huawei.es.security.auth.server.transport.actions;

import org.elasticsearch.action.ActionType;

/**
 * Transport action that tells clients the server principal to ask a Kerberos ticket for.
 */
public class ServerRealmAction extends ActionType<ServerRealmResponse> {
    public static final ServerRealmAction INSTANCE = new ServerRealmAction();
    public static final String NAME = "server:serverrealm/get";

    protected ServerRealmAction() {
        super(NAME, ServerRealmResponse::new);
    }
}
