/*
 * Runs Kerberos-backed authentication end to end against a KDC started once for the class.
 * startKdc creates the server principal and a password user, points JVM-wide properties at the
 * KDC's files, and initialises one shared KerberosAuthenticationExecutor; stopKdc undoes those
 * steps. Tests send SPNEGO headers to that executor, both in HTTP requests and in ThreadContext
 * headers. Basic credentials go to a new BasicAuthenticationExecutor each time. spnegoToken logs
 * the user in through JAAS and produces a real token, so acceptance depends on the KDC and keytab
 * prepared beforehand.
 */
package com.huawei.es.security.auth.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.huawei.hadoop.security.crypter.CrypterUtil;
import com.huawei.solr.security.auth.common.AuthenticationException;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.hadoop.security.authentication.util.KerberosName;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SPNEGO and Basic login against an in-process Kerby KDC on loopback, which holds the server
 * principal (exported to a keytab) and a user with a password.
 */
public class KerberosAuthenticationExecutorTest {

    private static final String REALM = "EXAMPLE.COM";

    /**
     * startKdc exports this principal to the keytab, which lets the executor accept tokens made
     * for it.
     */
    private static final String SERVER_PRINCIPAL = "elasticsearch/hadoop.example.com@" + REALM;

    private static final String USER = "alice";

    private static final String PASSWORD = "alice-secret";

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static SimpleKdcServer kdc;

    private static KerberosAuthenticationExecutor executor;

    /**
     * Holds the user.home value found before startKdc changed it, so stopKdc can put it back.
     */
    private static String userHome;

    /**
     * Starts a KDC for EXAMPLE.COM on loopback, over TCP; it writes its krb5.conf into dir.
     */
    public static SimpleKdcServer newKdc(File dir) throws Exception {
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        return kdc;
    }

    @BeforeClass
    public static void startKdc() throws Exception {
        File dir = FOLDER.getRoot();
        kdc = newKdc(dir);
        File keytab = new File(dir, "server.keytab");
        kdc.createAndExportPrincipals(keytab, SERVER_PRINCIPAL);
        kdc.createPrincipal(USER, PASSWORD);
        // JVM-wide: the default keytab (user.home/krb5.keytab) holds the server principal, as a
        // host's keytab may; the krb5.conf Kerby wrote, the realm, and the default realm
        // KerberosName caches.
        userHome = System.getProperty("user.home");
        // All property changes and the keytab copy happen before the executor is created and
        // initialised at the end of this method.
        System.setProperty("user.home", dir.getAbsolutePath());
        Files.copy(keytab.toPath(), new File(dir, "krb5.keytab").toPath());
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getAbsolutePath());
        System.setProperty(AuthConstants.SERVER_DEFAULT_REALM, REALM);
        KerberosName.resetDefaultRealm();
        executor = new KerberosAuthenticationExecutor();
        executor.init(Settings.builder().put("kerberos.keytab", keytab.getAbsolutePath()).build());
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        // The executor is destroyed before the KDC stops, and the JVM-wide properties are cleared
        // or restored afterwards, so later test classes do not see this KDC's configuration.
        executor.destroy();
        kdc.stop();
        System.clearProperty("java.security.krb5.conf");
        System.clearProperty(AuthConstants.SERVER_DEFAULT_REALM);
        System.setProperty("user.home", userHome);
    }

    @Test
    public void spnegoTokenOfUserIsAccepted() throws Exception {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        // A fresh token is made for each call by logging the user in at the KDC.
        request.headers().set("Authorization", "Negotiate " + spnegoToken());
        AuthenticationToken token = executor.authenticate(request, response());
        assertEquals(USER, token.getUserName());
        assertEquals(KerberosUtil.TYPE, token.getType());
    }

    @Test(expected = AuthenticationException.class)
    public void garbageNegotiateTokenIsRefused() throws Exception {
        // This goes through the ThreadContext overload of authenticate rather than an HTTP
        // request; the decoded bytes are not a valid token, so authenticate must throw.
        ThreadContext context = new ThreadContext(Settings.EMPTY);
        context.putHeader("hw.transport.authorization",
                "Negotiate " + Base64.getEncoder().encodeToString("garbage".getBytes(StandardCharsets.UTF_8)));
        executor.authenticate(context);
    }

    @Test
    public void noHeaderAsksForNegotiate() throws Exception {
        FullHttpResponse response = response();
        // With no Authorization header, authenticate returns null and turns the passed response
        // into a 401 challenge, which is why the response object is kept to inspect.
        assertNull(executor.authenticate(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/"),
                response));
        assertEquals(HttpResponseStatus.UNAUTHORIZED, response.status());
        assertEquals("Negotiate", response.headers().get("WWW-Authenticate"));
    }

    @Test
    public void basicLoginChecksThePasswordAtTheKdc() throws Exception {
        // Only the server principal was exported to a keytab, so alice's password can be confirmed
        // only by the KDC.
        assertEquals(USER, basic(USER + ":" + PASSWORD).getUserName());
        try {
            basic(USER + ":wrong");
            fail("a wrong password was accepted");
        } catch (AuthenticationException expected) {
            // refused by the KDC
        }
    }

    @Test(expected = AuthenticationException.class)
    public void basicLoginOfAPrincipalInTheDefaultKeytabChecksThePassword() throws Exception {
        // The server principal, without its realm, is present in the default keytab copied into
        // user.home; a wrong password must still be refused even so.
        basic("elasticsearch/hadoop.example.com:wrong");
    }

    @Test
    public void basicLoginAcceptsCipherText() throws Exception {
        // The password is sent as CrypterUtil ciphertext; a non-null token shows the ciphertext
        // was accepted in place of the plain password.
        assertNotNull(basic(USER + ":" + CrypterUtil.encrypt(PASSWORD)));
    }

    private static AuthenticationToken basic(String credentials) throws Exception {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        request.headers().set("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        // A new executor each time, so that no password is answered from its cache.
        return new BasicAuthenticationExecutor(60000L).authenticate(request, response());
    }

    private static FullHttpResponse response() {
        return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    }

    /**
     * Logs the user in with the password and makes a SPNEGO token for the server principal.
     */
    private static String spnegoToken() throws Exception {
        // An in-memory JAAS configuration, so no login configuration file is needed;
        // refreshKrb5Config makes the login module reread the krb5.conf path that startKdc set.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        Map.of("principal", USER + "@" + REALM, "refreshKrb5Config", "true"))};
            }
        };
        // Only the first callback is handled, cast to PasswordCallback; the principal name comes
        // from the module options.
        LoginContext login = new LoginContext("user", new Subject(),
            callbacks -> ((PasswordCallback) callbacks[0]).setPassword(PASSWORD.toCharArray()), config);
        login.login();
        try {
            // Runs as the logged-in Subject so that the GSS layer can find the user's Kerberos
            // ticket there.
            return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                GSSContext context = manager.createContext(
                        manager.createName(SERVER_PRINCIPAL, new Oid("1.2.840.113554.1.2.2.1")),
                        new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
                // An empty input gives the first client-side token; the context is never
                // completed, because the server needs only this one token.
                byte[] token = context.initSecContext(new byte[0], 0, 0);
                context.dispose();
                return Base64.getEncoder().encodeToString(token);
            });
        } finally {
            // Logging out in finally removes the user's credentials from the Subject, whether or
            // not making the token failed.
            login.logout();
        }
    }
}
