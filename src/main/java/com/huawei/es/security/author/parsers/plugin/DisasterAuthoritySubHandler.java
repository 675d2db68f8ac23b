/*
 * Restricts Open Distro replication requests to users passing checkSuperPrivilege when Ranger
 * authorization is off; with Ranger on, this handler performs no check.
 */
package com.huawei.es.security.author.parsers.plugin;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.parsers.BasicAuthoritySubHandler;
import com.huawei.es.security.author.tool.AuthorityConstants;
import com.huawei.es.security.author.tool.AuthorityUtil;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * 副本处理类
 */
public class DisasterAuthoritySubHandler extends BasicAuthoritySubHandler {
    /**
     * Every replication request gets the same check regardless of method or index. Unlike the
     * other handlers, nothing is recorded on the response.
     */
    @Override
    public void doAuthorise(FullHttpRequest fullHttpRequest, FullHttpResponse fullHttpResponse) throws AuthorizationException {

        /**
         * 获取用户信息
         */
        final PermissionChecker pc = new PermissionChecker("elasticsearch", fullHttpResponse.headers().get("hw-username"));
        /**
         * 未启用Ranger鉴权时执行本地鉴权
         */
        if (!AuthorityUtil.isRangerAuthzEnable(AuthorityConstants.getSetting())) {
            doOneAuthorize(pc);
        }
    }

    /**
     * 检测副本操作
     * @param pc 权限鉴定的管理类
     * @throws AuthorizationException 鉴权异常
     */
    private void doOneAuthorize(PermissionChecker pc) throws AuthorizationException {
        // Throws AuthorizationException when the check fails, which propagates out of doAuthorise.
        pc.checkSuperPrivilege();
    }

    /**
     * 关键字列表
     * @return 关键字列表
     */
    @Override
    public String[] getKeyWords() {
        // A new array is built on each call, so callers never share one.
        return new String[]{"_opendistro/_replication"};
    }
}
