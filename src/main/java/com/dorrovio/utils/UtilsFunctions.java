/*
 * Static helpers for string encryption and decryption, which are inverses for the same key string,
 * plus a runtime permission check. Each encrypt or decrypt call derives the AES key again through
 * secretKey; nothing is cached between calls.
 */
package com.dorrovio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption shared by the libraries and their servers: AES/CBC/PKCS5Padding with the SHA-256 of
 * the key string as the AES key, a random 16-byte IV written before the cipher text, all in Base64
 * without line breaks. Both directions return "error" when they fail.
 */
public final class UtilsFunctions {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The IV is one AES block; decrypt takes the first 16 decoded bytes as the IV, so both
     * directions must use this length.
     */
    private static final int IV_LENGTH = 16;

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            // A new Cipher per call, because requests encrypt from several threads at once.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The IV comes first, then the cipher text: a 20-byte UTF-8 text pads to 32 cipher
            // bytes, 48 in all, which NO_WRAP Base64 turns into 64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "error";
        }
    }

    public static String decrypt(String cipherText, String key) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes cannot build the IV spec, so it also ends in "error".
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
            // Decrypts everything after the IV; PKCS5Padding strips the padding.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "error";
        }
    }

    public static boolean checkIfPermissionGranted(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // SHA-256 gives 32 bytes, so the key is AES-256, and the same key string always yields the
        // same key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
