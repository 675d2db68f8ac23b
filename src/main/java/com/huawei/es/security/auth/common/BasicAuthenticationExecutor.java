/*
 * Authenticates HTTP Basic credentials with a JAAS Kerberos password login, and keeps a per-user
 * cache so repeated logins can be skipped. authenticate checks the Authorization header and has
 * HttpHelper.extractCredentials split it into user and password. doAuthenticationUsePwd then
 * decrypts the password if it can, accepts it when an unexpired cached entry holds the same
 * password, and otherwise logs in and out through Krb5LoginModule and caches the user for validity
 * milliseconds. The cache is read and written only inside the synchronized doAuthenticationUsePwd.
 * Only the request-based authenticate does work; the other two overloads return null.
 */
package com.huawei.es.security.auth.common;

import com.huawei.hadoop.security.crypter.CrypterUtil;
import com.huawei.solr.security.auth.common.AuthenticationException;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.wcc.framework.AppRuntimeException;

public class BasicAuthenticationExecutor implements AuthenticationExcutor {

    private static final Logger LOG =
            Loggers.getLogger(BasicAuthenticationExecutor.class, "BasicAuthenticationExcutor");

    private static final String PASSWORD_CONFIG_NAME = "use_passwd";

    private static final Map<String, String> BASIC_JAAS_OPTIONS = new HashMap<>();

    private static final String KERBEROS_LOGIN_MODULE_NAME =
            "com.sun.security.auth.module.Krb5LoginModule";
    /**
     * Maps a user name to its cached entry; the entry is replaced on each successful Kerberos
     * login for that user and is never removed, only ignored once expired.
     */
    private volatile Map<String, UserInfo> userMap = new HashMap<>();

    /**
     * Milliseconds added to the current time to give a cache entry its expiry.
     */
    private long validity;

    public BasicAuthenticationExecutor(long validity) {
        this.validity = validity;
    }

    @Override
    public String getType() {
        return AuthConstants.BASIC;
    }

    @Override
    public void init(Settings settings) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public AuthenticationToken authenticate(FullHttpRequest request, FullHttpResponse corsResponse)
            throws AuthenticationException {
        AuthenticationToken token = null;
        String authorization = request.headers().get("Authorization");
        // The header is trimmed and lowercased before the prefix test, so BASIC abc and a
        // space-padded basic abc both pass; anything else gets a Basic challenge and a 401 on the
        // response before the exception is thrown.
        if (authorization == null
                || !authorization.trim().toLowerCase(Locale.getDefault())
                .startsWith(AuthConstants.BASIC_KEYWORD)) {
            corsResponse.headers()
                    .set("WWW-Authenticate", AuthConstants.BASIC);
            corsResponse.setStatus(HttpResponseStatus.UNAUTHORIZED);
            LOG.warn("The authorization does not start with the right flag.");
            throw new AuthenticationException("Invalid client Authentication");
        }

        // Holds either nothing or exactly a user and a password, as extractCredentials returns.
        String[] credentials = HttpHelper.extractCredentials(authorization);
        try {
            doAuthenticationUsePwd(credentials);
            // The user name serves as both the token's user and its principal.
            token = new AuthenticationToken(credentials[0], credentials[0], this.getType());
        } catch (LoginException e) {
            // When extraction gave no credentials the failure is not rethrown, so null is
            // returned; replaceBlank keeps a user name containing line breaks on one log line.
            if (credentials.length > 0) {
                throw new AuthenticationException(
                        String.format(Locale.ROOT,
                                "Basic authorization failed for user : %s, error message : %s",
                                StringHelper.replaceBlank(credentials[0]), e.getMessage()),
                        e);
            }
        }
        return token;
    }

    @Override
    public AuthenticationToken authenticate(ThreadContext context) {
        return null;
    }

    @Override
    public AuthenticationToken authenticate(String authorization)
            throws IOException, AuthenticationException {
        return null;
    }

    private synchronized void doAuthenticationUsePwd(String[] credentials) throws LoginException {
        if (credentials == null || credentials.length == 0) {
            throw new LoginException("user or password is null");
        } else {
            // Overwrites the caller's array element, so the cache check and the login both see the
            // decrypted password.
            credentials[1] = decryptPwd(credentials[1]);

            if (authenticationByMap(credentials[0], credentials[1])) {
                return;
            }

            CallbackHandler handler = getUsernamePasswordHandler(credentials[0], credentials[1]);
            Subject subject = new Subject();
            // The name use_passwd selects SIMPLE_CONF from LoginConfigurationPwd; login throws
            // LoginException when the password is wrong.
            LoginContext login =
                    new LoginContext(PASSWORD_CONFIG_NAME, subject, handler, new LoginConfigurationPwd());
            LOG.debug("user account login with password. user : {}", StringHelper.replaceBlank(credentials[0]));
            login.login();
            LOG.debug("login success.");
            // The login serves only as a credential check, so the subject is logged out at once
            // and only the cache entry is kept.
            login.logout();
            userMap.put(credentials[0],
                    new UserInfo(credentials[0], credentials[1], System.currentTimeMillis() + this.validity));
        }
    }

    private boolean authenticationByMap(String user, String pwd) {
        boolean isAuthenticationSuccess = false;
        // Succeeds only for a cached, unexpired entry whose decrypted password equals the given
        // one; a changed password falls through to a fresh Kerberos login.
        if (userMap.containsKey(user)) {
            UserInfo userInfo = userMap.get(user);
            if (!userInfo.isExpired() && pwd.equals(userInfo.getPwd())) {
                isAuthenticationSuccess = true;
            }
        }
        return isAuthenticationSuccess;
    }

    private String decryptPwd(String pwd) {
        try {
            // A password that CrypterUtil cannot decrypt is used as sent, so both encrypted and
            // plain passwords are accepted here.
            return CrypterUtil.decrypt(pwd);
        } catch (AppRuntimeException e) {
            return pwd;
        }
    }

    private static class LoginConfigurationPwd extends Configuration {

        private static final Map<String, String> PWD_KERBEROS_OPTIONS = new HashMap<>();

        static {
            PWD_KERBEROS_OPTIONS.put("useKeyTab", Boolean.FALSE.toString());

            PWD_KERBEROS_OPTIONS.put("storeKey", Boolean.TRUE.toString());

            PWD_KERBEROS_OPTIONS.put("refreshKrb5Config", Boolean.TRUE.toString());

            // Applied after the first three options so its entries can override them, but before
            // useTicketCache, which therefore always ends up false.
            PWD_KERBEROS_OPTIONS.putAll(BASIC_JAAS_OPTIONS);

            PWD_KERBEROS_OPTIONS.put("useTicketCache", Boolean.FALSE.toString());

        }

        private static final AppConfigurationEntry PWD_KERBEROS_LOGIN =
                new AppConfigurationEntry(
                        KERBEROS_LOGIN_MODULE_NAME,
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        PWD_KERBEROS_OPTIONS);

        private static final AppConfigurationEntry[] SIMPLE_CONF =
                new AppConfigurationEntry[]{PWD_KERBEROS_LOGIN};

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
            // Any other application name gets an empty entry array.
            if (PASSWORD_CONFIG_NAME.equals(appName)) {
                return SIMPLE_CONF;
            }

            return new AppConfigurationEntry[0];
        }
    }

    private static CallbackHandler getUsernamePasswordHandler(String username, String password) {
        return new CallbackHandler() {
            @Override
            public void handle(Callback[] callback) {
                // Fills the name and password callbacks the login module asks for; any other
                // callback type is only logged.
                for (Callback value : callback) {
                    if (value instanceof NameCallback) {
                        NameCallback nameCallback = (NameCallback) value;
                        nameCallback.setName(username);
                    } else if (value instanceof PasswordCallback) {
                        PasswordCallback passCallback = (PasswordCallback) value;
                        passCallback.setPassword(password.toCharArray());
                    } else {
                        LOG.error("Unsupported Callback: {}.", value.getClass().getName());
                    }
                }
            }
        };
    }

    private class UserInfo {

        private String user;

        private String pwd;

        private long expiredTime;

        public UserInfo(String user, String pwd, long expiredTime) {
            this.user = user;
            // The password is stored encrypted and decrypted again on each getPwd call.
            this.pwd = CrypterUtil.encrypt(pwd);
            this.expiredTime = expiredTime;
        }

        public String getUser() {
            return user;
        }

        public String getPwd() {
            return CrypterUtil.decrypt(this.pwd);
        }

        public long getExpiredTime() {
            return expiredTime;
        }

        public boolean isExpired() {
            // The comparison is strictly after the expiry time, so at the exact expiry millisecond
            // the entry is still valid.
            return System.currentTimeMillis() > getExpiredTime();
        }
    }

}
