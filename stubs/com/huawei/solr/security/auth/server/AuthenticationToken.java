package com.huawei.solr.security.auth.server;

import com.huawei.solr.security.auth.common.AuthenticationException;

import org.apache.hadoop.security.authentication.util.AuthToken;

/**
 * Stand-in for the vendor's Solr security AuthenticationToken, which no registry serves. It hands
 * the work on to hadoop-auth's AuthToken: toString gives u=user&amp;p=principal&amp;t=type&amp;e=ms,
 * which parse reads back. A new token expires at -1, that is never.
 */
public class AuthenticationToken extends AuthToken {

    public static final AuthenticationToken ANONYMOUS = new AuthenticationToken();

    private AuthenticationToken() {
        super();
    }

    public AuthenticationToken(String userName, String principal, String type) {
        super(userName, principal, type);
    }

    /**
     * Reads a token back from the string toString gave.
     */
    public static AuthenticationToken parse(String tokenStr) throws AuthenticationException {
        try {
            AuthToken parsed = AuthToken.parse(tokenStr);
            AuthenticationToken token = new AuthenticationToken(parsed.getUserName(), parsed.getName(),
                parsed.getType());
            token.setExpires(parsed.getExpires());
            return token;
        } catch (org.apache.hadoop.security.authentication.client.AuthenticationException
            | IllegalArgumentException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }
}
