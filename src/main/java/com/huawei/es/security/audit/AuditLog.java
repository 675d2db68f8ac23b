/*
 * Declares the audit logging contract for the security layer: callers report index, template,
 * script, pipeline, action and authentication events with the user and outcome, and an
 * implementation turns each into a log line. The enums name the kinds of audited event, the levels
 * an action may be logged at, and where a request came from. Extending Closeable lets the logger
 * be released like any other resource.
 */
package com.huawei.es.security.audit;

import java.io.Closeable;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;

public interface AuditLog extends Closeable {

    enum AuditMode {
        GRANTED_PRIVILEGES, AUTHENTICATED, INDEX_CREATE, INDEX_DELETE, TEMPLATE_CREATE, TEMPLATE_DELETE, SCRIPT_CREATE, SCRIPT_DELETE, PIPELINE_CREATE, PIPELINE_DELETE
    }

    enum LogLevel {
        /**
         * OFF is the level at which the implementation writes nothing for an action.
         */
        TRACE, INFO, DEBUG, WARN, ERROR, OFF
    }

    enum OriginReq { TRANSPORT, LOCAL}

    void logTemplateCreated(String[]  template, String user, boolean result);
    void logTemplateDeleted(String[] template, String user, boolean result);
    void logTemplateScriptOps(String action, String[] template, String user, boolean result);

    void logPipelineOps(String action, String[] pipeline, String user, boolean result);
    void logIndexOps(String action, String[] index, String user, boolean result);
    /**
     * Variant with no user or names; the result arrives as text, not a flag.
     */
    void logIndexOps(String action, String result);
    //log action execute: action, user, req, resolver, extra info
    void logActionOps(String action, String user, Object req, IndexNameExpressionResolver resolver, String extraInfo);
    //log authz failed: action, user, req, resolver, extra info
    void logAuthzFailed(String action, String user, Object req, IndexNameExpressionResolver resolver, String extraInfo);
    //log transport authentication: action, user, result
    void logTransportAuthenticate(String action, String user, boolean result);
    void logIndexCreated(String[] index, String user);
}
