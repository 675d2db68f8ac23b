package com.huawei.solr.security.auth.server;

import com.huawei.solr.security.auth.common.AuthenticationException;

import org.apache.hadoop.security.authentication.util.AuthToken;

/**
 * Stand-in for the vendor's Solr security AuthenticationToken, which no registry serves. It hands
 * the work on to hadoop-auth's AuthToken: toString gives u=user&amp;p=principal&amp;t=type&amp;e=ms,
 * which parse reads back. A new token expires at -1, that is never.
 */
public class AuthenticationToken {

    public static final AuthenticationToken ANONYMOUS = new AuthenticationToken(
        org.apache.hadoop.security.authentication.server.AuthenticationToken.ANONYMOUS);

    private final AuthToken token;

    private AuthenticationToken(AuthToken token) {
        this.token = token;
    }

    public AuthenticationToken(String userName, String principal, String type) {
        this(new AuthToken(userName, principal, type));
    }

    /**
     * Reads a token back from the string toString gave.
     */
    public static AuthenticationToken parse(String tokenStr) throws AuthenticationException {
        try {
            return new AuthenticationToken(AuthToken.parse(tokenStr));
        } catch (org.apache.hadoop.security.authentication.client.AuthenticationException
            | IllegalArgumentException e) {
            throw new AuthenticationException(e.getMessage(), e);
        }
    }

    public String getUserName() {
        return token.getUserName();
    }

    public String getType() {
        return token.getType();
    }

    public long getExpires() {
        return token.getExpires();
    }

    public void setExpires(long expires) {
        token.setExpires(expires);
    }

    public boolean isExpired() {
        return token.isExpired();
    }

    @Override
    public String toString() {
        return token.toString();
    }
}
