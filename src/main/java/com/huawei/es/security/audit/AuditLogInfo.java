/*
 * Captures the identifying fields of one HTTP request for audit logging: client address with port,
 * user name, method, and a request line joining method and URI. The package-private constructor
 * derives them from the channel address, request and response; the public one takes them
 * ready-made. AuditLogAppender reads these fields to build and level its log lines.
 */
package com.huawei.es.security.audit;

import com.huawei.es.security.plugin.KerberosPlugin;

import io.netty.handler.codec.http.FullHttpResponse;

import java.net.InetSocketAddress;

import org.elasticsearch.http.netty4.Netty4HttpRequest;

public class AuditLogInfo {

    private String remoteAddress;

    private String userName;

    private String httpUrl;

    private String method;

    AuditLogInfo(InetSocketAddress inetSocketAddress, Netty4HttpRequest request, FullHttpResponse response) {

        remoteAddress = getRemoteAddress(inetSocketAddress) + ":" + getPort(inetSocketAddress);

        // The user name is taken from a header on the response, not the request.
        userName = response.headers().get("hw-username");

        // Without Kerberos a missing name becomes "normal-mode"; with Kerberos it stays null and
        // UserName is then omitted from the log line.
        if (null == userName && !KerberosPlugin.isKerberosEnable()) {
            userName = "normal-mode";
        }

        method = request.method().toString();
        httpUrl = method + " " + request.uri();
    }

    public AuditLogInfo(String remoteAddress, String userName, String httpUrl, String method) {
        this.remoteAddress = remoteAddress;
        this.userName = userName;
        this.httpUrl = httpUrl;
        this.method = method;
    }

    private int getPort(InetSocketAddress inetSocketAddress) {
        int port = -1;

        if (null != inetSocketAddress) {
            port = inetSocketAddress.getPort();
        }

        return port;
    }

    private String getRemoteAddress(InetSocketAddress inetSocketAddress) {
        String innerRemoteAddress = "0.0.0.0";

        if (inetSocketAddress != null) {
            innerRemoteAddress = inetSocketAddress.getAddress().getHostAddress();
        }

        return innerRemoteAddress;
    }

    String getRemoteAddress() {
        return remoteAddress;
    }

    String getUserName() {
        return userName;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public String getMethod() {
        return method;
    }
}
