/*
 * Issues a signed auth cookie string for a client that authenticates with the Authorization value
 * carried in a GetTokenRequest. doExecute passes that value to the Kerberos auth executor,
 * re-stamps the expiry of an accepted token with the configured validity, signs the token text
 * with the injected Signer and wraps the signature into a cookie. Every outcome answers the
 * listener with a GetTokenResponse; rejected input and exceptions yield an empty token string
 * rather than an error.
 */
package com.huawei.es.security.auth.server.transport.actions;

import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.auth.signer.Signer;
import com.huawei.solr.security.auth.server.AuthenticationToken;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class TransportGetTokenAction extends HandledTransportAction<GetTokenRequest,
        GetTokenResponse> {
    private static final Logger LOG = Loggers.getLogger(TransportAuthenticateAction.class, "TransportAuthenticateAction");
    private Signer signer;
    private long validity;

    @Inject
    public TransportGetTokenAction(ActionFilters actionFilters, TransportService transportService, Signer signer,
                                   Settings settings) {
        super("cluster:token/get", transportService, actionFilters, GetTokenRequest::new);
        this.signer = signer;
        // token.validity is read in seconds and stored in milliseconds: the default 36000 gives
        // 36,000,000 ms, ten hours; a non-numeric value makes the constructor throw
        // NumberFormatException.
        this.validity = Long.parseLong(settings.get("token.validity", "36000"))*1000L;
    }

    @Override
    protected void doExecute(Task task, GetTokenRequest request, ActionListener<GetTokenResponse> listener) {
        String token = "";
        try {
            AuthenticationToken authenticationToken = KerberosHandler.getAuthExecutor().authenticate(request
                    .getAuthorization());
            // Null tokens, tokens with expiry 0 and the ANONYMOUS instance (compared by identity)
            // get no cookie, so the response carries the empty string.
            if (authenticationToken != null && authenticationToken.getExpires() != 0L
                    && authenticationToken != AuthenticationToken.ANONYMOUS) {
                // The new expiry is set before signing, so the signed text and the cookie both
                // carry now plus validity.
                authenticationToken.setExpires(System.currentTimeMillis()+this.validity);
                String signed = this.signer.sign(authenticationToken.toString());
                token = KerberosHandler.createAuthCookie(signed, null, authenticationToken.getExpires(), true)
                        .toString();
            }
        } catch (Exception e) {
            // The exception is swallowed after logging; the listener below is still answered, with
            // whatever token value was reached.
            LOG.warn("An exception occurred when get token, cause:", e.getCause());
        }
        listener.onResponse(new GetTokenResponse(token));
    }
}
