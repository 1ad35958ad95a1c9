/*
 * Encrypts and decrypts byte arrays with AES-CBC under a fixed built-in key, so stored data can be
 * read back on any later run of the app. encrypt draws a fresh IV for each call and puts it in
 * front of the cipher text; decrypt splits it off again. Both methods depend on that IV_LENGTH
 * layout.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) for the credentials kept on the device. The output is the random
 * 16-byte IV followed by the cipher text.
 */
public class CipherUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "ms.sdk.cred.key!".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 16;

    public static byte[] encrypt(byte[] plain) throws Exception {
        // A new random IV on each call makes the same input encrypt to different bytes every time.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        // Example: 5 plain bytes pad to one 16-byte block, giving 32 bytes out, the 16-byte IV and
        // then 16 bytes of cipher text.
        byte[] out = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    public static byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        // Only the bytes after the IV are decrypted; input that was not made by encrypt throws,
        // typically on bad padding.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
