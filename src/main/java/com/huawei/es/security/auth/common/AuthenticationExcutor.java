/*
 * Contract for one authentication scheme. An executor reports its scheme name, is initialised from
 * settings and later destroyed, and turns a request, a thread context or a raw Authorization value
 * into an AuthenticationToken, or throws AuthenticationException.
 */
package com.huawei.es.security.auth.common;

import com.huawei.solr.security.auth.common.AuthenticationException;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.IOException;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;

public interface AuthenticationExcutor {

  String getType();

  void init(Settings settings) throws Exception;

  void destroy();

  /**
   * The response is passed in so that an implementation can set a challenge header and 401 status
   * on it before throwing.
   */
  AuthenticationToken authenticate(FullHttpRequest request, FullHttpResponse corsResponse)
      throws IOException, AuthenticationException;

  AuthenticationToken authenticate(ThreadContext context)
      throws IOException, AuthenticationException;

  AuthenticationToken authenticate(String authorization)
      throws IOException, AuthenticationException;

}
