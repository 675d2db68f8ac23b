package com.huawei.es.security.util;

/**
 * Unchecked failure of a security operation, carrying its cause.
 */
public class EsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EsException(String message, Throwable cause) {
        super(message, cause);
    }
}
