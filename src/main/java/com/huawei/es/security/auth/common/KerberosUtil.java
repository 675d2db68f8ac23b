/*
 * Builds the fixed service principal for this server's realm and a Kerberos AuthenticationToken
 * for it, and tells whether a token is close to expiring.
 */
package com.huawei.es.security.auth.common;

import com.huawei.es.security.util.ZkAclUtil;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import java.io.IOException;
import java.util.Locale;

import org.apache.hadoop.security.authentication.util.KerberosName;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class KerberosUtil {

  public static final String TYPE = "kerberos";

  public static String getRpcClientPrincipal() {
    final String realm = ZkAclUtil.SYSTEM_REALM;

    return "elasticsearch/hadoop." + realm.toLowerCase(Locale.US) + "@" + realm;
  }

  private static final Logger LOG =
      Loggers.getLogger(KerberosUtil.class, "KerberosUtil");

  /**
   * generateAuthenticationToken
   *
   @return AuthenticationToken
   @throws IOException
   */
  public static AuthenticationToken generateAuthenticationToken() throws IOException {

    String clientPrincipal = KerberosUtil.getRpcClientPrincipal();

    // Sets the rules shared by every KerberosName in the process before the principal is parsed
    // into its short name.
    KerberosName.setRules("DEFAULT");

    KerberosName kerberosName = new KerberosName(clientPrincipal);
    String userName = kerberosName.getShortName();

    AuthenticationToken token =
        new AuthenticationToken(userName, clientPrincipal, KerberosUtil.TYPE);

    LOG.debug("SPNEGO completed for principal");

    return token;

  }

  /**
   * isAlmostExpired
   *
   @param token
   @param validity
   @return boolean
   */
  public static boolean isAlmostExpired(AuthenticationToken token, long validity) {
    // An expiry of -1 marks a token without expiry, which is never almost expired; otherwise the
    // result turns true within 0.2 × validity of expiry, so a validity of 60000 ms makes it true
    // from 12000 ms before the token expires.
    return ((token.getExpires() != -1l)
        && (System.currentTimeMillis() > (token.getExpires() - (0.2 * validity))));

  }

}
