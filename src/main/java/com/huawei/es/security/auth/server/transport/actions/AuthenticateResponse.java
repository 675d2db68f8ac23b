/*
 * An empty response: the package-private constructor builds it on the handling side, the stream
 * constructor reads it back, and writeTo writes nothing.
 */
package com.huawei.es.security.auth.server.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class AuthenticateResponse extends ActionResponse {
    AuthenticateResponse() {
    }

    public AuthenticateResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public void writeTo(StreamOutput out) {
    }
}
