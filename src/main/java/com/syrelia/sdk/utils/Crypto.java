package com.syrelia.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import sdk.api.SdkConfig;

/**
 * Request and response signing, the same rule on both sides.
 */
public class Crypto {

    /**
     * Entries with non-null values, keys ascending, as key=value joined with '&', then the app's
     * private key (SdkConfig.appToken) appended; the MD5 of the UTF-8 bytes as 32 lowercase hex
     * digits.
     */
    public static String sign(Map<String, ?> map) {
        return sign(map, SdkConfig.appToken);
    }

    /** The same rule with a given key: the server stand-in signs with each app's key. */
    public static String sign(Map<String, ?> map, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(map).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
        }
        text.append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
