package com.huawei.es.security.auth.server.transport;

import com.huawei.es.security.auth.server.transport.actions.GetTokenAction;
import com.huawei.es.security.auth.server.transport.actions.GetTokenRequest;
import com.huawei.es.security.auth.server.transport.actions.ServerRealmAction;
import com.huawei.es.security.auth.server.transport.actions.ServerRealmRequest;
import com.huawei.es.security.auth.server.transport.common.TransportConstant;
import com.huawei.es.security.plugin.KerberosPlugin;

import java.net.InetAddress;
import java.util.Base64;
import java.util.Collections;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ExceptionsHelper;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * The transport client of scripts/transport-client.sh, set up as the plug-in's users set up theirs:
 * an Elasticsearch 7.10.2 transport client (client.type transport) with KerberosPlugin added, so
 * that it knows the plug-in's actions. It asks the node for the server principal
 * (server:serverrealm/get), makes a SPNEGO token for it from the Kerberos ticket cache that kinit
 * filled, trades that for the es.auth cookie (cluster:token/get) and sends the cookie in
 * hw.transport.cookie with the request named on the command line.
 *
 * <pre>
 * TransportClientTool [--no-token] HOST:PORT CLUSTER COMMAND [NAME]
 * </pre>
 * COMMAND is realm, token, create-index, delete-index, search, put-template, delete-template,
 * put-pipeline or delete-pipeline. A refusal prints the status and the reason and exits with 1.
 */
public final class TransportClientTool {

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    private TransportClientTool() {
    }

    public static void main(String[] args) throws Exception {
        boolean withToken = args.length == 0 || !"--no-token".equals(args[0]);
        int first = withToken ? 0 : 1;
        if (args.length < first + 3) {
            System.err.println("usage: TransportClientTool [--no-token] HOST:PORT CLUSTER COMMAND [NAME]");
            System.exit(2);
        }
        String[] hostPort = args[first].split(":");
        String command = args[first + 2];
        String name = args.length > first + 3 ? args[first + 3] : "";
        Settings settings = Settings.builder().put("cluster.name", args[first + 1])
            .put("client.type", "transport").put("elasticsearch_security_enable", true).build();
        try (TransportClient client = new PreBuiltTransportClient(settings, KerberosPlugin.class)) {
            client.addTransportAddress(new TransportAddress(InetAddress.getByName(hostPort[0]),
                Integer.parseInt(hostPort[1])));
            String principal = client.execute(ServerRealmAction.INSTANCE, new ServerRealmRequest()).actionGet()
                .getServerRealm();
            if ("realm".equals(command)) {
                System.out.println(principal);
                return;
            }
            Client user = client;
            if (withToken) {
                String cookie = client.execute(GetTokenAction.INSTANCE,
                    new GetTokenRequest("Negotiate " + spnegoToken(principal))).actionGet().getToken();
                if (cookie.isEmpty()) {
                    throw new IllegalStateException("cluster:token/get gave no token");
                }
                if ("token".equals(command)) {
                    System.out.println(cookie);
                    return;
                }
                user = client.filterWithHeader(Collections.singletonMap(TransportConstant.CUSTOMISED_COOKIE, cookie));
            }
            System.out.println(run(user, command, name));
        } catch (ElasticsearchException | IllegalArgumentException | IllegalStateException e) {
            Throwable cause = ExceptionsHelper.unwrapCause(e);
            System.out.println(ExceptionsHelper.status(cause).getStatus() + " " + cause.getMessage());
            System.exit(1);
        }
    }

    /**
     * The initial SPNEGO token for the server principal, from the ticket cache: run with
     * -Djavax.security.auth.useSubjectCredsOnly=false.
     */
    private static String spnegoToken(String principal) throws Exception {
        GSSManager manager = GSSManager.getInstance();
        GSSContext context = manager.createContext(manager.createName(principal, new Oid(KRB5_PRINCIPAL_NAME_OID)),
            new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
        try {
            return Base64.getEncoder().encodeToString(context.initSecContext(new byte[0], 0, 0));
        } finally {
            context.dispose();
        }
    }

    private static String run(Client client, String command, String name) {
        AcknowledgedResponse response;
        switch (command) {
            case "create-index":
                response = client.admin().indices().prepareCreate(name).get();
                break;
            case "delete-index":
                response = client.admin().indices().prepareDelete(name).get();
                break;
            case "search":
                return "hits " + client.prepareSearch(name).get().getHits().getTotalHits().value;
            case "put-template":
                response = client.admin().indices().preparePutTemplate(name)
                    .setPatterns(Collections.singletonList(name + "-*")).get();
                break;
            case "delete-template":
                response = client.admin().indices().prepareDeleteTemplate(name).get();
                break;
            case "put-pipeline":
                response = client.admin().cluster().preparePutPipeline(name,
                    new BytesArray("{\"processors\":[]}"), XContentType.JSON).get();
                break;
            case "delete-pipeline":
                response = client.admin().cluster().prepareDeletePipeline(name).get();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
        return "acknowledged " + response.isAcknowledged();
    }
}
