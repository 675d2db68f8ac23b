/*
 * Sends the same per-user maps of names to operation types into a security index through
 * SecurityIndexManager instead of writing each entry to ZooKeeper. The parent handler still parses
 * outbound responses, checks headers and writes audit logs, and its dispatch calls these
 * overrides, so only where updates go changes.
 */
package org.elasticsearch.transport.netty4;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.index.SecurityIndexManager;

import java.util.HashMap;

import org.apache.solr.common.cloud.SolrZkClient;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.util.concurrent.ThreadContext;

public class KerberosUpdateInfo2HiddenIndexHandler extends KerberosUpdateInfoHandler {

    private SecurityIndexManager securityIndexManager;

    public KerberosUpdateInfo2HiddenIndexHandler(ThreadContext threadContext, SolrZkClient zkClient,
        AuditLog auditlog, ClusterService cs, SecurityIndexManager securityIndexManager) {
        super(threadContext, zkClient, auditlog, cs);
        this.securityIndexManager = securityIndexManager;
    }

    @Override
    public void updateIndexInfo(String user, HashMap<String, OpType> index2Type) {
        // Each of the three overrides hands its whole map to write2SecurityIndex in one call, so
        // index, pipeline and template maps all go to the same destination.
        securityIndexManager.write2SecurityIndex(user, index2Type);
    }

    @Override
    public void updatePipelineInfo(String user, HashMap<String, OpType> pipeline2Type) {
        securityIndexManager.write2SecurityIndex(user, pipeline2Type);
    }

    @Override
    public void updateTemplateInfo(String user, HashMap<String, OpType> template2Type) {
        securityIndexManager.write2SecurityIndex(user, template2Type);
    }
}
