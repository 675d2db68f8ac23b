/*
 * Accepts SPNEGO Negotiate tokens from HTTP requests, transport thread contexts and raw header
 * values, and turns an established GSS context into an AuthenticationToken whose user is the
 * client principal's Kerberos short name. init must run first. It builds the server principal from
 * the realm property, logs it in from the keytab through a private JAAS configuration and keeps
 * the resulting Subject. Every later acceptance runs under that Subject through Subject.doAs. The
 * three public authenticate overloads all lead into one private method that checks and decodes the
 * header, and acceptToken then creates fresh GSS credentials and a fresh context for each call and
 * disposes of them; destroy logs the subject out.
 */
package com.huawei.es.security.auth.common;

import com.huawei.es.security.auth.server.transport.common.TransportConstant;
import com.huawei.solr.security.auth.common.AuthenticationException;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.hadoop.security.authentication.util.KerberosName;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Authenticates SPNEGO (Negotiate) tokens with JGSS. The server principal
 * elasticsearch/hadoop.&lt;realm lower-case&gt;@&lt;REALM&gt;, the one ServerRealmHandler announces,
 * logs in from the keytab named by the kerberos.keytab setting; the realm is -Dserver.default.realm.
 */
public class KerberosAuthenticationExecutor implements AuthenticationExcutor {

    private static final Logger LOG =
            Loggers.getLogger(KerberosAuthenticationExecutor.class, "KerberosAuthenticationExecutor");

    private static final String KEYTAB_SETTING = "kerberos.keytab";

    /**
     * JAAS application name given to LoginContext in init; LoginConfigurationKeytab returns its
     * entry only for this exact name, so both uses must stay equal.
     */
    private static final String KEYTAB_CONFIG_NAME = "use_keytab";

    private static final String KERBEROS_LOGIN_MODULE_NAME =
            "com.sun.security.auth.module.Krb5LoginModule";

    private static final String NEGOTIATE = "Negotiate";

    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private static final String KRB5_OID = "1.2.840.113554.1.2.2";

    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    /**
     * Null until init has run; acceptToken builds the GSS acceptor name from it.
     */
    private String serverPrincipal;

    private LoginContext loginContext;

    /**
     * After login this holds the keytab principal and its keys; acceptToken runs inside
     * Subject.doAs on it so that JGSS can find the server key.
     */
    private Subject serverSubject;

    @Override
    public String getType() {
        return KerberosUtil.TYPE;
    }

    @Override
    public void init(Settings settings) throws Exception {
        String keytab = settings.get(KEYTAB_SETTING);
        String realm = System.getProperty(AuthConstants.SERVER_DEFAULT_REALM);
        // A missing keytab or realm ends init with a ConfigException before any login is
        // attempted.
        if (keytab == null || realm == null) {
            throw new ConfigException("Both the setting " + KEYTAB_SETTING + " and -D"
                    + AuthConstants.SERVER_DEFAULT_REALM + " are required for Kerberos authentication.");
        }
        serverPrincipal = "elasticsearch/hadoop." + realm.toLowerCase(Locale.US) + "@" + realm;
        // getShortName in acceptToken needs mapping rules; DEFAULT is installed only when none are
        // set yet, so rules set elsewhere are kept.
        if (!KerberosName.hasRulesBeenSet()) {
            KerberosName.setRules("DEFAULT");
        }
        serverSubject = new Subject();
        loginContext = new LoginContext(KEYTAB_CONFIG_NAME, serverSubject, null,
                new LoginConfigurationKeytab(keytab, serverPrincipal));
        // A LoginException from a bad keytab or principal propagates out of init.
        loginContext.login();
        LOG.info("Server principal {} logged in from keytab {}.", serverPrincipal, keytab);
    }

    @Override
    public void destroy() {
        // Because loginContext is cleared below, destroy does nothing before init and on a second
        // call.
        if (loginContext != null) {
            try {
                loginContext.logout();
            } catch (LoginException e) {
                // A failed logout is only logged, so destroy still finishes and clears the
                // context.
                LOG.warn("Logout of the server principal failed.", e);
            }
            loginContext = null;
        }
    }

    @Override
    public AuthenticationToken authenticate(FullHttpRequest request, FullHttpResponse corsResponse)
            throws IOException, AuthenticationException {
        // The HTTP path reads the standard Authorization header and passes the CORS response on,
        // so a challenge or a 401 can be written into it.
        return authenticate(request.headers().get("Authorization"), corsResponse);
    }

    @Override
    public AuthenticationToken authenticate(ThreadContext context)
            throws IOException, AuthenticationException {
        // The transport path reads the Negotiate value from a custom thread-context header; there
        // is no response to write a challenge into, so null is passed.
        return authenticate(context.getHeader(TransportConstant.CUSTOMISED_AUTHORIZATION), null);
    }

    @Override
    public AuthenticationToken authenticate(String authorization)
            throws IOException, AuthenticationException {
        return authenticate(authorization, null);
    }

    /**
     * Accepts the Negotiate token of an Authorization header value. Without one, the response
     * (when there is one) asks for Negotiate with 401, and null comes back.
     */
    private AuthenticationToken authenticate(String authorization, FullHttpResponse response)
            throws IOException, AuthenticationException {
        // The match ignores case and surrounding blanks, so " negotiate abc=" is accepted; this
        // depends on NEGOTIATE_KEYWORD being lower-case.
        if (authorization == null
                || !authorization.trim().toLowerCase(Locale.ROOT).startsWith(AuthConstants.NEGOTIATE_KEYWORD)) {
            if (response != null) {
                response.headers().set(WWW_AUTHENTICATE, NEGOTIATE);
                response.setStatus(HttpResponseStatus.UNAUTHORIZED);
            }
            LOG.debug("No 'Negotiate' authorization, send 401 and 'WWW-Authenticate: Negotiate'.");
            // Null means that no credentials were offered, which is different from the exception
            // thrown for a malformed token.
            return null;
        }
        final byte[] clientToken;
        try {
            // The decoded text is what follows the keyword, trimmed on both sides; with keyword
            // negotiate, " Negotiate  abc= " yields "abc=".
            clientToken = Base64.getDecoder().decode(
                    authorization.trim().substring(AuthConstants.NEGOTIATE_KEYWORD.length()).trim());
        } catch (IllegalArgumentException e) {
            // Malformed Base64 becomes a checked AuthenticationException instead of escaping as an
            // IllegalArgumentException.
            throw new AuthenticationException("Invalid Negotiate token.", e);
        }
        try {
            return Subject.doAs(serverSubject,
                    (PrivilegedExceptionAction<AuthenticationToken>) () -> acceptToken(clientToken, response));
        } catch (PrivilegedActionException e) {
            // The wrapper is unwrapped: an IOException is rethrown as it is, and any other
            // failure, such as a GSSException, becomes an AuthenticationException that keeps its
            // message and cause.
            if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            }
            throw new AuthenticationException("SPNEGO authentication failed: " + e.getException().getMessage(),
                    e.getException());
        }
    }

    private AuthenticationToken acceptToken(byte[] clientToken, FullHttpResponse response)
            throws IOException, GSSException {
        // Name, credentials and context are built anew on each call, accept-only, for both the
        // SPNEGO and plain Kerberos mechanisms, so no GSS state is shared between requests.
        GSSManager gssManager = GSSManager.getInstance();
        GSSName serverName = gssManager.createName(serverPrincipal, new Oid(KRB5_PRINCIPAL_NAME_OID));
        GSSCredential gssCreds = gssManager.createCredential(serverName, GSSCredential.INDEFINITE_LIFETIME,
                new Oid[]{new Oid(SPNEGO_OID), new Oid(KRB5_OID)}, GSSCredential.ACCEPT_ONLY);
        GSSContext gssContext = gssManager.createContext(gssCreds);
        try {
            // A reply token may come back even when the context is already established, and it is
            // forwarded to the client whenever a response exists.
            byte[] serverToken = gssContext.acceptSecContext(clientToken, 0, clientToken.length);
            if (serverToken != null && serverToken.length > 0 && response != null) {
                response.headers().set(WWW_AUTHENTICATE,
                        NEGOTIATE + " " + Base64.getEncoder().encodeToString(serverToken));
            }
            // While negotiation continues, the reply token set above together with a 401 asks the
            // client for another round, and null tells the caller there is no identity yet.
            if (!gssContext.isEstablished()) {
                if (response != null) {
                    response.setStatus(HttpResponseStatus.UNAUTHORIZED);
                }
                LOG.debug("SPNEGO in progress.");
                return null;
            }
            String clientPrincipal = gssContext.getSrcName().toString();
            String userName = new KerberosName(clientPrincipal).getShortName();
            LOG.debug("SPNEGO completed for principal [{}].", StringHelper.replaceBlank(clientPrincipal));
            return new AuthenticationToken(userName, clientPrincipal, getType());
        } finally {
            // Disposal in finally releases the context and credentials on success, on the
            // in-progress return and on exception.
            gssContext.dispose();
            gssCreds.dispose();
        }
    }

    /**
     * An in-memory JAAS configuration with one required Krb5LoginModule entry: it logs in from the
     * keytab without a prompt or the ticket cache, stores the key so that it can accept tokens,
     * and acts only as acceptor.
     */
    private static class LoginConfigurationKeytab extends Configuration {

        private final AppConfigurationEntry[] entries;

        LoginConfigurationKeytab(String keytab, String principal) {
            Map<String, String> options = new HashMap<>();
            options.put("useKeyTab", Boolean.TRUE.toString());
            options.put("keyTab", keytab);
            options.put("principal", principal);
            options.put("storeKey", Boolean.TRUE.toString());
            options.put("doNotPrompt", Boolean.TRUE.toString());
            options.put("useTicketCache", Boolean.FALSE.toString());
            options.put("refreshKrb5Config", Boolean.TRUE.toString());
            options.put("isInitiator", Boolean.FALSE.toString());
            entries = new AppConfigurationEntry[]{new AppConfigurationEntry(KERBEROS_LOGIN_MODULE_NAME,
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
            if (KEYTAB_CONFIG_NAME.equals(appName)) {
                return entries;
            }
            // Any other application name gets an empty entry list.
            return new AppConfigurationEntry[0];
        }
    }
}
