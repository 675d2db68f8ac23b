/*
 * Response of server:serverrealm/get. A response built with no arguments takes the principal from
 * KerberosUtil on this node. One read from a stream holds the string the other side wrote.
 */
package com.huawei.es.security.auth.server.transport.actions;

import com.huawei.es.security.auth.common.KerberosUtil;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Carries the server principal elasticsearch/hadoop.&lt;realm lower-case&gt;@&lt;REALM&gt;, the one
 * ServerRealmHandler gives over HTTP.
 */
public class ServerRealmResponse extends ActionResponse {
    private final String serverRealm;

    public ServerRealmResponse() {
        // The principal is looked up each time a response is built and is not cached here.
        this.serverRealm = KerberosUtil.getRpcClientPrincipal();
    }

    public ServerRealmResponse(StreamInput in) throws IOException {
        super(in);
        // Reads the one string that writeTo writes.
        this.serverRealm = in.readString();
    }

    public String getServerRealm() {
        return serverRealm;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(serverRealm);
    }
}
