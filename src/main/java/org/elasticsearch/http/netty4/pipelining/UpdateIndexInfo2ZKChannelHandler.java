/*
 * Outbound Netty handler that records the ownership effects of a finished request in ZooKeeper
 * before the response goes out. It holds name-to-OpType maps for indexes, templates or scripts,
 * ingest pipelines and rollup jobs. On write, once KerberosHandler.needUpdateIndexInfo reports
 * work and the status is 200 or 201, each non-empty map is applied entry by entry in that order
 * through ZkAclUtil. ZooKeeper errors are logged, not raised, and a closed handle makes the
 * handler swap its client. The static per-entry methods take client and user as arguments.
 */
package org.elasticsearch.http.netty4.pipelining;

import com.huawei.es.security.auth.server.KerberosHandler;
import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.util.ZkAclUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.http.HttpPipelinedResponse;
import org.elasticsearch.http.netty4.Netty4HttpResponse;

/**
 * Get indexes info from request, and then update the info to ZooKeeper.
 *
 */
public class UpdateIndexInfo2ZKChannelHandler extends ChannelOutboundHandlerAdapter {
    /**
     * logger utils.
     */
    private static final Logger logger = LogManager.getLogger(UpdateIndexInfo2ZKChannelHandler.class);

    /**
     * Not final because it is replaced by a new client once the ZooKeeper handle is found closed;
     * later writes on this handler use the new one.
     */
    private SolrZkClient zkClient;

    private String userName;

    /**
     * Maps index name to CREATE or DELETE; updateIndexInfo2Zk ignores any other op type.
     */
    private Map<String, OpType> index2Type;

    /**
     * Maps a template or script name to one of the four template and script op types.
     */
    private Map<String, OpType> template2Type;

    private Map<String, OpType> pipeline2Type;

    /**
     * Maps a rollup job id to SUBMIT_ROLLUP or DELETE_ROLLUP.
     */
    private Map<String, OpType> rollup2TypeInZk;

    /**
     * constructor.
     *
     * @param zkClient             zk client.
     * @param username             user name.
     * @param index2Type           affected indexes.
     * @param template2Type        affected template list.
     * @param pipeline2Type        affected pipeline list.
     * @param rollup2TypeInZk      affected rollup job list.
     */
    public UpdateIndexInfo2ZKChannelHandler(SolrZkClient zkClient,
                                            String username,
                                            Map<String, OpType> index2Type,
                                            Map<String, OpType> template2Type,
                                            Map<String, OpType> pipeline2Type,
                                            Map<String, OpType> rollup2TypeInZk) {
        this.zkClient = zkClient;
        this.userName = username;
        this.index2Type = index2Type;
        this.template2Type = template2Type;
        this.pipeline2Type = pipeline2Type;
        this.rollup2TypeInZk = rollup2TypeInZk;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // When KerberosHandler.needUpdateIndexInfo returns false the message is forwarded
        // untouched, with no status check.
        if (!KerberosHandler.needUpdateIndexInfo(index2Type, template2Type, pipeline2Type, rollup2TypeInZk)) {
            ctx.write(msg, promise);
            return;
        }

        if (msg instanceof HttpPipelinedResponse) {
            Netty4HttpResponse response = (Netty4HttpResponse) ((HttpPipelinedResponse) msg).getDelegateRequest();

            int code = response.status().code();
            // Only 200 and 201 count; a 400 from a refused index creation, for example, leaves
            // ZooKeeper unchanged, so no owner is recorded for an index that was never made.
            if (code < 200 || code > 201) {
                logger.debug("the request is failed and no need to update index infos to zookeeper.");
                ctx.write(msg, promise);
                return;
            }

            // One try covers all four categories, so a failure on any entry skips the remaining
            // entries and categories, while nodes already written stay.
            try {
                if (index2Type != null && !index2Type.isEmpty()) {
                    updateIndexInfo2Zk();
                }

                if (template2Type != null && !template2Type.isEmpty()) {
                    updateTemplateInfo2Zk();
                }

                if (pipeline2Type != null && !pipeline2Type.isEmpty()) {
                    updatePipelineInfo2Zk();
                }

                if (rollup2TypeInZk != null &&  !rollup2TypeInZk.isEmpty()) {
                    updateRollupInfo2Zk();
                }
            } catch (KeeperException | InterruptedException e) {
                // Only a CLOSED handle leads to a new client built from the old one's address and
                // timeout; other failures keep the current client.
                if (ZooKeeper.States.CLOSED == zkClient.getSolrZooKeeper().getState()) {
                    logger.error("Update info to ZK failed, because keeper was closed.", e);

                    // reconnect zk
                    zkClient = ZkAclUtil.getNewZkClient(zkClient);
                } else {
                    logger.error("Update info to ZK failed.", e);
                }
            }
            // Forwarded after the updates whether they succeeded or not, so the response still
            // reaches the client.
            ctx.write(msg, promise);
        } else {
            ctx.write(msg, promise);
        }
    }

    private void updateRollupInfo2Zk() throws InterruptedException, KeeperException {
        logger.debug("try to update rollup jobs info to zookeeper, the count : {}.", rollup2TypeInZk.size());
        for (Map.Entry<String, OpType> rollupId2OpType : rollup2TypeInZk.entrySet()) {
            updateRollupInfo2Zk(rollupId2OpType.getKey(), rollupId2OpType.getValue(), zkClient, userName);
        }
    }

    /**
     * Builds the owner path from the rollup owner base path and the job id. SUBMIT_ROLLUP creates
     * or overwrites the node with the user as owner; DELETE_ROLLUP removes it, or every rollup
     * owner node when the id is "*" or "_all"; any other op type does nothing.
     */
    public static void updateRollupInfo2Zk(String rollUpId,
                                       OpType opType,
                                       SolrZkClient zkClient,
                                       String userName) throws InterruptedException, KeeperException {
        IndexOwner indexOwner = new IndexOwner(rollUpId, userName);

        String ownerPath = AuthorityConstants.ES_AUTHOR_ROLLUP_OWNER_ZKPATH_DEFAULT + "/" + rollUpId;

        switch (opType) {
            case SUBMIT_ROLLUP:
                ZkAclUtil.createZkNode(zkClient, indexOwner, ownerPath);
                logger.info("create rollup job owner info : {}.", ownerPath);
                break;
            case DELETE_ROLLUP:
                // rollup job owner
                ZkAclUtil.deleteZkNode(zkClient, AuthorityConstants.ES_AUTHOR_ROLLUP_OWNER_ZKPATH_DEFAULT, rollUpId);
                logger.info("delete rollup job owner info : {}.", ownerPath);
                break;
            default:
                break;
        }
    }

    private void updateIndexInfo2Zk() throws KeeperException, InterruptedException {
        logger.debug("try to update indexes info to zookeeper, the index2Type : {}.", index2Type);
        for (Map.Entry<String, OpType> indexName2OpType : index2Type.entrySet()) {
            updateIndexInfo2Zk(indexName2OpType.getKey(), indexName2OpType.getValue(), zkClient, userName);
        }
    }

    /**
     * Keeps two nodes for each index, an owner node and an index-info node, both holding the same
     * serialized IndexOwner; for index "logs" both paths end in "/logs", under the index-owner and
     * the index base paths.
     */
    public static void updateIndexInfo2Zk(String index,
                                          OpType opType,
                                          SolrZkClient zkClient,
                                          String userName) throws KeeperException, InterruptedException {
        IndexOwner indexOwner = new IndexOwner(index, userName);
        String ownerPath = AuthorityConstants.ES_AUTHOR_INDEXOWNER_ZKPATH_DEFAULT + "/" + index;
        String indexPath = AuthorityConstants.ES_AUTHORIZATION_ZK_INDEX_PATH_DEFAULT + "/" + index;

        switch (opType) {
            // Unlike the other categories, CREATE leaves an existing owner node as it is instead
            // of overwriting it, so repeating a create of the same index does not change its
            // owner.
            case CREATE:

                // indexowner
                if (!zkClient.exists(ownerPath, true)) {
                    ZkAclUtil.createZkNode(zkClient, indexOwner, ownerPath);
                    logger.info("create index owner info : {}.", ownerPath);
                }

                // indexinfo
                if (!zkClient.exists(indexPath, true)) {
                    // Created directly instead of through createZkNode, so an existing index-info
                    // node is not overwritten either.
                    zkClient.create(indexPath, IndexOwner.serialize(indexOwner), CreateMode.PERSISTENT, true);
                    logger.info("create index info : {}.", indexPath);
                }

                break;
            // DELETE removes both nodes; a missing node is skipped, and "*" or "_all" clears every
            // child under each of the two base paths.
            case DELETE:
                // indexowner
                ZkAclUtil.deleteZkNode(zkClient, AuthorityConstants.ES_AUTHOR_INDEXOWNER_ZKPATH_DEFAULT, index);
                logger.info("delete index owner info : {}.", ownerPath);

                // indexinfo
                ZkAclUtil.deleteZkNode(zkClient, AuthorityConstants.ES_AUTHORIZATION_ZK_INDEX_PATH_DEFAULT, index);
                logger.info("delete index info : {}.", indexPath);

                break;
            // Any other op type, such as a template or pipeline one, leaves ZooKeeper untouched.
            default:
                break;
        }
    }

    private void updateTemplateInfo2Zk() throws KeeperException, InterruptedException {
        logger.debug("try to update template info to zookeeper. the count is : {}.", template2Type.size());
        for (Map.Entry<String, OpType> template2OpType : template2Type.entrySet()) {
            updateTemplateInfo2Zk(template2OpType.getKey(), template2OpType.getValue(), zkClient, userName);
        }
    }

    public static void updateTemplateInfo2Zk(String template,
                                             OpType opType,
                                             SolrZkClient zkClient,
                                             String userName) throws KeeperException, InterruptedException {
        logger.info("template/script:{}, username:{}.", template, userName);
        IndexOwner indexOwner = new IndexOwner(template, userName);

        switch (opType) {
            // Templates and scripts share one map and one name parameter, and the op type alone
            // picks the base path; both create cases overwrite an existing owner node through
            // createZkNode.
            case CREATE_TEMPLATE:
                // template owner
                String ownerPath = AuthorityConstants.ES_AUTHOR_TEMPLATE_OWNER_ZKPATH_DEFAULT + "/" + template;
                ZkAclUtil.createZkNode(zkClient, indexOwner, ownerPath);
                logger.info("create template owner info : {}.", ownerPath);
                break;
            // ownerPath is declared in the CREATE_TEMPLATE case, but the whole switch block is one
            // scope, so the later cases assign it before use; putting that case in braces would
            // break them.
            case CREATE_TEMPLATE_SCRIPTS:
                // script owner
                ownerPath = AuthorityConstants.ES_AUTHOR_SCRIPT_OWNER_ZKPATH_DEFAULT + "/" + template;
                ZkAclUtil.createZkNode(zkClient, indexOwner, ownerPath);
                logger.info("create script owner info : {}.", ownerPath);
                break;
            case DELETE_TEMPLATE:
                // template owner
                ownerPath = AuthorityConstants.ES_AUTHOR_TEMPLATE_OWNER_ZKPATH_DEFAULT + "/" + template;
                // Deletion works from the base path and the name, so "*" or "_all" clears every
                // template owner node; ownerPath is only used in the log.
                ZkAclUtil.deleteZkNode(zkClient, AuthorityConstants.ES_AUTHOR_TEMPLATE_OWNER_ZKPATH_DEFAULT, template);
                logger.info("delete template owner info : {}.", ownerPath);
                break;
            case DELETE_TEMPLATE_SCRIPTS:
                // script owner
                ownerPath = AuthorityConstants.ES_AUTHOR_SCRIPT_OWNER_ZKPATH_DEFAULT + "/" + template;
                ZkAclUtil.deleteZkNode(zkClient, AuthorityConstants.ES_AUTHOR_SCRIPT_OWNER_ZKPATH_DEFAULT, template);
                logger.info("delete script owner info : {}.", ownerPath);
                break;
            default:
                break;
        }
    }

    private void updatePipelineInfo2Zk() throws KeeperException, InterruptedException {
        logger.debug("try to update pipeline info to zookeeper. the count is : {}.", pipeline2Type.size());
        for (Map.Entry<String, OpType> pipeline2OpType : pipeline2Type.entrySet()) {
            updatePipelineInfo2Zk(pipeline2OpType.getKey(), pipeline2OpType.getValue(), zkClient, userName);
        }
    }

    /**
     * CREATE_PIPELINE creates or overwrites the pipeline owner node with the user as owner;
     * DELETE_PIPELINE removes it, or every pipeline owner node for "*" or "_all"; other op types
     * do nothing.
     */
    public static void updatePipelineInfo2Zk(String pipeline,
                                             OpType opType,
                                             SolrZkClient zkClient,
                                             String userName) throws KeeperException, InterruptedException {

        IndexOwner indexOwner = new IndexOwner(pipeline, userName);

        // pipeline owner
        String ownerPath = AuthorityConstants.ES_AUTHOR_PIPELINE_OWNER_ZKPATH_DEFAULT + "/" + pipeline;

        switch (opType) {
            case CREATE_PIPELINE:
                ZkAclUtil.createZkNode(zkClient, indexOwner, ownerPath);
                logger.info("create pipeline owner info : {}.", ownerPath);
                break;
            case DELETE_PIPELINE:
                ZkAclUtil.deleteZkNode(zkClient, AuthorityConstants.ES_AUTHOR_PIPELINE_OWNER_ZKPATH_DEFAULT, pipeline);
                logger.info("delete pipeline owner info : {}.", ownerPath);
                break;
            default:
                break;
        }
    }
}
