/*
 * Strips tab, carriage return and line feed characters from a string, returning null or empty
 * input unchanged.
 */
package com.huawei.es.security.auth.common;

import org.apache.commons.lang3.StringUtils;

public class StringHelper {

  /**
   * replaceBlank
   *
   @param value
   @return String
   */
  public static String replaceBlank(String value) {
    if (StringUtils.isEmpty(value)) {
      return value;
    } else {
      return value.replaceAll("\t|\r|\n", "");
    }
  }

}
