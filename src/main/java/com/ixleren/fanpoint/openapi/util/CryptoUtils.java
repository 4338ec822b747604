package com.ixleren.fanpoint.openapi.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * AES/CBC/PKCS5Padding over the UTF-8 bytes of {@code plain}. The key and IV are the UTF-8 bytes of
     * the given strings (a 32-char access key gives AES-256, the IV is 16 chars). Returns the cipher
     * text as Base64 without line breaks.
     *
     * @throws IllegalArgumentException if the key or IV has a length AES does not accept
     */
    public static String encrypt(String plain, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.getBytes(UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(UTF_8)));
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES encryption failed: " + e.getMessage(), e);
        }
    }

    /** MD5 of the UTF-8 bytes of {@code text}, as 32 lowercase hex digits. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // every Java platform and Android provides MD5
            throw new IllegalStateException(e);
        }
    }
}
