/*
 * Hashes text as UTF-8 with MD5 and returns 32 lowercase hex digits; %032x restores the leading
 * zeros that BigInteger drops, and a missing MD5 provider becomes an IllegalStateException.
 */
package com.rentator.cutting.music.loginAndVip;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /**
     * 32位小写十六进制的MD5
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
