/*
 * Encrypts text with AES/CBC/PKCS5Padding under a key that is assembled on each call from eight
 * encrypted fragments. It also decrypts Base64 blobs whose first 16 bytes are the IV. Each
 * fragment is opened by decrypt with the short token from ApiUtils, then Base64-decoded and joined
 * to the others. The joined key must come to 16, 24 or 32 characters. Both directions return an
 * AesCrypto whose payload is the ciphertext or the plaintext, or null when anything throws, so
 * callers must allow a null getPayload.
 */
package com.dalnoren.dealioandroidapp.auth;

import android.util.Base64;

import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppSecrets;
import com.dalnoren.dealioandroidapp.api.ClientKeys;
import com.dalnoren.dealioandroidapp.api.ServerKeys;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This enables encrypting via AES/CBC.
 * The payload is Base64 encoded with a prefixed 16-byte IV (generated as a hex string via
 * SecureRandom.nextBytes(8)).
 */
public class AesCrypto {
    /**
     * toHex indexes this with values 0 to 15, so AppSecrets.appKey must be at least 16 characters
     * long. Its characters, not standard hex digits, form the IV text.
     */
    private static final char[] HEX_DIGITS = AppSecrets.appKey.toCharArray();

    /**
     * Null after any failed encrypt or decrypt.
     */
    protected String payload;

    /**
     * Only the payload is kept; the IV and error message are not stored.
     */
    private AesCrypto(String iv, String base64, String error) {
        this.payload = base64;
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * Encrypts the given text with the built-in secret key.
     */
    public static AesCrypto encrypt(String raw) {
        final String skey = buildSecretKey();
        String hexIv = null;

        try {
            if (!isValidKeyLength(skey))
                throw new Exception("Secret key's length must be 128, 192 or 256 bits");

            // Generate a 16-byte IV
            SecureRandom sr = new SecureRandom();
            byte[] iv8 = new byte[8];
            sr.nextBytes(iv8);
            hexIv = toHex(iv8);
            // 8 random bytes give 16 characters, and these become the IV bytes. The cipher needs
            // exactly 16 bytes, which holds only while every HEX_DIGITS character encodes to one
            // UTF-8 byte.
            byte[] iv16 = hexIv.getBytes("UTF-8");

            IvParameterSpec ips = new IvParameterSpec(iv16);
            SecretKeySpec sks = new SecretKeySpec(skey.getBytes("UTF-8"), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, sks, ips);
            // PKCS5 padding rounds the plaintext up to the next 16-byte block. Example: 30 bytes
            // give 32 bytes of ciphertext, so the buffer below holds 16 + 32 = 48 bytes. An input
            // of exactly 32 bytes gains a full extra block and also gives 48.
            byte[] enc = c.doFinal(raw.getBytes("UTF-8"));

            // Prefix the 16-byte IV
            ByteBuffer bb = ByteBuffer.allocate(iv16.length + enc.length);
            bb.put(iv16);
            bb.put(enc);

            // Convert to base64
            final String base64 = Base64.encodeToString(bb.array(), Base64.DEFAULT);
            return new AesCrypto(hexIv, base64, null);
        } catch (Throwable t) {
            t.printStackTrace();
            // hexIv may already be set here, but the constructor discards it, and the payload is
            // null.
            return new AesCrypto(hexIv, null, t.getMessage());
        }
    }

    /**
     * Builds the internal secret key from the stored encrypted fragments.
     */
    public static String buildSecretKey() {
        // The eight fragments are opened in this fixed order and joined; reordering them yields a
        // different key. Each decryptValue result is Base64-decoded, so every fragment's plaintext
        // must itself be Base64 text.
        return new String(Base64.decode(decryptValue(ServerKeys.primaryKey),
                        Base64.NO_WRAP)) +
                new String(Base64.decode(decryptValue(ClientKeys.primaryKey),
                        Base64.NO_WRAP)) +
                new String(Base64.decode(decryptValue(AppSecrets.appSalt),
                        Base64.NO_WRAP)) +
                new String(Base64.decode(decryptValue(ServerKeys.secondaryKey),
                        Base64.NO_WRAP)) +
                new String(Base64.decode(decryptValue(ClientKeys.secondaryKey),
                        Base64.NO_WRAP)) +
                new String(Base64.decode(decryptValue(AppSecrets.appSecret),
                        Base64.NO_WRAP)) +
                new String(Base64.decode(decryptValue(ServerKeys.tertiaryKey),
                        Base64.NO_WRAP)) +
                new String(Base64.decode(decryptValue(ClientKeys.tertiaryKey),
                        Base64.NO_WRAP));
    }

    /**
     * @return TRUE if a secret key is a valid length
     */
    public static boolean isValidKeyLength(String skey) {
        // Counts characters, not bytes, of the key string.
        return skey.length() == 16 || skey.length() == 24 || skey.length() == 32;
    }

    @Override
    public String toString() {
        // May return null, since payload is null after a failure.
        return getPayload();
    }
    // ---------------------------------------------------------------------------------------------

    public static String decryptValue(String base64) {
        // Opens one stored fragment with the short token as key and returns only the plaintext, or
        // null on failure.
        final String sk = ApiUtils.getShortToken();
        return decrypt(sk, base64).getPayload();
    }

    /**
     * Decrypts a Base64 encoded AES string where the first 16 bytes are the IV part.
     */
    public static AesCrypto decrypt(String skey, String base64) {
        try {
            if (!isValidKeyLength(skey))
                throw new Exception("Secret key's length must be 128, 192 or 256 bits");

            // An input shorter than 16 bytes makes the IV spec throw, and a wrong key normally
            // fails the padding check in doFinal; the catch below handles both.
            byte[] payload = Base64.decode(base64, Base64.DEFAULT);

            // Retrieve first 16 bytes = iv16
            IvParameterSpec ips = new IvParameterSpec(payload, 0, 16);

            // Instantiate with secret key
            SecretKeySpec sks = new SecretKeySpec(skey.getBytes("UTF-8"), "AES");

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, sks, ips);

            // Decrypt remaining bytes
            String dec = new String(c.doFinal(payload, 16, payload.length-16));
            return new AesCrypto(toHex(ips.getIV()), dec, null);
        } catch (Throwable t) {
            t.printStackTrace();
            return new AesCrypto(null, null, t.getMessage());
        }
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Turns each byte into two characters, high nibble first, and the & 0xFF maps negative bytes
     * into 0..255. Example: byte -93 gives v = 163, so the output gets HEX_DIGITS[10] and then
     * HEX_DIGITS[3].
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
