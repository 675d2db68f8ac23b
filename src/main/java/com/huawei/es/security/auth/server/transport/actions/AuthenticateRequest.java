/*
 * Carries no fields of its own: it is built only from a stream, and validate returns null, so
 * every request passes validation unchanged.
 */
package com.huawei.es.security.auth.server.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;

public class AuthenticateRequest extends ActionRequest {
    public AuthenticateRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
