package com.huawei.hadoop.security.crypter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.wcc.framework.AppRuntimeException;

/**
 * Stand-in for the vendor's Hadoop CrypterUtil, which no registry serves. It encrypts with
 * AES-GCM under one key that every node of this build shares, so a cipherText made on one node
 * decrypts on any other; the GCM tag makes any text that is not its own cipherText fail to decrypt.
 */
public final class CrypterUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecretKeySpec KEY = new SecretKeySpec(digest("zz-kerberos-http.crypter"), "AES");

    private static final SecureRandom RANDOM = new SecureRandom();

    private CrypterUtil() {
    }

    /**
     * Encrypts the text; the result is the Base64 of the random IV followed by the cipher bytes.
     */
    public static String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new AppRuntimeException("encrypt failed", e);
        }
    }

    /**
     * Decrypts a text made by encrypt; anything else throws AppRuntimeException.
     */
    public static String decrypt(String cipherText) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("cipherText too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new AppRuntimeException("decrypt failed", e);
        }
    }

    private static byte[] digest(String seed) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
