/*
 * Maps index names, aliases, wildcards and date-math expressions to concrete index names, and
 * looks up index templates, stored scripts and ingest pipelines, by querying the cluster through a
 * static Client. All state is static, so setRpcClient, init (which builds the date-math resolver)
 * and setClusterStateManager must each run before the methods that use them. Index lookups go
 * through getAlias, which resolves date math, asks the cluster for aliases and turns any failure
 * of that request into IndexNotFoundException. alias2FullName and aliasOrWildcard2Indexes build on
 * getAlias, fall back to the name as given, and wrap each result in an IndexOperationInfo.
 */
package com.huawei.es.security.author.tool;

import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.cluster.ClusterStateManager;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexNotFoundException;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.cluster.storedscripts.GetStoredScriptResponse;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesRequest;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.ingest.GetPipelineRequest;
import org.elasticsearch.action.ingest.GetPipelineResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.IndexTemplateMetadata;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.ingest.PipelineConfiguration;
import org.elasticsearch.rest.RestUtils;

public class Alias2IndexTurner {
    private static Client rpcClient;
    private static final Logger LOG = Loggers.getLogger(Alias2IndexTurner.class, "Alias2IndexTurner");
    private static final String KIBANA_INDEX = ".kibana";
    /**
     * Stays null until init runs; resolveDateMathExpression, and every lookup that calls it,
     * depends on it.
     */
    private static IndexNameExpressionResolver indexNameExpressionResolver = null;
    private static ClusterStateManager clusterStateManager;

    public static void setRpcClient(final Client rpcClient) { Alias2IndexTurner.rpcClient = rpcClient; }

    public static Client getRpcClient() {
        return rpcClient;
    }

    public static void init (){
        indexNameExpressionResolver = new IndexNameExpressionResolver(new ThreadContext(Settings.EMPTY));
    }

    public static void setClusterStateManager(ClusterStateManager clusterStateManager) {
        Alias2IndexTurner.clusterStateManager = clusterStateManager;
    }

    /**
     * Percent-decodes the name before resolving date math, so an encoded expression such as
     * %3Clogs-%7Bnow%2Fd%7D%3E is turned into <logs-{now/d}> and only then resolved.
     */
    public static String resolveDateMathExpression(String dateExpression){
        return indexNameExpressionResolver.resolveDateMathExpression(RestUtils.decodeComponent(dateExpression));
    }

    /**
     * Checks only the locally cached index-to-alias map, with no cluster request. The key must be
     * an exact index name, so an alias or a wildcard returns false, and a null or blank name also
     * returns false.
     */
    public static boolean isIndexExistInClusterStateCache(String index) {
        if (null == index || index.trim().isEmpty()) {
            return false;
        }
        Map<String, Set<String>> index2Alias = clusterStateManager.getIndex2Alias();
        return index2Alias.containsKey(index);
    }

    /**
     * Asks the cluster instead of the cache. A name, alias or pattern counts as existing when it
     * resolves to at least one index, and any lookup failure counts as absent.
     */
    public static boolean isIndexExist(String index){
        if (null == index || index.trim().isEmpty()) {
            return false;
        }
        List<String> result;
        try {
            result = getAlias(rpcClient, index);
        }catch (IndexNotFoundException e){
            return false;
        }
        return !result.isEmpty();
    }

    /**
     * Returns the keys of the aliases response, which are the concrete index names matched by the
     * given name, alias or pattern. The parameter is replaced by its date-math-resolved form, so
     * the error message uses the resolved name. Failures for names starting with .kibana are
     * logged at debug, and all others at warn.
     */
    private static List<String> getAlias(Client client, String alias) throws IndexNotFoundException{
        alias = Alias2IndexTurner.resolveDateMathExpression(alias);
        GetAliasesRequest getAliasesRequest = new GetAliasesRequest();
        getAliasesRequest.indices(alias);
        List<String> indexes = new LinkedList<>();
        try {
            ActionFuture<GetAliasesResponse> response = client.admin().indices().getAliases(getAliasesRequest);
            ImmutableOpenMap<String, List<AliasMetadata>> aliasMap = response.actionGet().getAliases();
            for (Iterator<String> it = aliasMap.keysIt(); it.hasNext(); ) {
                indexes.add(it.next());
            }
            return indexes;
        } catch (Throwable throwable) {
            if (alias.startsWith(KIBANA_INDEX)) {
                LOG.debug("failed to get alias because : {}", throwable.getMessage());
            } else {
                LOG.warn("failed to get alias because : " + throwable);
            }
            throw new IndexNotFoundException("the index " + alias + " is not exist.");
        }
    }

    /**
     * Inverts the aliases response into a map from each alias to the set of its concrete indexes,
     * where each index adds itself to the set of every alias it carries. For example, the response
     * {i1:[a], i2:[a,b]} gives {a:{i1,i2}, b:{i2}}. Indexes that carry no alias do not appear in
     * the result. A null or empty input returns an empty map without calling the cluster.
     */
    public static Map<String, Set<String>> mutiGetAliases2ExactIndexNameMap(final Client client, String[] aliases) throws IndexNotFoundException{
        if (aliases == null || aliases.length ==0) {
            return new HashMap<>(0);
        }

        int length = aliases.length;
        // Resolves date math in place, so the caller's array is modified.
        for (int i = 0; i < length; i++) {
            aliases[i] = Alias2IndexTurner.resolveDateMathExpression(aliases[i]);
        }

        GetAliasesRequest getAliasesRequest = new GetAliasesRequest();
        getAliasesRequest.indices(aliases);
        Map<String, Set<String>> indexes = new HashMap<>(length);

        try {
            ActionFuture<GetAliasesResponse> response = client.admin().indices().getAliases(getAliasesRequest);

            ImmutableOpenMap<String, List<AliasMetadata>> aliasMap = response.actionGet().getAliases();
            for (Iterator<String> it = aliasMap.keysIt(); it.hasNext(); ) {
                String index = it.next();
                List<AliasMetadata> aliasMetaDatas = aliasMap.get(index);
                for (AliasMetadata aliasMetaData : aliasMetaDatas) {
                    if (null == indexes.get(aliasMetaData.alias())) {
                        Set<String> exactIndexNameSet = new HashSet<>();
                        exactIndexNameSet.add(index);
                        indexes.put(aliasMetaData.alias(), exactIndexNameSet);
                    } else {
                        indexes.get(aliasMetaData.alias()).add(index);
                    }
                }
            }
            return indexes;
        } catch (Throwable throwable) {
            LOG.warn("failed to get alias because : " + throwable);
            throw new IndexNotFoundException("there are some index not exist." + Arrays.toString(aliases));
        }
    }

    /**
     * Returns the names of index templates matching the given name or pattern. A failure is logged
     * and yields an empty list, so an empty result cannot tell an absent template from a failed
     * lookup.
     */
    public static List<String> getTemplates(String templateAlias){
        GetIndexTemplatesRequest getIndexTemplatesRequest = new GetIndexTemplatesRequest(templateAlias);
        List<String> templateList = new LinkedList<>();
        try {
            ActionFuture<GetIndexTemplatesResponse> response = rpcClient.admin().indices().getTemplates(getIndexTemplatesRequest);
            List<IndexTemplateMetadata> templates = response.actionGet().getIndexTemplates();
            for (IndexTemplateMetadata templateMetaData :  templates){
                templateList.add(templateMetaData.getName());
            }
        } catch (Throwable throwable) {
            LOG.warn("failed to get template because : " + throwable);
        }
        return templateList;
    }

    /**
     * A script counts as existing only when the response carries a source; a null or empty id, or
     * any failure, gives false.
     */
    public static boolean isScriptExist(String scriptId){
        if (null == scriptId || scriptId.isEmpty()) {
            return false;
        }
        boolean isExist = false;
        try {
            GetStoredScriptResponse response = rpcClient.admin().cluster().prepareGetStoredScript().setId(scriptId).get();
            isExist = response.getSource() != null;
        }catch (Throwable throwable) {
            LOG.warn("failed to get template because : " + throwable);
        }
        return isExist;
    }

    /**
     * Works like getTemplates but for ingest pipelines. future.get() can throw checked exceptions,
     * and these are also absorbed by the Throwable catch, which yields an empty list.
     */
    public static List<String> getPipeLine(String pipelineAlias){
        GetPipelineRequest getPipelineRequest = new GetPipelineRequest(pipelineAlias);
        List<String> pipelinesResult = new LinkedList<>();
        try{
            ActionFuture<GetPipelineResponse> future = rpcClient.admin().cluster().getPipeline(getPipelineRequest);
            GetPipelineResponse getResponse = future.get();
            List<PipelineConfiguration> pipelineList = getResponse.pipelines();
            for (PipelineConfiguration pipelineConf : pipelineList) {
                pipelinesResult.add(pipelineConf.getId());
            }
        } catch (Throwable throwable) {
            LOG.warn("failed to get template because : " + throwable);
        }
        return pipelinesResult;
    }

    /**
     * True only for a GET request whose hw-username header equals SUPER_USER. The method name is
     * upper-cased before the comparison, so its case does not matter.
     */
    public static boolean isNoTurn(FullHttpRequest request) {
        String user = request.headers().get(AuthorityConstants.CUSTOMISED_HTTP_RESPONSE_HEAD_NAME_FOR_USERNAME);

        if (!StringUtils.isBlank(user) &&
                AuthorityConstants.SUPER_USER.equals(user) &&
                HttpMethod.GET.toString().equals(request.method().name().toUpperCase())) {
            return true;
        }

        return false;
    }

    /**
     * Extracts the index names from the request URI using the given pattern, then expands them
     * with the array overload below.
     */
    public static List<IndexOperationInfo> aliasOrWildcard2Indexes(FullHttpRequest request, OpType opType, String patten) {
        return aliasOrWildcard2Indexes(HttpRequestParser.parsePattenFromPath(request.uri(), new HashMap<>(), patten), opType);
    }

    /**
     * If any entry is * or _all, the result is a single * entry and the other names are ignored.
     * Otherwise each name expands through alias2FullName. For example, [logs, *] gives [*], while
     * [a1] with a1 bound to i1 and i2 gives [i1, i2]. Duplicates are kept when two names reach the
     * same index.
     */
    public static List<IndexOperationInfo> aliasOrWildcard2Indexes(String[] aliases, OpType type) {
        List<IndexOperationInfo> result = new ArrayList<>();
        if (isAllIndexes(aliases)) {
            result.add(new IndexOperationInfo(AuthorityConstants.PATTERN_STAR, type));
            return result;
        }
        for (String alias : aliases) {
            for (String index : alias2FullName(alias)) {
                result.add(new IndexOperationInfo(index, type));
            }
        }
        return result;
    }
    /**
     * Single-name form of the method above: * or _all gives one * entry, and anything else expands
     * through alias2FullName.
     */
    public static List<IndexOperationInfo> aliasOrWildcard2Index(String alias, OpType type) {
        List<IndexOperationInfo> result = new ArrayList<>();
        if (isHitAll(alias)) {
            result.add(new IndexOperationInfo(AuthorityConstants.PATTERN_STAR, type));
            return result;
        }
        for (String index : alias2FullName(alias)) {
            result.add(new IndexOperationInfo(index, type));
        }
        return result;
    }

    /**
     * convert alias to full name, if not exist, add the index alias to list directly
     *
     * @param alias
     * @return
     */
    public static String[] alias2FullName(String alias) {
        // Falls back to the name itself both when the lookup throws and when it matches nothing,
        // so the returned array is never empty. A wildcard that matches no index is therefore
        // returned as the literal pattern.
        List<String> indexes = new LinkedList<>();
        try {
            indexes = getAlias(rpcClient, alias);
        } catch (IndexNotFoundException ignore) {
            indexes.add(alias);
        }

        if (indexes.isEmpty()){
            indexes.add(alias);
        }

        return indexes.toArray(new String[0]);
    }

    /**
     * convert alias to full name, throws when the alias does not exist
     * @param alias
     * @return
     * @throws IndexNotFoundException
     */
    public static String[] alias2FullNameWithException(String alias) throws IndexNotFoundException{
        // Unlike alias2FullName there is no fallback: a lookup failure propagates, and a name that
        // matches nothing gives an empty array.
        List<String> indexes = Alias2IndexTurner.getAlias(rpcClient, alias);
        return indexes.toArray(new String[0]);
    }

    /**
     * One * or _all entry is enough to make the whole array match all indexes; an empty array
     * returns false.
     */
    public static boolean isAllIndexes(String[] indexes){
        for (String index : indexes) {
            if (isHitAll(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an exact match counts, so a pattern such as logs* is expanded rather than treated as
     * all indexes.
     */
    public static boolean isHitAll(String indexName) {
        return AuthorityConstants.PATTERN_STAR.equals(indexName) ||
                AuthorityConstants.ALL.equals(indexName);
    }

}
