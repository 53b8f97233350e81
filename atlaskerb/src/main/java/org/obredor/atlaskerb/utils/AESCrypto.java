/*
 * Encrypts a secret (such as an LDAP bind password) with AES/CBC/PKCS5Padding under a key derived
 * from a stored key text. The result is "{AES_CBC_PKCS5Padding}" followed by the Base64 of a
 * random IV and the ciphertext; decrypt takes that form back.
 */
package org.obredor.atlaskerb.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Both methods derive the AES key from the key text the same way, so decrypt needs the key text
 * that encrypt was given. Each encrypt call draws a fresh IV from the shared SecureRandom, so
 * encrypting one secret twice gives two different strings.
 */
public final class AESCrypto {

    public static final String PREFIX = "{AES_CBC_PKCS5Padding}";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * One AES block, which is the IV size CBC needs; decrypt reads this many leading bytes back as
     * the IV.
     */
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AESCrypto() {
    }

    public static String encrypt(String plaintext, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // IV first, then ciphertext: a 5-byte plaintext pads to 16 ciphertext bytes, giving 32
        // bytes and 44 Base64 characters.
        byte[] out = ByteBuffer.allocate(iv.length + ciphertext.length).put(iv).put(ciphertext).array();
        return PREFIX + Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String encrypted, String key) throws GeneralSecurityException {
        // Text without the prefix is decoded as it stands.
        String body = encrypted.startsWith(PREFIX) ? encrypted.substring(PREFIX.length()) : encrypted;
        byte[] in = Base64.getDecoder().decode(body);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The decoded bytes must hold at least the IV, and the ciphertext is whatever follows it.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes, and the first 16 of them make an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
