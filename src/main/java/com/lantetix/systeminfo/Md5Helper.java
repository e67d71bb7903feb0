/*
 * Computes the MD5 digest of a string's bytes and renders it as lowercase hex. Returns null if the
 * platform offers no MD5 implementation.
 */
package com.lantetix.systeminfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Helper {

    public static String md5(String s) {
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            return toHex(md);
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return null;
        }
    }
    
    private static String toHex(MessageDigest md) {
        StringBuilder  sb = new StringBuilder();
        byte[] digest = md.digest();
        for (byte b : digest) {
            // Masking with 15 drops sign extension and keeps leading zeros, so byte 0x0A gives '0'
            // then 'a' and byte -1 gives 'ff'; the 16 MD5 bytes make 32 characters.
            sb.append(Integer.toHexString((b >> 4) & 15));
            sb.append(Integer.toHexString(b & 15));
        }
        return sb.toString();
    }
}
