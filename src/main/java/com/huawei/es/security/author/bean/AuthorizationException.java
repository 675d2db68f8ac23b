package com.huawei.es.security.author.bean;

/**
 * Thrown when a user lacks the privilege a request needs; its message becomes the 403 reason.
 */
public class AuthorizationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }
}
