/*
 * Authorizes this plugin's own endpoints for the user named in the response's "hw-username"
 * header. Unlike the other handlers, it builds no index list and chooses the privilege directly
 * from the matched keyword. Group info, index owner and node monitor health need super privilege.
 * "_encrypt" needs only general access, and a URL with none of these keywords is rejected with an
 * IOException.
 */
package com.huawei.es.security.author.parsers;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class CustomAuthoritySubHandler extends BasicAuthoritySubHandler {

    private static final Logger LOG = Loggers.getLogger(CustomAuthoritySubHandler.class, "CustomAuthoritySubHandler");

    private static final String GROUP_INFO = "_groupinfo";

    private static final String INDEX_OWNER = "_indexowner";

    private static final String NODE_MONITOR_HEALTH = "_node/monitor/health";

    private static final String ENCRYPT = "_encrypt";

    /**
     * Only these four keywords are matched, and any other URL reaches the throwing default branch.
     */
    private static final String[] KEY_WORDS = new String[]{GROUP_INFO, INDEX_OWNER, NODE_MONITOR_HEALTH, ENCRYPT};

    @Override
    public void doAuthorise(FullHttpRequest request, FullHttpResponse response) throws AuthorizationException, IOException {
        PermissionChecker pc = new PermissionChecker("elasticsearch", response.headers().get("hw-username"));
        // When Ranger authorization is enabled, no check runs, and an unmatched URL does not
        // throw.
        if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            this.doOneAuthorize(pc, request);
        }

    }

    private void doOneAuthorize(PermissionChecker pc, FullHttpRequest request) throws AuthorizationException, IOException {
        String keyword = this.keyWords(request);
        switch(keyword) {
            case "_groupinfo":
            case "_indexowner":
            case "_node/monitor/health":
                pc.checkSuperPrivilege();
                break;
            case "_encrypt":
                // "_encrypt" is the only custom endpoint open to any user with general access.
                pc.checkAccessPrivilege();
                break;
            default:
                LOG.warn("No case to match this request, please check your request.");
                // Unlike the other handlers, which log and carry on, this rejects the request by
                // throwing.
                throw new IOException("No case to match this request, please check your request.");
        }

    }

    @Override
    public String[] getKeyWords() {
        return KEY_WORDS;
    }
}
