/*
 * Encrypts, decrypts and hashes small values for native code. Each alias names an AES key in the
 * Android Keystore that is created on first use. Encrypted values are Base64 text without padding
 * that holds a 12-byte IV followed by the GCM ciphertext and tag, and decryption splits the same
 * layout. A key the keystore reports as unusable is deleted, while other failures only return
 * null.
 */
package com.belrebex.framework;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.belrebex.nativeframework.FeralCipherInterface;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeystoreCipher extends FeralCipherInterface {
    /**
     * Reuses the alias's secret key, or generates a new AES key for GCM without padding when the
     * alias is absent or holds no secret key. Randomized encryption is required, so an encrypting
     * cipher gets no IV and the keystore picks one. A decrypting cipher must be given the stored
     * IV with a 128-bit tag.
     */
    public final Cipher createCipher(int mode, String keystoreAlias, byte[] iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        SecretKey key = null;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded before use, and it takes no stream or password.
        keyStore.load(null);

        if(keyStore.containsAlias(keystoreAlias)) {
            KeyStore.Entry entry = keyStore.getEntry(keystoreAlias, null);
            if(entry instanceof KeyStore.SecretKeyEntry) {
                key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
        }

        if(key == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(keystoreAlias, KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build());

            key = keyGenerator.generateKey();
        }

        if(key != null) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if(mode == Cipher.DECRYPT_MODE)
                cipher.init(mode, key, new GCMParameterSpec(128, iv));
            else
                cipher.init(mode, key);
            return cipher;
        }
        return null;
    }

    // ----- Interface -----
    @Override
    public final byte[] decryptBase64(String keystoreAlias, String base64) {
        try {
            // The first 12 bytes are the IV written by encryptBase64, and the rest is ciphertext
            // with tag. A value shorter than 12 bytes gives a negative length and fails in the
            // generic catch.
            byte[] src = Base64.decode(base64, Base64.NO_PADDING);
            byte[] iv = Arrays.copyOf(src, 12);
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, keystoreAlias, iv);
            if(cipher != null) {
                return cipher.doFinal(src, iv.length, src.length-iv.length);
            }

        } catch (InvalidKeyException | UnrecoverableEntryException e) {
            // A key that can no longer be used is deleted. Everything encrypted with it becomes
            // unreadable, and the next call creates a fresh key.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(keystoreAlias);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
        catch (Exception e) {
            // A corrupt or truncated value fails alone; the key stays for the other values.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final String encryptBase64(String keystoreAlias, byte[] src) {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, keystoreAlias, null);
            if(cipher != null) {
                byte[] iv = cipher.getIV();
                // Decryption assumes a 12-byte IV. UnknownError is an Error, so neither catch
                // below handles it and it reaches the caller.
                if(iv.length != 12) {
                    throw new UnknownError();
                }

                // The output is the input plus the 16-byte GCM tag. For example, 20 input bytes
                // make a 48-byte buffer (12 IV plus 36), which encodes to 64 Base64 characters.
                int outputSize = cipher.getOutputSize(src.length);
                byte[] dst = new byte[iv.length + outputSize];

                System.arraycopy(iv, 0, dst, 0, iv.length);
                // The ciphertext is written straight after the IV. A byte count other than the
                // predicted size also raises UnknownError.
                if(cipher.doFinal(src, 0, src.length, dst, iv.length) != outputSize)
                {
                    throw new UnknownError();
                }

                return Base64.encodeToString(dst, Base64.NO_PADDING);
            }
        }
        catch (InvalidKeyException | UnrecoverableEntryException e) {
            // As in decryptBase64, the unusable key is removed so that the next call generates a
            // new one.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(keystoreAlias);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
        catch (Exception e) {
            // Any other failure leaves the key, so the values already encrypted with it stay readable.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final String hashMD5(byte[] src) {
        String hash_string;
        try {
            // The 16-byte digest encodes to 22 Base64 characters without padding. If MD5 is
            // unavailable, the result is null.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src);
            hash_string = Base64.encodeToString(md.digest(), Base64.NO_PADDING);
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash_string = null;
        }

        return hash_string;
    }

    public KeystoreCipher() {
        super(0);
    }
}
