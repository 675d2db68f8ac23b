/*
 * Authorizes Open Distro asynchronous search requests. doAuthorise turns the request into index
 * and operation entries, chosen by the matched keyword and the HTTP method. When Ranger
 * authorization is off, it checks each entry locally through a PermissionChecker for the
 * hw-username user. Either way, it records every entry on the response with
 * addIndexOpTypeResultForFuture. An AuthorizationException from a check propagates to the caller
 * and stops the loop, so later entries are not recorded.
 */
package com.huawei.es.security.author.parsers.plugin;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.parsers.BasicAuthoritySubHandler;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.HttpResponseParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

/**
 * 异步查询子请求处理类
 */
public class AsyncSearchAuthoritySubHandler extends BasicAuthoritySubHandler {

    /**
     * 日志类
     *
     *  CHECKSTYLE:OFF
     */
    private static final Logger LOG = Loggers.getLogger(AsyncSearchAuthoritySubHandler.class,
            "AsyncSearchAuthoritySubHandler");

    /**
     * 异步查询路由
     */
    private static final String OPEN_DISTRO_ASYNCHRONOUS_SEARCH = "_opendistro/_asynchronous_search";

    /**
     * 异步查询统计路由
     */
    private static final String OPEN_DISTRO_ASYNCHRONOUS_SEARCH_STATS = "_opendistro/_asynchronous_search/_stats";

    /**
     * 异步查询请求关键字
     */
    private static final String[] KEY_WORDS = new String[]{OPEN_DISTRO_ASYNCHRONOUS_SEARCH_STATS, OPEN_DISTRO_ASYNCHRONOUS_SEARCH};

    /**
     * 鉴权
     * @param fullHttpRequest 请求
     * @param fullHttpResponse 响应
     * @throws AuthorizationException 鉴权异常
     * @throws IOException IO异常
     */
    @Override
    public void doAuthorise(FullHttpRequest fullHttpRequest, FullHttpResponse fullHttpResponse)
            throws AuthorizationException, IOException {
        /**
         * 获取用户信息
         */
        final PermissionChecker pc = new PermissionChecker("elasticsearch", fullHttpResponse.headers().get("hw-username"));
        // If the keyword or method matches no case, the list is empty and nothing is checked or
        // recorded.
        List<IndexOperationInfo> indexs2OpType = parseRequestForAsynchronousSearch(fullHttpRequest);
        for (IndexOperationInfo one : indexs2OpType) {
            /**
             * 未启用Ranger鉴权时执行本地鉴权
             */
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                // The Ranger setting is reread for each entry; the recording below happens whether
                // or not the local check runs.
                doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
            /**
             * 记录索引及操作类型，供后续处理
             */
            HttpResponseParser.addIndexOpTypeResultForFuture(fullHttpResponse, one.getIndexName(), one.getType());
        }
    }

    /**
     * 获取异步查询请求关键字
     * @return 关键字数组
     */
    @Override
    public String[] getKeyWords() {
        // The stats route text contains the plain route text, and is listed first.
        return KEY_WORDS;
    }

    /**
     * 分解asyncsearch异步查询请求
     * @param fullHttpRequest 请求
     * @return 索引操作对象列表
     */
    private List<IndexOperationInfo> parseRequestForAsynchronousSearch(FullHttpRequest fullHttpRequest) {
        List<IndexOperationInfo> result = new ArrayList<IndexOperationInfo>();
        /**
         * 先获取关键字
         */
        String keyWord = keyWords(fullHttpRequest);
        /**
         * 在获取索引和操作类型
         */
        switch (keyWord) {
            // POST, GET and DELETE are handled here; any other method only logs a warning and
            // leaves the list empty.
            case OPEN_DISTRO_ASYNCHRONOUS_SEARCH:
                String method = fullHttpRequest.method().toString().toUpperCase();
                if (method.equals("POST")) {
                    // Submitting a search: the value parsePattenFromPath extracts for "index" is
                    // passed to aliasOrWildcard2Indexes, and each returned entry is checked on its
                    // own.
                    result = Alias2IndexTurner.aliasOrWildcard2Indexes(HttpRequestParser.parsePattenFromPath(fullHttpRequest.uri(),
                            new HashMap<String, String>(), "index"), OpType.ASYNCHRONOUS_SEARCH);
                } else if (method.equals("GET") || method.equals("DELETE")) {
                    // Fetching or deleting a search names no index, so a single null-index entry
                    // limits the check to cluster access.
                    result.add(new IndexOperationInfo(null, OpType.ASYNCHRONOUS_SEARCH));
                } else {
                    LOG.warn("No case to match this request, please check your request.");
                }
                break;
            case OPEN_DISTRO_ASYNCHRONOUS_SEARCH_STATS:
                // Stats likewise get a null-index entry and need only cluster access.
                result.add(new IndexOperationInfo(null, OpType.ASYNCHRONOUS_SEARCH));
                break;
            default:
                LOG.warn("No case to match this request, please check your request.");
                break;
        }
        return result;
    }

    /**
     * 执行一次鉴权
     * @param pc 权限鉴定的管理类
     * @param indexName 操作索引对象
     * @param type 索引信息
     */
    private void doOneAuthorize(PermissionChecker pc, String indexName, OpType type)
            throws AuthorizationException {
        // Every entry built in this class is ASYNCHRONOUS_SEARCH; any other type gets only the
        // cluster access check.
        if (type.equals(OpType.ASYNCHRONOUS_SEARCH)) {
            checkAsyncSearchPrivilege(pc, indexName);
        } else {
            pc.checkAccessPrivilege();
        }
    }

    /**
     * 查询、删除ASYNCHRONOUS查询鉴权
     * @param pc 权限鉴定的管理类
     * @param indexName 操作索引对象
     */
    private void checkAsyncSearchPrivilege(PermissionChecker pc, String indexName) throws AuthorizationException {
        pc.checkAccessPrivilege();
        // A null index comes from GET, DELETE or stats requests, which are checked for cluster
        // access alone.
        if (null != indexName) {
            pc.checkReadIndexPermission(indexName);
        }
    }

}
