/*
 * Decides whether a transport action may run for the caller by working out which indices,
 * templates, scripts or pipelines it touches and checking the caller's PermissionChecker against a
 * settings table. That table maps action patterns to a permission group and an index scope.
 * evaluate is the entry point: actions flagged by ZkAclUtil go to per-action handlers, which check
 * the caller and then record each touched name with an OpType in thread-context headers; index
 * creation also writes an owner record. Every other action stops early when
 * AuthorityUtil.isRangerAuthzEnable reports true or when it is on the pass list; otherwise its
 * indices are resolved, stored in a header and checked through doAuthorise and doAuthoriseByConf.
 * Bulk shard requests are checked per index and action, so only denied items fail. Names come from
 * parseIndices, which expands wildcards against the current cluster state, collapses match-all
 * forms to "_all" and leaves out remote-cluster indices.
 */
package com.huawei.es.security.auth.server.transport.authz;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.collect.Sets;
import com.huawei.es.security.audit.AuditLog;
import com.huawei.es.security.auth.server.transport.bean.IndexScope;
import com.huawei.es.security.auth.server.transport.bean.PermissionGroup;
import com.huawei.es.security.auth.server.transport.common.TransportUtils;
import com.huawei.es.security.auth.server.transport.common.WildcardHelper;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.PermissionChecker;
import com.huawei.es.security.index.SecurityIndexManager;
import com.huawei.es.security.plugin.KerberosPlugin;
import com.huawei.es.security.util.ZkAclUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.ZooKeeper;
import org.elasticsearch.ElasticsearchSecurityException;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.CompositeIndicesRequest;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.OriginalIndices;
import org.elasticsearch.action.admin.cluster.storedscripts.DeleteStoredScriptRequest;
import org.elasticsearch.action.admin.cluster.storedscripts.PutStoredScriptRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.shrink.ResizeRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteComponentTemplateAction;
import org.elasticsearch.action.admin.indices.template.delete.DeleteComposableIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutComponentTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutComposableIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.bulk.BulkItemRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkShardRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.ingest.DeletePipelineRequest;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.termvectors.MultiTermVectorsRequest;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.collect.Tuple;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.regex.Regex;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.http.netty4.pipelining.UpdateIndexInfo2ZKChannelHandler;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.transport.RemoteClusterService;
import org.elasticsearch.transport.TransportRequest;

@SuppressWarnings("checkstyle:costlength")
public class PrivilegeHelper {
    private static final Logger LOG = Loggers.getLogger(PrivilegeHelper.class, "PrivilegeHelper");
    /**
     * Holds a single null element; parseIndicesRequest compares a request's index array against
     * it, so an array holding only nulls, such as {null} or {null, null}, counts as naming no
     * index.
     */
    private static final Set<String> NULL_SET = Sets.newHashSet((String) null);

    // Marker returned when a request addresses no local indices.
    private static final Set<String> NO_INDICES_SET = Sets.newHashSet("\\", ";", ",", "/", "|");

    /**
     * Source of cluster state for every lookup here: index existence, stored template and pipeline
     * names, and wildcard expansion.
     */
    @SuppressWarnings("checkstyle:memberName")
    private final ClusterService clusterService;
    /**
     * Used for wildcard expansion, date-math resolution and, during cross-cluster grouping, for
     * deciding whether a name exists locally.
     */
    private final IndexNameExpressionResolver resolver;
    /**
     * Wildcard action patterns set in the constructor that a non-super caller may not run against
     * "_all" or "*". For example, indices:data/write/bulk on "_all" matches indices:data/write*
     * and is refused before any config lookup.
     */
    private final String[] deniedActions;

    private final AuditLog auditLog;

    /**
     * Request-scoped headers: the caller's user name is read from hw.transport.user, and the
     * handlers store their hw.origin.* entries here.
     */
    private ThreadContext threadContext;

    /**
     * Not final because writeIndexOwner2ZK replaces it with a new client when it finds the
     * ZooKeeper session closed; later writes then go through the new client.
     */
    private SolrZkClient solrZkClient;
    private SecurityIndexManager securityIndexManager;

    /**
     * The security index manager is only used when STORE_SECURITY_INFO is set, and the ZooKeeper
     * client only when Ranger authorisation is off.
     */
    public PrivilegeHelper(final ClusterService clusterService, final ThreadContext threadContext,
                SecurityIndexManager securityIndexManager, SolrZkClient solrZkClient, AuditLog auditLog) {
        this.clusterService = clusterService;
        this.threadContext = threadContext;
        this.resolver = new IndexNameExpressionResolver(new ThreadContext(Settings.EMPTY));
        this.solrZkClient = solrZkClient;
        this.auditLog = auditLog;
        final List<String> list = new ArrayList<>();
        list.add("indices:data/write*");
        list.add("indices:admin/close");
        list.add("indices:admin/delete");
        this.deniedActions = list.toArray(new String[0]);
        this.securityIndexManager = securityIndexManager;
    }

    /**
     * Exposes the same resolver this class uses for wildcard expansion and cross-cluster grouping,
     * so other code can resolve names the same way.
     */
    public IndexNameExpressionResolver getResolver() {
        return resolver;
    }

    /**
     * Dispatches by exact action name. An action with no case falls to default and returns without
     * any check, and evaluate returns right after this call in every case.
     */
    private void doAuthoriseInvolvedZK(String action, TransportRequest request,
        PermissionChecker pc, Settings settings) throws AuthorizationException {
        switch (action) {
            case "indices:admin/template/delete":
            case "cluster:admin/component_template/delete":
            case "indices:admin/index_template/delete":
                doDeleteIndexTemplateAuthorise(request, pc, settings, action);
                break;
            case "indices:admin/template/put":
            case "cluster:admin/component_template/put":
            case "indices:admin/index_template/put":
                doPutIndexTemplateAuthorise(request, pc, settings, action);
                break;
            case "cluster:admin/script/put":
                doPutScriptAuthorise(request, pc, settings, action);
                break;
            case "cluster:admin/script/delete":
                doDeleteScriptAuthorise(request, pc, settings, action);
                break;
            case "cluster:admin/ingest/pipeline/put":
                doPutPipelineAuthorise(request, pc, settings, action);
                break;
            case "cluster:admin/ingest/pipeline/delete":
                doDeletePipelineAuthorise(request, pc, settings, action);
                break;
            case "indices:admin/delete":
                doDeleteIndexAuthorise(request, pc, settings, action);
                break;
            case "indices:admin/create":
            case "indices:admin/auto_create":
                doCreateIndexAuthorise(request, pc, settings, action);
                break;
            default:
                break;
        }
    }

    /**
     * Each handler below ignores a request of an unexpected type, checks the caller unless pc is
     * super or Ranger authorisation is on, and then records what it touches. For index creation
     * the check uses the specific-index scope (isAll false). Owner writing and auditing follow for
     * every caller, super users included.
     */
    private void doCreateIndexAuthorise(TransportRequest request, PermissionChecker pc, Settings settings,
                        String action) throws AuthorizationException {
        LOG.debug("In doCreateIndexAuthorise action[{}]", action);
        if (!(request instanceof CreateIndexRequest)) {
            return;
        }

        // A new index is usually absent from the cluster state, so getIndicesByPattern falls back
        // to the raw name with date math resolved, e.g. "logs-new" stays "logs-new".
        final Set<String> indices = parseIndices(action, request);
        LOG.debug("doCreateIndexAuthorise action[{}], index[{}]", action, indices);
        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            doAuthoriseByConf(pc, settings, action, indices, false);
        }

        // Each new index is mapped to OpType.CREATE, and the map is serialised into the
        // hw.origin.index2type header through putHeaderIfNonExisting.
        final HashMap<String, OpType> index2Type = new HashMap<>();
        for (String index : indices) {
            index2Type.put(index, OpType.CREATE);
        }

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.index2type")) {
            LOG.debug("ORIGIN_INDEX2TYPE exit, which is:{}", threadContext.getHeader("hw.origin.index2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.index2type",
                                            TransportUtils.serializeObject(index2Type));
        // The header may be missing, in which case null is passed on to the owner writers and the
        // audit log.
        String user = threadContext.getHeaders().get("hw.transport.user");
        writeIndexOwner(indices, user, settings);

        auditLog.logIndexCreated(indices.toArray(new String[0]), user);
        logOriginHeadersWhenDebug("doCreateIndexAuthorise");
    }

    /**
     * Owner records go to up to two stores, chosen independently: ZooKeeper when Ranger
     * authorisation is off, and the security index when STORE_SECURITY_INFO is set. Both, one or
     * neither may apply.
     */
    private void writeIndexOwner(Set<String> indices, String user, Settings settings) {
        if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            writeIndexOwner2ZK(indices, user);
        }

        if (KerberosPlugin.STORE_SECURITY_INFO.get(settings)) {
            Map<String, OpType> indices2Type = new HashMap<>(indices.size());
            indices.forEach(index -> indices2Type.put(index, OpType.CREATE));
            securityIndexManager.write2SecurityIndex(user, indices2Type);
        }
    }

    /**
     * Writes one ZooKeeper entry per index and catches every Exception, so a failed write is
     * logged and the loop goes on to the next index. If the failure left the session CLOSED, the
     * field is swapped for a new client first, so the remaining indices are tried on the new
     * session.
     */
    private void writeIndexOwner2ZK(Set<String> indices, String user) {
        for (String index : indices) {
            try {
                UpdateIndexInfo2ZKChannelHandler.updateIndexInfo2Zk(index, OpType.CREATE, solrZkClient, user);
            } catch (Exception e) {
                if (ZooKeeper.States.CLOSED == solrZkClient.getSolrZooKeeper().getState()) {
                    LOG.error("Update index info[{} : {}] to ZK failed, because keeper was closed.",
                            index, user, e);
                    solrZkClient = ZkAclUtil.getNewZkClient(solrZkClient);
                } else {
                    LOG.error("Update index info[{} : {}] to ZK failed.", index, user, e);
                }
            }
        }
    }

    /**
     * A template name that does not yet exist only needs the access privilege. Replacing an
     * existing template goes through the config check for that single name, where an owner-style
     * group can restrict who may overwrite it. The name is recorded under hw.origin.template2type
     * as CREATE_TEMPLATE.
     */
    private void doPutIndexTemplateAuthorise(TransportRequest request, PermissionChecker pc, Settings settings,
                        String action) throws AuthorizationException {
        if (!(request instanceof PutIndexTemplateRequest)
            && !(request instanceof PutComposableIndexTemplateAction.Request)
            && !(request instanceof PutComponentTemplateAction.Request)) {
            return;
        }
        // The type guard above ensures at least one of the three branches below overwrites this
        // empty default.
        String template = "";
        if (request instanceof PutIndexTemplateRequest) {
            template = ((PutIndexTemplateRequest) request).name();
        }
        if (request instanceof PutComposableIndexTemplateAction.Request) {
            template = ((PutComposableIndexTemplateAction.Request) request).name();
        }
        if (request instanceof PutComponentTemplateAction.Request) {
            template = ((PutComponentTemplateAction.Request) request).name();
        }

        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            if (!TransportUtils.isTemplateExist(clusterService, template)) {
                pc.checkAccessPrivilege();
            } else {
                doAuthoriseByConf(pc, settings, action, Sets.newHashSet(template), false);
            }
        }

        final HashMap<String, OpType> template2Type = new HashMap<>(1);
        template2Type.put(template, OpType.CREATE_TEMPLATE);

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.template2type")) {
            LOG.debug("ORIGIN_TEMPLATE2TYPE exit, which is:{}", threadContext.getHeader("hw.origin.template2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.template2type",
                            TransportUtils.serializeObject(template2Type));
        logOriginHeadersWhenDebug("doPutIndexTemplateAuthorise");
    }

    /**
     * The requested name may be a wildcard. It is matched with Regex.simpleMatch against every
     * stored template of the request's kind (legacy, component or composable), and only the stored
     * names that match are checked and recorded. A pattern that matches nothing leaves
     * templateNames empty, so the check runs on an empty set and an empty map is serialised into
     * the header.
     */
    private void doDeleteIndexTemplateAuthorise(TransportRequest request, PermissionChecker pc, Settings settings,
                        String action) throws AuthorizationException {
        if (!(request instanceof DeleteIndexTemplateRequest)
            && !(request instanceof DeleteComponentTemplateAction.Request)
            && !(request instanceof DeleteComposableIndexTemplateAction.Request)) {
            return;
        }

        String template = "";
        final Set<String> templateNames = new HashSet<>();

        if (request instanceof DeleteIndexTemplateRequest) {
            template = ((DeleteIndexTemplateRequest) request).name();
            for (ObjectCursor<String> cursor : clusterService.state().metadata().templates().keys()) {
                addTemplateName(template, templateNames, cursor.value);
            }
        }
        if (request instanceof DeleteComponentTemplateAction.Request) {
            template = ((DeleteComponentTemplateAction.Request) request).name();
            for (final String key : clusterService.state().metadata().componentTemplates().keySet()) {
                addTemplateName(template, templateNames, key);
            }
        }
        if (request instanceof DeleteComposableIndexTemplateAction.Request) {
            template = ((DeleteComposableIndexTemplateAction.Request) request).name();
            for (final String key : clusterService.state().metadata().templatesV2().keySet()) {
                addTemplateName(template, templateNames, key);
            }
        }
        LOG.debug("action[{}], template[{}]", action, template);
        // isAll is judged from the pattern itself, not from how many templates it matched; e.g.
        // "*" gives true and "logs-*" gives false.
        boolean isAll = Regex.isMatchAllPattern(template);

        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            doAuthoriseByConf(pc, settings, action, templateNames, isAll);
        }
        final HashMap<String, OpType> template2Type = new HashMap<>();
        for (String templateName : templateNames) {
            template2Type.put(templateName, OpType.DELETE_TEMPLATE);
        }

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.template2type")) {
            LOG.debug("ORIGIN_TEMPLATE2TYPE exit,which is:{}", threadContext.getHeader("hw.origin.template2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.template2type",
                            TransportUtils.serializeObject(template2Type));
        logOriginHeadersWhenDebug("doDeleteIndexTemplateAuthorise");
    }

    /**
     * Example: the pattern "logs-*" adds "logs-daily" but not "metrics"; a name without wildcards
     * adds only the equal stored name.
     */
    private void addTemplateName(final String template, final Set<String> templateNames, String templateName) {
        if (Regex.simpleMatch(template, templateName)) {
            templateNames.add(templateName);
        }
    }

    /**
     * Uses the same split as put template: a new script id needs only the access privilege, and an
     * existing one needs the configured check. The map goes under the template header key
     * hw.origin.template2type with type CREATE_TEMPLATE_SCRIPTS.
     */
    private void doPutScriptAuthorise(TransportRequest request, PermissionChecker pc, Settings settings,
                        String action) throws AuthorizationException {
        if (!(request instanceof PutStoredScriptRequest)) {
            return;
        }
        String script = ((PutStoredScriptRequest) request).id();

        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            if (!TransportUtils.isScriptExist(script)) {
                pc.checkAccessPrivilege();
            } else {
                doAuthoriseByConf(pc, settings, action, Sets.newHashSet(script), false);
            }
        }

        final HashMap<String, OpType> template2Type = new HashMap<>(1);
        template2Type.put(script, OpType.CREATE_TEMPLATE_SCRIPTS);

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.template2type")) {
            LOG.debug("ORIGIN_TEMPLATE2TYPE exit,which is:{}", threadContext.getHeader("hw.origin.template2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.template2type",
                            TransportUtils.serializeObject(template2Type));
        logOriginHeadersWhenDebug("doPutScriptAuthorise");
    }

    /**
     * Unlike put, existence is not consulted: the id is always checked against the config as one
     * specific name. It is recorded as DELETE_TEMPLATE_SCRIPTS under the template header.
     */
    private void doDeleteScriptAuthorise(TransportRequest request, PermissionChecker pc, Settings settings,
                        String action) throws AuthorizationException {
        if (!(request instanceof DeleteStoredScriptRequest)) {
            return;
        }

        String script = ((DeleteStoredScriptRequest) request).id();
        LOG.debug("action[{}], script[{}]", action, script);
        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            doAuthoriseByConf(pc, settings, action, Sets.newHashSet(script), false);
        }

        final HashMap<String, OpType> template2Type = new HashMap<>(1);
        template2Type.put(script, OpType.DELETE_TEMPLATE_SCRIPTS);

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.template2type")) {
            LOG.debug("ORIGIN_TEMPLATE2TYPE exit, which is:{}", threadContext.getHeader("hw.origin.template2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.template2type",
                            TransportUtils.serializeObject(template2Type));
        logOriginHeadersWhenDebug("doDeleteScriptAuthorise");
    }

    /**
     * Mirrors put template: a new pipeline id needs only the access privilege, and an existing one
     * needs the configured check. The id is recorded as CREATE_PIPELINE under
     * hw.origin.pipeline2type.
     */
    private void doPutPipelineAuthorise(TransportRequest request, PermissionChecker pc, Settings settings, String action)
        throws AuthorizationException {
        if (!(request instanceof PutPipelineRequest)) {
            return;
        }

        String id = ((PutPipelineRequest) request).getId();
        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            if (!TransportUtils.isPipelineExist(clusterService, id)) {
                pc.checkAccessPrivilege();
            } else {
                doAuthoriseByConf(pc, settings, action, Sets.newHashSet(id), false);
            }
        }

        final HashMap<String, OpType> pipeline2Type = new HashMap<>(1);
        pipeline2Type.put(id, OpType.CREATE_PIPELINE);

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.pipeline2type")) {
            LOG.debug("ORIGIN_PIPELINE2TYPE exit, which is:{}", threadContext.getHeader("hw.origin.pipeline2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.pipeline2type",
                            TransportUtils.serializeObject(pipeline2Type));
        logOriginHeadersWhenDebug("doPutPipelineAuthorise");
    }

    /**
     * The id may be a pattern. The pipeline ids that TransportUtils.getPipelineByPattern returns
     * for it are what gets checked and recorded, while isAll is judged from the pattern text.
     */
    private void doDeletePipelineAuthorise(TransportRequest request, PermissionChecker pc,
                    Settings settings, String action) throws AuthorizationException {
        if (!(request instanceof DeletePipelineRequest)) {
            return;
        }

        String id = ((DeletePipelineRequest) request).getId();
        LOG.debug("action[{}], pipeline[{}]", action, id);
        boolean isAll = Regex.isMatchAllPattern(id);
        Set<String> pipelineIds = TransportUtils.getPipelineByPattern(clusterService, id);
        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            doAuthoriseByConf(pc, settings, action, pipelineIds, isAll);
        }
        final HashMap<String, OpType> pipeline2Type = new HashMap<>();
        for (String pipeline : pipelineIds) {
            pipeline2Type.put(pipeline, OpType.DELETE_PIPELINE);
        }

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.pipeline2type")) {
            LOG.debug("ORIGIN_PIPELINE2TYPE exit, which is:{}", threadContext.getHeader("hw.origin.pipeline2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.pipeline2type",
                            TransportUtils.serializeObject(pipeline2Type));
        logOriginHeadersWhenDebug("doDeletePipelineAuthorise");
    }

    /**
     * Dumps every request header at debug level, except hw.transport.authorization and
     * hw.transport.cookie, which are kept out of the log.
     */
    private void logOriginHeadersWhenDebug(String message) {
        if (LOG.isDebugEnabled()) {
            Map<String, String> origHeaders = threadContext.getHeaders();
            if (!origHeaders.entrySet().isEmpty()) {
                LOG.debug("In method {}, the header is as follow.", message);
                for (Map.Entry<String, String> entry : origHeaders.entrySet()) {
                    if (!"hw.transport.authorization".equals(entry.getKey())
                            && !"hw.transport.cookie".equals(entry.getKey())) {
                        LOG.debug("{} : {}.", entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * A request naming "_all" or "*" is checked with the all-indices scope; otherwise the resolved
     * names are checked with the specific scope. Because parseIndices collapses match-all forms to
     * "_all", the recorded DELETE map then holds only "_all", not the individual index names.
     */
    private void doDeleteIndexAuthorise(TransportRequest request, PermissionChecker pc, Settings settings,
                        String action) throws AuthorizationException {
        if (!(request instanceof DeleteIndexRequest)) {
            return;
        }
        final Set<String> indices = parseIndices(action, request);
        LOG.debug("action[{}], index[{}]", action, indices);
        boolean isAll = indices.contains("_all")
                        || indices.contains("*");
        if (!pc.isSuper() && !AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            doAuthoriseByConf(pc, settings, action, indices, isAll);
        }
        final HashMap<String, OpType> index2Type = new HashMap<>();
        for (String index : indices) {
            index2Type.put(index, OpType.DELETE);
        }

        if (LOG.isDebugEnabled() && threadContext.getHeaders().containsKey("hw.origin.index2type")) {
            LOG.debug("ORIGIN_INDEX2TYPE exit, which is:{}", threadContext.getHeader("hw.origin.index2type"));
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.index2type",
                            TransportUtils.serializeObject(index2Type));

        logOriginHeadersWhenDebug("doDeleteIndexAuthorise");
    }

    /**
     * The order of exits matters. ZooKeeper-tracked actions are handled entirely by their
     * handlers, even when Ranger is on. Every other action stops at the Ranger switch, then at the
     * pass list, and only after that are its indices resolved. The hw.origin.index header is
     * written before the super-user exit, so requests from super users carry it too.
     */
    @SuppressWarnings("checkstyle:NPathComplexity")
    public void evaluate(PermissionChecker pc, String action, final TransportRequest request,
                            Settings actionSetting) throws AuthorizationException {
        if (ZkAclUtil.isNeedUpdateZk(action)) {
            doAuthoriseInvolvedZK(action, request, pc, actionSetting);
            return;
        }

        if (AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            return;
        }

        if (isRequestPass(action, actionSetting)) {
            return;
        }

        // Clearing scrolls names no index. Clearing "_all" scrolls needs super privilege; clearing
        // specific scroll ids passes with no further check.
        if (request instanceof ClearScrollRequest) {
            final List<String> scrollIds = ((ClearScrollRequest)request).getScrollIds();
            if (scrollIds.contains("_all")) {
                pc.checkSuperPrivilege();
                return;
            }
            return;
        }
        // Retrieve all the indices requested.
        final Set<String> indices = parseIndices(action, request);
        putOrgIndex2Context(indices);
        if (LOG.isDebugEnabled()) {
            LOG.debug("requested resolved indices: {}", indices);
        }

        if (pc.isSuper()) {
            return;
        }

        boolean isAllIndice = indices.contains("_all")
                            || indices.contains("*");
        // Example: a regular user sending indices:admin/close for "_all" matches the denied list
        // and fails here with an AuthorizationException, before the config is consulted.
        if (isAllIndice && WildcardHelper.matchAnyone(deniedActions, action)) {
            final String error = action + " for '_all' indices is not allowed for a regular user";
            LOG.warn(error);
            throw new AuthorizationException(error + '.');
        }

        // Bulk shard requests are checked per item so that only denied items fail; any other
        // request is checked as a whole.
        if (request instanceof BulkShardRequest) {
            authorizeBulkItems((BulkShardRequest) request, indices, pc, actionSetting);
        } else {
            doAuthorise(pc, actionSetting, action, indices, isAllIndice, request);
        }
    }

    /**
     * Joins the names, each followed by "#". For example {"a","b"} gives "a#b#" in the set's
     * iteration order, and an empty set gives an empty string.
     */
    private void putOrgIndex2Context(Set<String> indices) {
        StringBuffer sb = new StringBuffer();
        for (String index : indices) {
            sb.append(index).append("#");
        }
        TransportUtils.putHeaderIfNonExisting(threadContext, "hw.origin.index", sb.toString());
    }

    /**
     * Each item is checked with the action its op type maps to; e.g. an update item uses
     * indices:data/write/update. The item's index must resolve to exactly one name, and that name
     * must be among the shard request's resolved indices. Breaking either rule is reported through
     * illegalArgument.
     */
    private void authorizeBulkItems(final BulkShardRequest request, final Set<String> indices,
                final PermissionChecker pc, final Settings settings) {
        final Map<String, String> resolvedIndexMap = new HashMap<>();
        final Map<Tuple<String, String>, AuthorizationException> indexActionDenial = new HashMap<>();
        for (final BulkItemRequest item : request.items()) {
            String itemAction = getBulkAction(item);

            // The cache is keyed by the item's raw index name, so items that share an alias or
            // pattern are resolved only once per shard request.
            final String resolved = resolvedIndexMap.computeIfAbsent(item.index(), key -> {
                final Set<String> set = parseIndicesRequest(itemAction, item.request());
                // Example: an item whose alias points at two indices resolves to two names and
                // fails here.
                if (set.size() != 1) {
                    throw illegalArgument("Bulk item should write to exactly 1 index, but request writes to " +
                        String.join(",", set));
                }
                String index = (String) set.toArray()[0];
                if (!indices.contains(index)) {
                    throw illegalArgument("Found bulk item that writes to index " + index +
                        " but the request writes to " + indices);
                }
                return index;
            });
            final Tuple<String, String> indexAndAction = new Tuple<>(resolved, itemAction);
            // Each (index, action) pair is authorised once per shard request. A denial is not
            // rethrown; every item of a denied pair is aborted with a FORBIDDEN exception and the
            // other items go on.
            if (!indexActionDenial.containsKey(indexAndAction)) {
                try {
                    doAuthorise(pc, settings, itemAction, Sets.newHashSet(resolved), false, request);
                    // Storing null marks the pair as allowed. containsKey then stops a second
                    // check, while get still returns null, so the item is not aborted.
                    indexActionDenial.put(indexAndAction, null);
                } catch (AuthorizationException e) {
                    indexActionDenial.put(indexAndAction, e);
                }
            }
            if (indexActionDenial.get(indexAndAction) != null) {
                item.abort(resolved, denial(indexActionDenial.get(indexAndAction), itemAction, pc.getUser()));
            }
        }
    }

    /**
     * Logs the denial and wraps its message in a FORBIDDEN ElasticsearchSecurityException. The
     * leading "{}" is filled with the action as a message argument; e.g. indices:data/write/index
     * yields "action [indices:data/write/index], " followed by the original message.
     */
    public static ElasticsearchSecurityException denial(final AuthorizationException exception,
                                                       final String action, final String user) {
        LOG.warn("action [{}], exception message is {}.", action, exception.getMessage());
        return new ElasticsearchSecurityException("action [{}], " + exception.getMessage(),
                RestStatus.FORBIDDEN, action);
    }

    /**
     * With Java assertions enabled this throws AssertionError at once; otherwise it returns the
     * exception for the caller to throw.
     */
    private IllegalArgumentException illegalArgument(final String message) {
        assert false : message;
        return new IllegalArgumentException(message);
    }

    /**
     * Maps a bulk item's op type to the single-document write action the config is keyed on.
     * CREATE and INDEX both become indices:data/write/index; any other op type is rejected.
     */
    private String getBulkAction(BulkItemRequest request) {
        final DocWriteRequest<?> docWriteRequest = request.request();
        final String action;
        switch (docWriteRequest.opType()) {
            case CREATE:
            case INDEX:
                action = "indices:data/write/index";
                break;
            case UPDATE:
                action = "indices:data/write/update";
                break;
            case DELETE:
                action = "indices:data/write/delete";
                break;
            default:
                throw new IllegalArgumentException("No equivalent action for opType [" + docWriteRequest.opType() + "]");
        }
        return action;
    }

    /**
     * Reads the action list stored under the key made of EMPTY_PERMISSION's name, a dot and NONE's
     * name. A wildcard match means the action is let through with no check. A missing key yields
     * an empty list and so no match.
     */
    private boolean isRequestPass(String action, Settings settings) {
        final List<String> list =
            settings.getAsList(PermissionGroup.EMPTY_PERMISSION.getName() + '.' + IndexScope.NONE.getName());
        if (WildcardHelper.matchAnyone(list, action)) {
            return true;
        }
        return false;
    }

    /**
     * Splits the names by whether the current metadata has an index of exactly that name: v1 holds
     * the existing names and v2 the missing ones.
     */
    private Tuple<Set<String>, Set<String>> splitIndexByExisting(Set<String> indices) {
        Set<String> existing = new HashSet<>();
        Set<String> missing = new HashSet<>();
        final Metadata metaData = clusterService.state().metadata();
        for (String index : indices) {
            if (metaData.hasIndex(index)) {
                existing.add(index);
            } else {
                missing.add(index);
            }
        }
        return new Tuple<>(existing, missing);
    }

    /**
     * Adds rules for a few specific actions before the config lookup; every other action goes
     * straight to doAuthoriseByConf with the indices and isAll it was given.
     */
    private void doAuthorise(PermissionChecker pc, Settings settings, String action,
                Set<String> indices, boolean isAll, TransportRequest request) throws AuthorizationException {
        switch (action) {
            case "indices:data/write/index": {
                final Tuple<Set<String>, Set<String>> tuple = splitIndexByExisting(indices);
                // indices that do not exist yet only need the access privilege
                if (!tuple.v2().isEmpty()) {
                    pc.checkAccessPrivilege();
                }
                // Example: indexing into {"old","new"}, where only "old" exists, checks access for
                // "new" above and then the configured index rule on {"old"} alone.
                if (!tuple.v1().isEmpty()) {
                    indices = tuple.v1();
                    isAll = isIndicesAll(indices);
                    doAuthoriseByConf(pc, settings, action, indices, isAll);
                }
                break;
            }

            // Reindex is looked up twice: the source indices under the action name with "/p1"
            // appended and the destination under "/p2". Each suffixed name must have its own
            // config entry, and each side gets its own all-indices flag.
            case "indices:data/write/reindex": {
                final Tuple<Set<String>, Set<String>> tuple = parseReindexIndices(action, request);
                doAuthoriseByConf(pc, settings, action + "/p1", tuple.v1(), isIndicesAll(tuple.v1()));
                doAuthoriseByConf(pc, settings, action + "/p2", tuple.v2(), isIndicesAll(tuple.v2()));
                break;
            }

            // Re-reads only the indices the request itself names, instead of the merged set from
            // parseIndices, which also holds the resize target.
            case "indices:admin/resize":
            case "indices:admin/shrink": {
                indices = parseIndicesRequest(action, (IndicesRequest) request);
                doAuthoriseByConf(pc, settings, action, indices, isIndicesAll(indices));
                break;
            }

            default:
                doAuthoriseByConf(pc, settings, action, indices, isAll);
                break;
        }
    }

    private boolean isIndicesAll(Set<String> indices) {
        return indices.contains("_all")
                        || indices.contains("*");
    }

    /**
     * Turns the configured permission group for the action into one check on pc. An action with no
     * config entry for the given scope falls back to the super-user check, and so does any group
     * without a case below. EMPTY_PERMISSION passes with no check, and READ_ACCESS needs both read
     * on the indices and the access privilege.
     */
    private void doAuthoriseByConf(PermissionChecker pc, Settings settings,
                String action, Set<String> indices, boolean isAll) throws AuthorizationException  {
        final Tuple<PermissionGroup, IndexScope> tuple = parseActionPermission(action, settings, isAll);
        if (tuple == null) {
            pc.checkSuperPrivilege();
        } else {
            final PermissionGroup pmGroup = tuple.v1();
            switch (pmGroup) {
                case ACCESS:
                    pc.checkAccessPrivilege();
                    break;
                case WRITE:
                    pc.checkPermission(indices, IndicesPermission.IndexPermission.WRITE);
                    break;
                case READ:
                    pc.checkPermission(indices, IndicesPermission.IndexPermission.READ);
                    break;
                case READ_ACCESS:
                    pc.checkPermission(indices, IndicesPermission.IndexPermission.READ);
                    pc.checkAccessPrivilege();
                    break;
                case JUST_WRITE_OR_READ:
                    pc.checkIndexJustWriteOrReadPrivilege(indices);
                    break;
                case WRITE_OR_READ:
                    pc.checkIndexWriteOrReadPrivilege(indices);
                    break;
                case INDEX_OWNER:
                    pc.checkIndexOwnerPrivilege(indices);
                    break;
                case TEMPLATE_OWNER:
                    pc.checkTemplateOwnerPrivilege(indices);
                    break;
                case SCRIPT_OWNER:
                    pc.checkScriptOwnerPrivilege(indices);
                    break;
                case PIPELINE_OWNER:
                    pc.checkPipelineOwnerPrivilege(indices);
                    break;
                case EMPTY_PERMISSION:
                    break;
                default:
                    pc.checkSuperPrivilege();
                    break;
            }
        }
    }

    /**
     * Scans keys of the form group.scope in keySet order and returns the first one whose action
     * list wildcard-matches the action and whose scope fits. The all scope fits when isAll is set,
     * the one scope when it is not, and the none scope in either case. Keys with no dot or with
     * several dots are skipped. The scope part is lower-cased before comparison, while the group
     * part goes to PermissionGroup.toInstance as written; null means no key fitted.
     */
    private Tuple<PermissionGroup, IndexScope> parseActionPermission(String action, Settings settings, boolean isAll) {
        for (String key : settings.keySet()) {
            final List<String> list = settings.getAsList(key);
            if (WildcardHelper.matchAnyone(list, action)) {
                final String[] groupAndScope = key.split("\\.");
                if (groupAndScope.length != 2) {
                    continue;
                }

                // a request on all indices matches the (all) scope
                if (isAll && IndexScope.ALL.getName().equals(groupAndScope[1].toLowerCase())
                // a request on specific indices matches the (one) scope
                    || !isAll && IndexScope.ONE.getName().equals(groupAndScope[1].toLowerCase())
                    || IndexScope.NONE.getName().equals(groupAndScope[1].toLowerCase())) {
                    return new Tuple<>(PermissionGroup.toInstance(groupAndScope[0]),
                            IndexScope.toInstance(groupAndScope[1]));
                }
            }
        }
        return null;
    }

    /**
     * Source indices come from the reindex request's search request and targets from its
     * destination index request. Any other request type yields two empty sets, which are still
     * passed to the config check.
     */
    private Tuple<Set<String>, Set<String>> parseReindexIndices(final String action, final TransportRequest request) {
        final Set<String> source = new HashSet<>();
        final Set<String> target = new HashSet<>();
        if (request instanceof ReindexRequest) {
            final ReindexRequest reindexReq = (ReindexRequest) request;
            source.addAll(parseIndicesRequest(action, reindexReq.getSearchRequest()));
            target.addAll(parseIndicesRequest(action, reindexReq.getDestination()));
        }
        return new Tuple<>(source, target);
    }

    /**
     * Turns a request into the names it touches. Requests that address no indices, or only remote
     * ones, give an empty set; match-all forms give {"_all"}; everything else gives concrete or
     * raw names. The main path returns a read-only view.
     */
    private Set<String> parseIndices(final String action, final TransportRequest request) {
        // A put-mapping request may name no indices and carry only its concrete index.
        if (request instanceof PutMappingRequest) {
            LOG.debug("Handled PutMappingRequest via .getConcreteIndex()");
            final PutMappingRequest putMappingReq = (PutMappingRequest) request;
            final Index concreteIndex = putMappingReq.getConcreteIndex();
            // A mapping update that carries only its concrete index is checked against that index
            // name; if it also lists indices, the general path below is used instead.
            if (concreteIndex != null
                    && (putMappingReq.indices() == null || putMappingReq.indices().length == 0)) {
                return Sets.newHashSet(concreteIndex.getName());
            }
        }

        // Requests that do not address indices resolve to an empty set.
        if (!(request instanceof CompositeIndicesRequest) && !(request instanceof IndicesRequest)
                    && !(request instanceof IndicesAliasesRequest)) {
            LOG.debug("The request:{} is not an IndicesRequest", request.getClass());
            return Sets.newHashSet();
        }

        final Set<String> indices = getIndicesByRequestType(request, action);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Indices parsed: {}", indices);
        }
        // The set equals the marker only when every part of the request came back as the marker,
        // that is, the request named remote-cluster indices and no local ones.
        if (NO_INDICES_SET.equals(indices)) {
            return Collections.emptySet();
        }
        // isAllIndices is true for an empty list or for the single name "_all". A non-empty match
        // is normalised to exactly {"_all"}, while an empty set stays empty.
        if (IndexNameExpressionResolver.isAllIndices(new ArrayList<>(indices))) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("The indices: {} are '_all'", indices);
            }
            if (!indices.isEmpty()) {
                indices.clear();
                indices.add("_all");
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Final indices: {}", indices);
        }
        return Collections.unmodifiableSet(indices);
    }

    /**
     * Alias requests contribute the indices of every alias action, composite requests are unpacked
     * by addIndicesOnCompositeIndicesRequest, and everything else is read as a plain
     * IndicesRequest. Composite is tested before the plain case, so a request of both kinds takes
     * the composite path.
     */
    private Set<String> getIndicesByRequestType(final TransportRequest request, final String action) {
        final Set<String> indices = new HashSet<>();
        if (request instanceof IndicesAliasesRequest) {
            for (IndicesAliasesRequest.AliasActions req : ((IndicesAliasesRequest)request).getAliasActions()) {
                indices.addAll(parseIndicesRequest(action, req));
            }
        } else if (request instanceof CompositeIndicesRequest) {
            addIndicesOnCompositeIndicesRequest(request, action, indices);
        } else {
            // A resize request contributes both the index of its target create-index request and
            // the indices it names itself.
            if (request instanceof ResizeRequest) {
                final CreateIndexRequest createIndexRequest =
                    ((ResizeRequest)request).getTargetIndexRequest();
                indices.addAll(parseIndicesRequest(action, createIndexRequest));
            }
            indices.addAll(parseIndicesRequest(action, (IndicesRequest) request));
        }
        return indices;
    }

    /**
     * Unpacks each composite kind into its sub-requests and merges their names into the given set.
     * Multi-search and multi-term-vector items go back through parseIndices, so remote-only and
     * "_all" handling apply per item. Delete and index requests go straight to
     * getIndicesByPattern, and an unrecognised kind adds nothing and is only logged.
     */
    private void addIndicesOnCompositeIndicesRequest(final TransportRequest request,
            final String action, final Set<String> indices) {
        if (request instanceof IndicesRequest) {
            indices.addAll(parseIndicesRequest(action, (IndicesRequest)request));
        } else if (request instanceof BulkRequest) {
            for (DocWriteRequest<?> req : ((BulkRequest)request).requests()) {
                indices.addAll(parseIndicesRequest(action, req));
            }
        } else if (request instanceof ReindexRequest) {
            final ReindexRequest reindexReq = (ReindexRequest) request;
            indices.addAll(parseIndicesRequest(action, reindexReq.getDestination()));
            indices.addAll(parseIndicesRequest(action, reindexReq.getSearchRequest()));
        } else if (request instanceof MultiSearchRequest) {
            for (ActionRequest req : ((MultiSearchRequest)request).requests()) {
                indices.addAll(parseIndices(action, req));
            }
        } else if (request instanceof MultiGetRequest) {
            for (MultiGetRequest.Item item : ((MultiGetRequest)request).getItems()) {
                indices.addAll(parseIndicesRequest(action, item));
            }
        } else if (request instanceof MultiTermVectorsRequest) {
            for (ActionRequest req : ((MultiTermVectorsRequest) request)) {
                indices.addAll(parseIndices(action, req));
            }
        } else if (request instanceof DeleteRequest) {
            indices.addAll(getIndicesByPattern(((DeleteRequest) request).indices()));
        } else if (request instanceof IndexRequest) {
            indices.addAll(getIndicesByPattern(((IndexRequest) request).indices()));

        } else {
            LOG.warn("Can not handle composite request[{}] for action[{}]",
                request.getClass().getName(), action);
        }
    }

    /**
     * Resolves one request's index expressions. A null, empty or all-null array becomes "_all",
     * because Elasticsearch treats a request that names no index as addressing all indices.
     */
    private Set<String> parseIndicesRequest(final String action, final IndicesRequest request) {
        final Class<? extends IndicesRequest> requestClass = request.getClass();
        LOG.debug("Resolve {} from {} for action {}", request.indices(), requestClass, action);
        LOG.debug("indicesOptions {}", request.indicesOptions());
        LOG.debug("{} raw indices[{}]",
            request.indices() == null ? 0 : request.indices().length,
            Arrays.toString(request.indices()));
        final Set<String> indices = new HashSet<>();
        String[] indicesPatterns = request.indices();
        if (indicesPatterns == null ||  indicesPatterns.length == 0
            ||  new HashSet<>(Arrays.asList(indicesPatterns)).equals(NULL_SET)) {
            LOG.debug("No indices in request, make _all instead.");
            indices.add("_all");
        } else {
            // For cross cluster requests only the local cluster's indices are checked here.
            if (request instanceof FieldCapabilitiesRequest || request instanceof SearchRequest) {
                // Both request types implement IndicesRequest.Replaceable, so the cast holds.
                final IndicesRequest.Replaceable searchRequest = (IndicesRequest.Replaceable) request;
                final RemoteClusterService remoteClusterService =
                    KerberosPlugin.GuiceHolder.getRemoteClusterService();
                // Without a RemoteClusterService every pattern is treated as local.
                if (remoteClusterService != null) {
                    final Map<String, OriginalIndices> remoteIndices =
                        remoteClusterService.groupIndices(searchRequest.indicesOptions(), searchRequest.indices(),
                            idx -> resolver.hasIndexAbstraction(idx, clusterService.state()));
                    // groupIndices puts local indices under the "" key and remote ones under their
                    // cluster alias. Only with two or more groups are the local ones picked out;
                    // with a single group the original patterns are kept. Example:
                    // "r1:logs,r2:logs" gives two remote groups and no "" key, so the shared
                    // static marker is returned, and callers must not modify it.
                    if (remoteIndices.size() > 1) {
                        OriginalIndices orgIndices = remoteIndices.get("");
                        indicesPatterns = orgIndices == null ? new String[0] : orgIndices.indices();
                        LOG.debug("remoteIndices keys:{}, remoteIndices:{}", remoteIndices.keySet(), remoteIndices);
                        if (indicesPatterns.length == 0) {
                            return NO_INDICES_SET;
                        }
                    }
                }
            }
            indices.addAll(getIndicesByPattern(indicesPatterns));
        }
        return indices;
    }

    /**
     * Any "_all" or "*" entry makes the result exactly ["_all"]; e.g. ["a","*"] gives ["_all"].
     */
    private List<String> getIndicesByPattern(final String[] indicesPatterns) {
        final List<String> list = Arrays.asList(indicesPatterns);
        if (list.contains("_all") || list.contains("*")) {
            final List<String> indicesList = new ArrayList<>();
            indicesList.add("_all");
            return indicesList;
        }

        // Expand the patterns to concrete open indices; fall back to the raw names when an index is missing.
        List<String> indicesList;
        try {
            // The options fail on a missing plain name, allow a wildcard that matches nothing, and
            // expand wildcards to open indices only. So "logs-*" with no match yields an empty
            // list, while a missing plain name throws and takes the fallback below.
            indicesList = new ArrayList<>(Arrays.asList(resolver.concreteIndexNames(clusterService.state(),
                        IndicesOptions.fromOptions(false, true, true, false), indicesPatterns)));
            if (LOG.isDebugEnabled()) {
                LOG.debug("Resolved pattern {} to {}", indicesPatterns, indicesList);
            }
        } catch (final IndexNotFoundException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No such indices for pattern {}, use raw values", (Object[])indicesPatterns);
            }
            indicesList = new ArrayList<>(indicesPatterns.length);
            for (String requestedPattern : indicesPatterns) {
                // In the fallback every pattern, including ones that exist, is kept raw apart from
                // date-math resolution; e.g. "a*" stays "a*".
                indicesList.add(resolver.resolveDateMathExpression(requestedPattern));
            }
        }
        return indicesList;
    }
}
