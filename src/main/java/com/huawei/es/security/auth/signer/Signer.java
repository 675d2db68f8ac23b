package com.huawei.es.security.auth.signer;

import com.huawei.solr.security.auth.util.SignerException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs strings with an HMAC under the provider's current secret and verifies them under any of
 * its secrets. A signed string is the text followed by {@code &s=} and the signature. It goes
 * into the es.auth cookie, so characters that a cookie value may not hold (spaces, commas,
 * semicolons, quotes, backslashes, controls, non-ASCII) and '%' are written as %XX of their UTF-8
 * bytes; the usual u=..&amp;p=..&amp;t=..&amp;e=.. text passes unchanged.
 */
public class Signer {

    private static final String SIGNATURE = "&s=";

    private static final String ALGORITHM = "HmacSHA256";

    private final SignerSecretProvider secretProvider;

    public Signer(SignerSecretProvider secretProvider) {
        this.secretProvider = secretProvider;
    }

    /**
     * Returns the cookie-safe text with a signature made under the current secret.
     *
     * @param str the text to sign
     * @return the signed string
     */
    public String sign(String str) {
        String text = escape(str);
        return text + SIGNATURE + computeSignature(secretProvider.getCurrentSecret(), text);
    }

    /**
     * Returns the original text of a signed string whose signature matches one of the provider's
     * secrets.
     *
     * @param signedStr a string sign returned
     * @return the text that was signed
     * @throws SignerException when the string carries no signature or no secret matches it
     */
    public String verifyAndExtract(String signedStr) throws SignerException {
        int index = signedStr == null ? -1 : signedStr.lastIndexOf(SIGNATURE);
        if (index < 0) {
            throw new SignerException("Invalid signed text: " + signedStr);
        }
        String text = signedStr.substring(0, index);
        byte[] signature = signedStr.substring(index + SIGNATURE.length()).getBytes(StandardCharsets.UTF_8);
        for (byte[] secret : secretProvider.getAllSecrets()) {
            // A constant-time comparison, so the time taken tells nothing about the signature.
            if (MessageDigest.isEqual(signature, computeSignature(secret, text).getBytes(StandardCharsets.UTF_8))) {
                return unescape(text);
            }
        }
        throw new SignerException("Invalid signature");
    }

    private static String computeSignature(byte[] secret, String text) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret, ALGORITHM));
            // URL-safe Base64 without padding uses only letters, digits, '-' and '_'.
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is in every JRE, and any secret of at least one byte is a valid key.
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String str) {
        StringBuilder builder = new StringBuilder();
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c > ' ' && c < 0x7F && c != '"' && c != ',' && c != ';' && c != '\\' && c != '%') {
                builder.append((char) c);
            } else {
                builder.append(String.format(Locale.ROOT, "%%%02X", c));
            }
        }
        return builder.toString();
    }

    private static String unescape(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
