package com.huawei.solr.security.author.bean;

/**
 * Stand-in for the vendor's Solr security ManagerException, which no registry serves: wraps a
 * failure while the authorization managers start.
 */
public class ManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManagerException(Throwable cause) {
        super(cause);
    }
}
