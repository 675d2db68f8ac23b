package com.huawei.es.security.auth.server.transport.actions;

import org.elasticsearch.action.ActionType;

/**
 * Transport action that turns a SPNEGO authorization into a signed es.auth cookie.
 */
public class GetTokenAction extends ActionType<GetTokenResponse> {
    public static final GetTokenAction INSTANCE = new GetTokenAction();
    public static final String NAME = "cluster:token/get";

    protected GetTokenAction() {
        super(NAME, GetTokenResponse::new);
    }
}
