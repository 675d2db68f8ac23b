package com.huawei.solr.security.auth.util;

/**
 * Stand-in for the vendor's Solr security SignerException, which no registry serves: thrown when
 * a signed string does not verify.
 */
public class SignerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignerException(String message) {
        super(message);
    }
}
