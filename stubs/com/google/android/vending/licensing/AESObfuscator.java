// Stand-in for the Play Licensing library's (LVL) AESObfuscator: obfuscates a stored licence answer with AES,
// keyed from the salt, the package and the device id, as the library does (PBKDF2 here, which the JDK offers).
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private static final String HEADER = "com.android.vending.licensing.AESObfuscator-1|";
    private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};
    private final SecretKeySpec key;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] raw = factory.generateSecret(new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256)).getEncoded();
            key = new SecretKeySpec(raw, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(IV));
        return cipher;
    }

    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
            if (!plain.startsWith(HEADER + key)) {
                throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
            }
            return plain.substring(HEADER.length() + key.length());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
    }
}
