/*
 * Request of cluster:token/get, sent from client to node. The authorization travels as an optional
 * string, so a null value survives the trip between the sender and the node that handles it.
 */
package com.huawei.es.security.auth.server.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Carries the client's authorization header value, e.g. "Negotiate &lt;token&gt;".
 */
public class GetTokenRequest extends ActionRequest {
    private final String authorization;

    public GetTokenRequest(String authorization) {
        this.authorization = authorization;
    }

    public GetTokenRequest(StreamInput in) throws IOException {
        super(in);
        // Reads fields in the order writeTo writes them: the parent's fields first, then the
        // optional authorization.
        this.authorization = in.readOptionalString();
    }

    public String getAuthorization() {
        return authorization;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(authorization);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Nothing is rejected here, a null or malformed authorization included.
        return null;
    }
}
