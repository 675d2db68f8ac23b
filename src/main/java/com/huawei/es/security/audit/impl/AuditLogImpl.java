/*
 * Implements AuditLog for transport-level events: each method builds an AuditMsg with the event
 * kind, cluster service and origin, adds user, affected names and remote address, renders it with
 * toPrettyString, and passes that text to AuditLogAppender as the request info. Origin and remote
 * address are read from headers of the thread pool's current thread context, so they belong to
 * whichever request's context is active when a method runs. Success is logged at INFO and failure
 * at ERROR, except for action logging, whose level comes from a fixed table of action names.
 */
package com.huawei.es.security.audit.impl;

import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.audit.AuditLogAppender;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

public class AuditLogImpl implements AuditLog {

    /**
     * Supplies the thread context whose headers give origin and remote address.
     */
    private final ThreadPool threadPool;
    private final IndexNameExpressionResolver resolver;
    /**
     * Passed into every AuditMsg built here.
     */
    private final ClusterService clusterService;
    private final Settings settings;


    public AuditLogImpl(Settings settings,
                                          ThreadPool threadPool,
                                          IndexNameExpressionResolver resolver,
                                          ClusterService clusterService) {
        this.threadPool = threadPool;
        this.settings = settings;
        this.resolver = resolver;
        this.clusterService = clusterService;
    }

    /**
     * Has no result flag, so it always logs at INFO with result "success".
     */
    @Override
    public void logIndexCreated(String[] index, String user) {
        AuditMsg msg = new AuditMsg(AuditMode.INDEX_CREATE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addIndices(index);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        // A null action leaves the Action field out of the line.
        AuditLogAppender.auditRpcLogInfo("Create index", getRemoteAddress(), user, null, pretty, "success");
    }

    @Override
    public void logTemplateCreated(String[] template, String user, boolean result) {
        AuditMsg msg = new AuditMsg(AuditMode.TEMPLATE_CREATE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addTemplates(template);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        // The flag picks both the level and the result text: INFO with "success" or ERROR with
        // "failure".
        if (result) {
            AuditLogAppender.auditRpcLogInfo("Create template", getRemoteAddress(), user, null, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("Create template", getRemoteAddress(), user, null, pretty, "failure");
        }
    }

    @Override
    public void logTemplateDeleted(String[] template, String user, boolean result) {
        AuditMsg msg = new AuditMsg(AuditMode.TEMPLATE_DELETE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addTemplates(template);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        if (result) {
            AuditLogAppender.auditRpcLogInfo("Delete template", getRemoteAddress(), user, null, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("Delete template", getRemoteAddress(), user, null, pretty, "failure");
        }
    }

    /**
     * Not part of AuditLog; reached through logTemplateScriptOps for script put actions.
     */
    public void logScriptCreated(String[] script, String user, boolean result) {
        AuditMsg msg = new AuditMsg(AuditMode.SCRIPT_CREATE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addScripts(script);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        if (result) {
            AuditLogAppender.auditRpcLogInfo("Create script", getRemoteAddress(), user, null, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("Create script", getRemoteAddress(), user, null, pretty, "failure");
        }
    }

    public void logScriptDeleted(String[] script, String user, boolean result) {
        AuditMsg msg = new AuditMsg(AuditMode.SCRIPT_DELETE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addScripts(script);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        if (result) {
            AuditLogAppender.auditRpcLogInfo("Delete script", getRemoteAddress(), user, null, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("Delete script", getRemoteAddress(), user, null, pretty, "failure");
        }
    }

    /**
     * Routes by action name; for the script actions the same name array is recorded as script
     * names. Any other action logs nothing.
     */
    @Override
    public void logTemplateScriptOps(String action, String[] template, String user, boolean result) {
        switch (action) {
            case "indices:admin/template/put":
                logTemplateCreated(template, user, result);
                break;
            case "indices:admin/template/delete":
                logTemplateDeleted(template, user, result);
                break;
            case "cluster:admin/script/put":
                logScriptCreated(template, user, result);
                break;
            case "cluster:admin/script/delete":
                logScriptDeleted(template, user, result);
                break;
            default:
                break;
        }
    }

    /**
     * Reached through logPipelineOps for pipeline put actions.
     */
    public void logPipelineCreated(String[] pipeline, String user, boolean result) {
        AuditMsg msg = new AuditMsg(AuditMode.PIPELINE_CREATE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addPipelines(pipeline);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        if (result) {
            AuditLogAppender.auditRpcLogInfo("Create Pipeline", getRemoteAddress(), user, null, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("Create Pipeline", getRemoteAddress(), user, null, pretty, "failure");
        }
    }

    public void logPipelineDeleted(String[] pipeline, String user, boolean result) {
        AuditMsg msg = new AuditMsg(AuditMode.PIPELINE_DELETE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addPipelines(pipeline);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        if (result) {
            AuditLogAppender.auditRpcLogInfo("Delete Pipeline", getRemoteAddress(), user, null, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("Delete Pipeline", getRemoteAddress(), user, null, pretty, "failure");
        }
    }

    /**
     * Only the pipeline put and delete action names are logged; others are ignored without output.
     */
    @Override
    public void logPipelineOps(String action, String[] pipeline, String user, boolean result) {
        switch (action) {
            case "cluster:admin/ingest/pipeline/put":
                logPipelineCreated(pipeline, user, result);
                break;
            case "cluster:admin/ingest/pipeline/delete":
                logPipelineDeleted(pipeline, user, result);
                break;
            default:
                break;
        }
    }

    /**
     * Reached through logIndexOps when the action is index deletion.
     */
    public void logIndexDeleted(String[] index, String user, boolean result) {
        AuditMsg msg = new AuditMsg(AuditMode.INDEX_DELETE, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addIndices(index);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        if (result) {
            AuditLogAppender.auditRpcLogInfo("Delete index", getRemoteAddress(), user, null, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("Delete index", getRemoteAddress(), user, null, pretty, "failure");
        }
    }

    /**
     * Only index deletion is recorded here; index creation is reported through logIndexCreated
     * instead.
     */
    @Override
    public void logIndexOps(String action, String[] index, String user, boolean result) {
        if ("indices:admin/delete".equals(action)) {
            logIndexDeleted(index, user, result);
        }
    }

    /**
     * Logs at DEBUG with the fixed user "normal-mode" and no request info, taking the result text
     * as given.
     */
    @Override
    public void logIndexOps(String action, String result) {
        String user = "normal-mode";
        AuditLogAppender.auditRpcLogDebug(getRemoteAddress(), user, action, result);
    }

    /**
     * The level is looked up before the request is resolved, so actions outside the table return
     * without building a message. Example: "indices:data/write/update" logs at DEBUG, while a
     * search action maps to OFF and produces nothing.
     */
    @Override
    public void logActionOps(String action, String user, Object req, IndexNameExpressionResolver resolver, String extraInfo) {
        LogLevel logLevel = getLogLevelForAction(action);
        if (logLevel.equals(LogLevel.OFF)) {
            return;
        }

        // RequestHelper.resolve fills the message from the request using the GRANTED_PRIVILEGES
        // mode and the resolver passed in by the caller.
        AuditMsg auditMsg = RequestHelper.resolve(new AuditMsg(getOrigin(), user, action, getRemoteAddress()),
                AuditMode.GRANTED_PRIVILEGES, req, resolver, true, true, clusterService);

        String pretty = auditMsg.toPrettyString();
        switch (logLevel) {
            case TRACE:
                // Result is null, so these lines carry no Result field.
                AuditLogAppender.auditRpcLogTrace("Privilege granted", getRemoteAddress(), user, action, pretty, null);
                break;
            case DEBUG:
                AuditLogAppender.auditRpcLogDebug("Privilege granted", getRemoteAddress(), user, action, pretty, null);
                break;
            case INFO:
                AuditLogAppender.auditRpcLogInfo("Privilege granted", getRemoteAddress(), user, action, pretty, null);
                break;
            case WARN:
                AuditLogAppender.auditRpcLogWarn("Privilege granted", getRemoteAddress(), user, action, pretty, null);
                break;
            case ERROR:
                AuditLogAppender.auditRpcLogError("Privilege granted", getRemoteAddress(), user, action, pretty, null);
                break;
            default:
                break;
        }
    }

    /**
     * Logged at INFO with result "failure" for every action, with no level lookup.
     */
    @Override
    public void logAuthzFailed(String action, String user, Object req, IndexNameExpressionResolver resolver, String extraInfo) {
        AuditMsg auditMsg = RequestHelper.resolve(new AuditMsg(getOrigin(), user, action, getRemoteAddress()),
                AuditMode.AUTHENTICATED, req, resolver, true, true, clusterService);

        String pretty = auditMsg.toPrettyString();
        AuditLogAppender.auditRpcLogInfo("Privilege granted failed", getRemoteAddress(), user, action, pretty, "failure");
    }

    @Override
    public void logTransportAuthenticate(String action, String user, boolean result) {
        // No names are added; the message holds only the user and remote address.
        AuditMsg msg = new AuditMsg(AuditMode.AUTHENTICATED, clusterService, getOrigin());
        msg.addUserName(user);
        msg.addRemoteAddress(getRemoteAddress());

        String pretty = msg.toPrettyString();
        if (result) {
            AuditLogAppender.auditRpcLogInfo("doAuthenticated", getRemoteAddress(), user, action, pretty, "success");
        } else {
            AuditLogAppender.auditRpcLogError("doAuthenticated", getRemoteAddress(), user, action, pretty, "failure");
        }
    }

    /**
     * Read from the current thread context, so the value depends on which request's context is
     * active.
     */
    private String getOrigin() {
        return threadPool.getThreadContext().getHeader("hw.origin.req");
    }

    private String getRemoteAddress() {
        return threadPool.getThreadContext().getHeader("hw.transport.remote.address");
    }

    /**
     * Holds nothing that needs releasing.
     */
    @Override
    public void close() {
    }

    /**
     * Index, cluster, snapshot, script, pipeline and repository admin actions and the listed
     * delete, reindex and scroll-clear actions map to INFO, document update maps to DEBUG, and
     * every other action, including searches and plain index writes, maps to OFF.
     */
    private LogLevel getLogLevelForAction(String action) {
        switch (action) {
            case "indices:admin/create":
            case "indices:admin/delete":
            case "indices:admin/open":
            case "indices:admin/close":
            case "indices:admin/rollover":
            case "indices:admin/mapping/put":
            case "indices:admin/settings/update":
            case "indices:admin/cache/clear":
            case "indices:admin/flush":
            case "indices:admin/synced_flush":
            case "indices:admin/refresh":
            case "indices:admin/forcemerge":
            case "cluster:admin/script/put":
            case "cluster:admin/script/delete":
            case "indices:admin/aliases":
            case "indices:admin/template/put":
            case "indices:admin/template/delete":
            case "cluster:admin/reroute":
            case "cluster:admin/settings/update":
            case "cluster:admin/tasks/cancel":
            case "cluster:admin/ingest/pipeline/put":
            case "cluster:admin/ingest/pipeline/delete":
            case "cluster:admin/snapshot/create":
            case "cluster:admin/snapshot/delete":
            case "cluster:admin/repository/put":
            case "cluster:admin/repository/delete":
            case "cluster:admin/snapshot/restore":
            case "indices:admin/shrink":
            case "indices:admin/resize":
            case "indices:admin/upgrade":
            case "indices:data/read/scroll/clear":
            case "indices:data/write/reindex":
            case "indices:data/write/delete":
            case "indices:data/write/delete/byquery":
                return LogLevel.INFO;
            case "indices:data/write/update":
                return LogLevel.DEBUG;
            default:
                return LogLevel.OFF;
        }
    }
}
