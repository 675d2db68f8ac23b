/*
 * Fallback check for customized routes whose entry has no loaded class. It returns true only when
 * the request has a URI and a PermissionChecker built for "elasticsearch" and the user grants
 * cluster access.
 */
package com.huawei.es.security.author.parsers.customized;

import com.huawei.es.security.author.bean.AuthorizationException;
import com.huawei.es.security.author.tool.PermissionChecker;

import io.netty.handler.codec.http.FullHttpRequest;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

/**
 * 用户自定义鉴权实现类
 */
public class CustomizedAuthorizeImpl implements CustomizedAuthorize {
    /**
     * 日志类
     * CHECKSTYLE:OFF
     */
    private static final Logger LOG = Loggers.getLogger(CustomizedAuthorizeImpl.class,
            "CustomizedAuthorizeImpl");

    /**
     * CustomizedAuthorizeImpl
     */
    public CustomizedAuthorizeImpl() {
    }

    @Override
    public boolean doAuthorize(FullHttpRequest fullHttpRequest, String userName) {
        String uri = fullHttpRequest.uri();
        // Starts true and can only flip to false. A missing URI does not stop the privilege check,
        // which still runs and logs its own failure.
        boolean isResult = true;
        if (null == uri || uri.isEmpty()) {
            LOG.error("CustomizedAuthorizeImpl doAuthorize failed, request is {}.", fullHttpRequest);
            isResult = false;
        }
        /**
         * 默认使用es权限（检查用户是否具有访问集群的权限）
         */
        final PermissionChecker permissionChecker = new PermissionChecker("elasticsearch", userName);
        try {
            permissionChecker.checkAccessPrivilege();
        } catch (AuthorizationException e) {
            // The exception is logged, not rethrown, so callers see only the false result.
            LOG.error("CustomizedAuthorizeImpl checkAccessPrivilege failed", e);
            isResult = false;
        }
        return isResult;
    }
}
