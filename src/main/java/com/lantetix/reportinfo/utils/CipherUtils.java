package com.lantetix.reportinfo.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils {

	/**
	 * AES (ECB, PKCS5 padding) under the MD5 of key, so a key of any length gives a 128-bit one.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		byte[] aesKey = MessageDigest.getInstance("MD5").digest(key);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
		return cipher.doFinal(data);
	}
}
