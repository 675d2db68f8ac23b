package com.huawei.solr.security.auth.common;

/**
 * Stand-in for the vendor's Solr security AuthenticationException, which no registry serves:
 * the checked exception an authentication step throws when a request cannot be authenticated.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
