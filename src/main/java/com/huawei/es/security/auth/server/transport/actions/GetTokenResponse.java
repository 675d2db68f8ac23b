/*
 * Response of cluster:token/get, carrying the whole cookie as a single string on the wire.
 */
package com.huawei.es.security.auth.server.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Carries the es.auth cookie, or the empty string when authentication failed.
 */
public class GetTokenResponse extends ActionResponse {
    private final String token;

    public GetTokenResponse(String token) {
        this.token = token;
    }

    public GetTokenResponse(StreamInput in) throws IOException {
        super(in);
        // readString and writeString take no null, so the token given to the constructor must
        // never be null.
        this.token = in.readString();
    }

    public String getToken() {
        return token;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(token);
    }
}
