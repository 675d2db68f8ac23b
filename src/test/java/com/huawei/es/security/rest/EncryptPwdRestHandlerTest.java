/*
 * Posts a JSON body with plainText to the encrypt handler, checks that the returned cipherText
 * decrypts back, and checks the length bounds on the input.
 */
package com.huawei.es.security.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.http.netty4.TestRestRequests;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.junit.Test;

public class EncryptPwdRestHandlerTest {

    private static RestResponse encrypt(String plainText) throws Exception {
        // The body is built by concatenation, so plainText must contain no quote or backslash.
        return TestRestRequests.execute(new EncryptPwdRestHandler(), HttpMethod.POST, "/_encrypt",
            "{\"plainText\":\"" + plainText + "\"}");
    }

    @Test
    public void encryptGivesCipherTextOfThePlainText() throws Exception {
        RestResponse response = encrypt("s3cret");
        assertEquals(RestStatus.OK, response.status());
        Map<String, Object> body = XContentHelper.convertToMap(response.content(), false, XContentType.JSON).v2();
        String cipherText = (String) body.get("cipherText");
        assertNotEquals("s3cret", cipherText);
        // Decrypting with CrypterUtil must give back the exact plain text.
        assertEquals("s3cret", CrypterUtil.decrypt(cipherText));
    }

    @Test
    public void emptyAndOverlongTextsAreRefused() throws Exception {
        // Refusals come out of execute as IllegalArgumentException, not as an error status.
        assertThrows(IllegalArgumentException.class, () -> encrypt(""));
        assertThrows(IllegalArgumentException.class, () -> encrypt(Strings.padStart("", 513, 'a')));
        // 512 characters pass and 513 are refused, so the limit is 512 inclusive.
        assertEquals(RestStatus.OK, encrypt(Strings.padStart("", 512, 'a')).status());
    }
}
