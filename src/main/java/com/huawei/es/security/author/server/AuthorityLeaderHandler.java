/*
 * Authorizes each incoming HTTP request by having a HandlerManager choose a sub-handler and
 * running that sub-handler's check, then rewrites the response with an error status when the check
 * fails. The constructor stores the transport, the ZooKeeper client and the cluster state manager,
 * builds the HandlerManager, and then calls init. init prepares the handler table and the alias
 * resolver. Unless the node setting elasticsearch_indexcheck_enable is false, it also starts an
 * IndexChecker. init reads its settings through Alias2IndexTurner's static client, so setRpcClient
 * must have been called before this object is built.
 */
package com.huawei.es.security.author.server;

import com.huawei.es.security.auth.common.HttpHelper;
import com.huawei.es.security.auth.server.KerberosHttpServerTransport;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.handler.HandlerManager;
import com.huawei.es.security.author.handler.IndexChecker;
import com.huawei.es.security.author.parsers.BasicAuthoritySubHandler;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.cluster.ClusterStateManager;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.common.breaker.CircuitBreakingException;
import org.elasticsearch.common.logging.Loggers;

public class AuthorityLeaderHandler {
    private static final Logger LOGGER = Loggers.getLogger(AuthorityLeaderHandler.class, "AuthorityLeaderHandler");
    private KerberosHttpServerTransport transport;

    private HandlerManager handlerManager;

    private SolrZkClient solrZkClient;
    private IndexChecker indexChecker;

    protected String superUser;
    private ClusterStateManager clusterStateManager;

    /**
     * Order matters here: handlerManager must exist before init calls handlerManager.init(), and
     * the ZooKeeper client and cluster state manager must be stored first because init hands them
     * to the IndexChecker.
     */
    public AuthorityLeaderHandler(KerberosHttpServerTransport transport, SolrZkClient solrZkClient,
        ClusterStateManager clusterStateManager) {
        this.transport = transport;
        this.solrZkClient = solrZkClient;
        this.clusterStateManager = clusterStateManager;
        this.handlerManager = new HandlerManager(clusterStateManager);
        init();
    }

    public SolrZkClient getZkClient() {
        return solrZkClient;
    }

    /**
     * This only replaces the field; an IndexChecker started in init keeps the client it was
     * constructed with.
     */
    public void setZkClient(SolrZkClient solrZkClient) {
        this.solrZkClient = solrZkClient;
    }

    /**
     * Returns true only when the chosen sub-handler's doAuthorise returns without throwing. In
     * every other case the response is rebuilt with an error status and message, and the method
     * returns false. With no matching handler the response is 403 with a fixed message.
     * IOException and CircuitBreakingException become 400, and AuthorizationException becomes 403.
     * Other runtime exceptions are not caught and propagate to the caller.
     */
    public boolean doAuthorize(FullHttpRequest request, FullHttpResponse response) {
        BasicAuthoritySubHandler handler = handlerManager.getHandler(request);
        Exception authorizationEx = null;
        if (handler == null) {
            String errorInfo = "Failed to get one handler.";
            LOGGER.error(errorInfo);
            HttpHelper.reBuildResponse(response, HttpResponseStatus.FORBIDDEN, errorInfo);
            return false;
        }
        try {
            handler.doAuthorise(request, response);
        }
        catch (AuthorizationException | IOException | CircuitBreakingException exception) {
            authorizationEx = exception;
        }
        if (authorizationEx != null) {
            // The user name is taken from the hw-username header of the response, not of the
            // request.
            LOGGER.warn("Failed to do authorize for user [" + response.headers().get(AuthorityConstants.CUSTOMISED_HTTP_RESPONSE_HEAD_NAME_FOR_USERNAME)
                    + "] because : " + authorizationEx.getMessage());
            if (authorizationEx instanceof IOException || authorizationEx instanceof CircuitBreakingException) {
                HttpHelper.reBuildResponse(response, HttpResponseStatus.BAD_REQUEST, authorizationEx.getMessage());
            }
            else {
                HttpHelper.reBuildResponse(response, HttpResponseStatus.FORBIDDEN, authorizationEx.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Runs once from the constructor; Alias2IndexTurner.init must run here because later alias
     * lookups depend on the date-math resolver it creates.
     */
    private void init() {
        superUser = AuthorityConstants.SUPER_USER;

        handlerManager.init();
        Alias2IndexTurner.init();

        // getAsBoolean defaults to true, so the index checker starts unless the setting is
        // explicitly false.
        if (Alias2IndexTurner.getRpcClient().settings()
                .getAsBoolean("elasticsearch_indexcheck_enable", true)) {
            LOGGER.info("ElasticsearchIndexcheckEnable is true, will check index.");
            indexChecker = new IndexChecker(solrZkClient, Alias2IndexTurner.getRpcClient(), clusterStateManager);
            indexChecker.start();
        }
        else {
            LOGGER.info("ElasticsearchIndexcheckEnable is false, will not check index.");
        }

        LOGGER.info("Init authorization handler success.");
    }
}
