package com.huawei.es.security.author.parsers.customized;

import io.netty.handler.codec.http.FullHttpRequest;

/**
 * 用户自定义鉴权接口
 */
public interface CustomizedAuthorize {
    /**
     * 执行鉴权
     *
     * @param fullHttpRequest 请求
     * @param userName        用户名
     * @return 鉴权结果
     */
    boolean doAuthorize(FullHttpRequest fullHttpRequest, String userName);
}
