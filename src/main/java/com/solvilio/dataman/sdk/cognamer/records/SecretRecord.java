package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;

/**
 * A password or passcode ({@link #DEVICE_PASSCODE}, {@link #CLIENT_PASSCODE} or
 * {@link #WIFI_PASSWORD}); it goes on the wire encoded by {@link Encrypt}.
 */
public class SecretRecord extends CogNamerRecord
{
    /**
     * Only the encoded form is held; the clear secret is decoded on every get.
     */
    private byte[] mEncrypted;

    private SecretRecord(int type)
    {
        super(type);
    }

    public SecretRecord(int type, byte[] secret)
    {
        super(type);
        mEncrypted = Encrypt.av_encrypt(secret);
    }

    public SecretRecord(int type, String secret)
    {
        super(type);
        mEncrypted = Encrypt.av_encrypt(secret);
    }

    /** The secret in clear. */
    public byte[] getSecret()
    {
        return Encrypt.av_decrypt(mEncrypted);
    }

    /** The secret in clear, read as UTF-8. */
    public String getSecretText()
    {
        return new String(getSecret(), StandardCharsets.UTF_8);
    }

    @Override
    protected byte[] getValue()
    {
        // The encoded bytes go on the wire as they are.
        return mEncrypted;
    }

    static SecretRecord fromValue(int type, byte[] encrypted)
    {
        // Bytes from the wire are kept as received, already encoded, so they are not encoded a
        // second time.
        SecretRecord record = new SecretRecord(type);
        record.mEncrypted = encrypted;
        return record;
    }
}
