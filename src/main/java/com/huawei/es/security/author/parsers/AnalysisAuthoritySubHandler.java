/*
 * Authorizes _analyze requests for the user named in the response's "hw-username" header.
 * doAuthorise has parseHttpRequest turn the request into index/operation entries, then passes each
 * entry to doOneAuthorize with one shared PermissionChecker. Checks are skipped whenever
 * AuthorityUtil.isRangerAuthzEnable is true for AuthorityConstants.getSetting(). A URL holding
 * only the keyword becomes a single "*" entry that needs general access. Any other URL has its
 * leading part expanded into concrete indices, and each one needs read or write privilege.
 */
package com.huawei.es.security.author.parsers;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.bean.IndexOperationInfo;
import com.huawei.es.security.author.bean.OpType;
import com.huawei.es.security.author.tool.Alias2IndexTurner;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.HttpRequestParser;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class AnalysisAuthoritySubHandler extends BasicAuthoritySubHandler {

    private static final Logger LOG = Loggers.getLogger(AnalysisAuthoritySubHandler.class, "AnalysisAuthoritySubHandler");

    private static final String ANALYZE = "_analyze";

    /**
     * The only keyword offered to keyWords, so parseHttpRequest sees either "_analyze" or
     * "default".
     */
    private static final String[] KEY_WORDS = new String[]{ANALYZE};

    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response) throws AuthorizationException {
        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        List<IndexOperationInfo> indexs2OpType = this.parseHttpRequest(request);

        for (IndexOperationInfo one : indexs2OpType) {
            // The Ranger setting is read again for every entry, and while it is enabled the loop
            // performs no check.
            if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
                this.doOneAuthorize(pc, one.getIndexName(), one.getType());
            }
        }

    }

    private void doOneAuthorize(PermissionChecker pc, String indexName, OpType type) throws AuthorizationException {
        switch(type) {
            case ANALYZE:
                // "*" is the whole-request entry built by parseHttpRequest when no index is named,
                // so only general access is demanded.
                if ("*".equals(indexName)) {
                    pc.checkAccessPrivilege();
                } else {
                    pc.checkIndexWriteOrReadPrivilege(indexName);
                }
                break;
            default:
                // Any type other than ANALYZE falls back to general access.
                pc.checkAccessPrivilege();
        }

    }

    private List<IndexOperationInfo> parseHttpRequest(FullHttpRequest request) {
        List<IndexOperationInfo> result = new ArrayList<>();
        String keyword = this.keyWords(request);
        OpType type;
        switch(keyword) {
            case "_analyze":
                type = OpType.ANALYZE;
                // With nothing but "_analyze" in the URL there is no target, so a single "*" entry
                // stands for the request.
                if (HttpRequestParser.isOnlyKeywordInURL(request, "_analyze")) {
                    result.add(new IndexOperationInfo("*", type));
                } else {
                    // The first URL parts may be an alias or wildcard, so Alias2IndexTurner
                    // expands them into one ANALYZE entry per resolved index.
                    result = Alias2IndexTurner.aliasOrWildcard2Indexes(HttpRequestParser.getFirstPartsFromURL(request), type);
                }
                break;
            default:
                // An unmatched keyword only logs, and the returned list stays empty.
                LOG.warn("No case to match this request, please check your request.");
        }

        return result;
    }

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }
}
