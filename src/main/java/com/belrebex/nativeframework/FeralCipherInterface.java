package com.belrebex.nativeframework;

public abstract class FeralCipherInterface
{
    public FeralCipherInterface() {}

    public abstract byte[] decryptBase64(String alias, String base64);
    public abstract String encryptBase64(String alias, byte[] src);
    public abstract String hashMD5(byte[] src);

    /**
     * The int argument is ignored, as in the other bridge classes.
     */
    public FeralCipherInterface(int i) {}
}
