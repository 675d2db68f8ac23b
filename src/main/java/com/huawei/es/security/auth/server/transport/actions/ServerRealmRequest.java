package com.huawei.es.security.auth.server.transport.actions;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Asks for the server principal; it carries no fields of its own.
 */
public class ServerRealmRequest extends ActionRequest {
    public ServerRealmRequest() {
    }

    public ServerRealmRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
