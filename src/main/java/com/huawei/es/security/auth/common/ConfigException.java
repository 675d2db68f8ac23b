/*
 * Checked exception for configuration errors that carries only a message.
 */
package com.huawei.es.security.auth.common;

public class ConfigException extends Exception {

  private static final long serialVersionUID = 3827394847643637968L;

  public ConfigException(String msg) {
    super(msg);
  }
}
