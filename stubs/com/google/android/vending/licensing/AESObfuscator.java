// Stand-in for the licensing library's AESObfuscator, written from LicenseValidator's calls: it seals a stored licence
// value with AES-GCM under a key hashed from the salt, the package and the device id, and binds the value's key name in
// as associated data, so a value stored under another key name, package or device id does not open (unobfuscate
// answers null).
package com.google.android.vending.licensing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private static final int NONCE_BYTES = 12;
    private final SecretKeySpec secret;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "/" + deviceId).getBytes(StandardCharsets.UTF_8));
            secret = new SecretKeySpec(digest.digest(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] nonce, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, secret, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            new SecureRandom().nextBytes(nonce);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, key).doFinal(original.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String unobfuscate(String obfuscated, String key) {
        if (obfuscated == null) {
            return null;
        }
        try {
            byte[] stored = Base64.getDecoder().decode(obfuscated);
            byte[] nonce = Arrays.copyOf(stored, NONCE_BYTES);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, nonce, key).doFinal(stored, NONCE_BYTES, stored.length - NONCE_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
