package org.wcc.framework;

/**
 * Stand-in for the WCC framework's AppRuntimeException, which no registry serves: the unchecked
 * exception CrypterUtil throws when a text cannot be encrypted or decrypted.
 */
public class AppRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AppRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
