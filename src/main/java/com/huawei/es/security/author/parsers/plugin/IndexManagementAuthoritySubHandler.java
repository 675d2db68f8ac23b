/*
 * Authorizes Open Distro rollup job requests. For PUT, doAuthorise first reads source_index and
 * target_index from the JSON body. When Ranger authorization is off, it checks read on the source
 * and read plus write on the target. It then records the target as CREATE if IndexOwnerCache has
 * no owner for it. For every method it next builds one entry from the rollup_id path value. With
 * Ranger off, that entry goes through checkRollupOwnerPrivilege for DELETE, POST and GET, and the
 * entry is recorded on the response.
 */
package com.huawei.es.security.author.parsers.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.IndexOwner;
import com.huawei.es.security.author.bean.IndicesPermission;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.cache.IndexOwnerCache;
import com.huawei.es.security.author.parsers.BasicAuthoritySubHandler;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

/**
 * 处理Open Distro Index Management请求
 */
public class IndexManagementAuthoritySubHandler extends BasicAuthoritySubHandler {
    /**
     * 日志类
     *
     * CHECKSTYLE:OFF
     */
    private static final Logger LOG = Loggers.getLogger(IndexManagementAuthoritySubHandler.class,
            "IndexManagementAuthoritySubHandler");

    /**
     * Open Distro Index Management请求关键字
     */
    private static final String OPEN_DISTRO_ROLLUP_JOBS = "_opendistro/_rollup/jobs";

    /**
     * source_index 关键字
     */
    private static final String SOURCE_INDEX = "source_index";

    /**
     * target_index关键字
     */
    private static final String TARGET_INDEX = "target_index";

    /**
     * Open Distro Index Management关键字组
     */
    private static final String[] KEY_WORDS = new String[]{OPEN_DISTRO_ROLLUP_JOBS};

    @Override
    public void doAuthorise(FullHttpRequest fullHttpRequest, FullHttpResponse fullHttpResponse) throws AuthorizationException, IOException {
        /**
         * 获取用户信息
         */
        final PermissionChecker pc = new PermissionChecker("elasticsearch", fullHttpResponse.headers().get("hw-username"));
        // Only job creation carries index names in its body; other methods go straight to the
        // rollup id entry.
        if (fullHttpRequest.method().toString().toUpperCase().equals("PUT")) {
            // Both fields are parsed before any check, so a body Gson cannot parse fails before
            // permissions are examined.
            String sourceIndex = parseIndex(fullHttpRequest, SOURCE_INDEX);
            String targetIndex = parseIndex(fullHttpRequest, TARGET_INDEX);
            /**
             * 未启用Ranger鉴权时执行本地鉴权
             */
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                checkIndexPermission(pc, sourceIndex, targetIndex);
            }
            // Runs even when Ranger is on. For example, a new target logs_rollup is recorded as
            // (logs_rollup, CREATE) before the rollup id entry.
            IndexOwner owner = IndexOwnerCache.getOwner(targetIndex);
            if (owner == null) {
                /**
                 * 目标索引没有雇主信息时，按创建索引记录
                 */
                HttpResponseParser.addIndexOpTypeResultForFuture(fullHttpResponse, targetIndex, OpType.CREATE);
            }
        }

        // Methods other than PUT, DELETE, POST and GET give an empty list, so no owner check is
        // made and nothing is recorded.
        List<IndexOperationInfo> id2OpType = parseRequestForRollup(fullHttpRequest);
        for (IndexOperationInfo one : id2OpType) {
            /**
             * 未启用Ranger鉴权时执行本地鉴权
             */
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                // An AuthorizationException here stops the loop before the entry is recorded.
                doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
            /**
             * 记录rollup id及操作类型，供后续处理
             */
            HttpResponseParser.addIndexOpTypeResultForFuture(fullHttpResponse, one.getIndexName(), one.getType());
        }
    }

    /**
     * 执行一次鉴权
     * @param pc 权限鉴定的管理类
     * @param rollupId 索引
     * @param type 操作类型
     * @throws AuthorizationException 鉴权异常
     */
    private void doOneAuthorize(PermissionChecker pc, String rollupId, OpType type) throws AuthorizationException {
        switch (type) {
            // Submitting a job gets no owner check here; its index checks already ran in
            // doAuthorise.
            case SUBMIT_ROLLUP:
                break;
            // Deleting, updating or reading a job goes through checkRollupOwnerPrivilege for that
            // rollup id.
            case DELETE_ROLLUP:
            case OTHER_ROLLUP:
                checkPermissionForRollup(pc, rollupId);
                break;
            default:
                LOG.warn("No case to match this request, please check your request.");
                break;
        }
    }

    /**
     * 权限检测
     * @param pc 权限鉴定的管理类
     * @param rollupId 索引
     * @throws AuthorizationException 鉴权异常
     */
    private void checkPermissionForRollup(PermissionChecker pc, String rollupId) throws AuthorizationException {
        pc.checkRollupOwnerPrivilege(rollupId);
    }

    /**
     * 解析rollup请求
     * 注意：rollup_id都要在url中添加
     * @param fullHttpRequest 请求
     * @return 返回rollup id和操作类型
     */
    private List<IndexOperationInfo> parseRequestForRollup(FullHttpRequest fullHttpRequest) {
        String method = fullHttpRequest.method().toString().toUpperCase();
        List<IndexOperationInfo> result = new ArrayList<IndexOperationInfo>();
        // Read from the path for every method, so the id has to be in the URL; the body is not
        // consulted.
        String id = parseRollupId(fullHttpRequest);
        switch (method) {
            case "PUT":
                result.add(new IndexOperationInfo(id, OpType.SUBMIT_ROLLUP));
                break;
            case "DELETE":
                /**
                 * 删除Rollup
                 */
                result.add(new IndexOperationInfo(id, OpType.DELETE_ROLLUP));
                break;
            // POST and GET share OTHER_ROLLUP and so get the same check.
            case "POST":
            case "GET":
                /**
                 * 更新、查询Rollup
                 */
                result.add(new IndexOperationInfo(id, OpType.OTHER_ROLLUP));
                break;
            default:
                LOG.warn("No case to match this request, please check your request.");
                break;
        }
        return result;
    }

    /**
     * 解析json，获取索引信息
     * @param fullHttpRequest 请求
     * @param item 要读取的字段名
     * @return 索引信息
     */
    private String parseIndex(FullHttpRequest fullHttpRequest, String item) {
        String content = fullHttpRequest.content().toString(CharsetUtil.UTF_8);
        // An empty body gives an empty index name for both fields.
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        JsonObject jsonObject = JsonParser.parseString(content).getAsJsonObject();
        // Expects a body shaped like {"rollup": {"source_index": ..., "target_index": ...}} and
        // returns the named field as a string.
        return jsonObject.get("rollup").getAsJsonObject().get(item).getAsString();
    }

    /**
     * 解析路由
     * @param fullHttpRequest 请求
     * @return 索引信息
     */
    private String parseRollupId(FullHttpRequest fullHttpRequest) {
        // The rollup_id value of the URI path, as extracted by HttpRequestParser.
        return HttpRequestParser.getPattenFromPath(fullHttpRequest.uri(), new HashMap<String, String>(), "rollup_id");
    }

    /**
     * 检查配置权限
     * @param pc 权限鉴定的管理类
     * @param sourceIndex 源索引
     * @param targetIndex 目标索引
     * @throws AuthorizationException 鉴权异常
     */
    private void checkIndexPermission(PermissionChecker pc, String sourceIndex, String targetIndex) throws AuthorizationException {
        // Cluster access comes first, then read on the source; a source failure is not caught and
        // always denies.
        pc.checkAccessPrivilege();
        /**
         * 需要数据源索引的查询权限和目标索引的写权限
         */
        pc.checkReadIndexPermission(sourceIndex);
        // Target failures are tolerated only when the target has no owner and the user belongs to
        // ES_GROUP_DEFAULT. For example, a default-group user can roll up into a new index that no
        // one owns yet, but not into an owned one they cannot read or write.
        try {
            pc.checkReadIndexPermission(targetIndex);
            pc.checkPermissionForWriteAction(targetIndex, IndicesPermission.IndexPermission.WRITE);
        } catch (AuthorizationException e) {
            IndexOwner indexOwner = IndexOwnerCache.getOwner(targetIndex);
            if (null != indexOwner || !pc.containerGroup(AuthorityConstants.ES_GROUP_DEFAULT)) {
                /**
                 * 只有目标索引没有雇主信息且用户属于默认组时才放行，
                 * 雇主信息不为空 或者 用户不属于默认组，抛异常
                 */
                throw e;
            }
        }
    }

    /**
     * 获取请求关键字
     * @return 关键字数据
     */
    @Override
    public String[] getKeyWords() {
        // Returns the shared static array, so a change made by any caller would affect every later
        // call.
        return KEY_WORDS;
    }

}
