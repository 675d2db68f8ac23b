/*
 * Exposes POST /_encrypt, which reads the plainText field from the JSON body, checks its length,
 * encrypts it with CrypterUtil and returns the result as a cipherText field. Encryption happens
 * while the request is being prepared, so bad input or an encryption failure shows up before any
 * response is built. The returned consumer only writes the value already computed.
 */
package com.huawei.es.security.rest;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * encrypt password to cipher text rest.
 */
public class EncryptPwdRestHandler extends BaseRestHandler {

    /**
     * 明文最大长度.
     */
    private static final int MAX_TXT_LENGTH = 512;

    /**
     * 明文最小长度.
     */
    private static final int MIN_TXT_LENGTH = 0;

    public EncryptPwdRestHandler() {
    }

    @Override
    public String getName() {
        return "Encrypt plaintext.";
    }

    @Override
    public List<Route> routes() {
        return Collections.unmodifiableList(Arrays.asList(
                new Route(RestRequest.Method.POST, "/_encrypt")
        ));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest restRequest,
                                                 NodeClient nodeClient) throws IOException {
        // A missing or empty body yields an empty string, which checkInput then rejects.
        String plainText = RestHelper.getContentFromRequestWithDefaultVaule(restRequest, "plainText");
        checkInput(plainText);
        String cipherText = CrypterUtil.encrypt(plainText);
        plainText = null;
        // The lambda captures only cipherText, not the plain text.
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            builder.field("cipherText", cipherText);
            builder.endObject();

            BytesRestResponse response = new BytesRestResponse(RestStatus.OK, builder);
            channel.sendResponse(response);
        };

    }

    /**
     * 输入检查.
     *
     * @param text 明文
     */
    private void checkInput(String text) {
        // Null and zero length are both rejected as empty, so accepted input is 1 to 512
        // characters long.
        if (null == text || MIN_TXT_LENGTH == text.length()) {
            throw new IllegalArgumentException("PlainText is empty.");
        }

        // Length counts UTF-16 chars, so 513 or more are refused.
        if (text.length() > MAX_TXT_LENGTH) {
            throw new IllegalArgumentException("Plaintext is too long.");
        }
    }
}
