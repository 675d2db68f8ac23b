/*
 * Checked exception that carries only a message and no cause.
 */
package com.huawei.es.security.auth.common;

public class SupportException extends Exception {

  private static final long serialVersionUID = -811294369755270514L;

  public SupportException(String msg) {
    super(msg);
  }
}
