/*
 * Declares the transport action type registered under the name server:token/get, whose responses
 * are read back from the stream as AuthenticateResponse.
 */
package com.huawei.es.security.auth.server.transport.actions;

import org.elasticsearch.action.ActionType;

public class AuthenticateAction extends ActionType<AuthenticateResponse> {
    public static final AuthenticateAction INSTANCE = new AuthenticateAction();
    public static final String NAME = "server:token/get";

    protected AuthenticateAction() {
        super(NAME, AuthenticateResponse::new);
    }
}
