/*
 * Helpers for hashing text to MD5 hex and for building a flag string that tells which given
 * package names SdkUtils reports as installed.
 */
package com.lantetix.webstatus.manager;

import android.content.Context;

import com.lantetix.utils.SdkUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class DigestHelper {
	
	private Context context = null;
	
	public DigestHelper(Context context) {
		this.context = context;
	}

	/**
	 * Appends '1' or '0' and a comma per name in order, so {a, b} with only b installed gives
	 * "0,1,"; a null array gives "", and a name missing from the map counts as 0.
	 */
	private String buildInstalledFlags(String[] packageNames) {
		String flag = "";
		if (packageNames != null) {
			Map<String, Boolean> installed = SdkUtils.getInstalledPackageMap(context);
			for (int i = 0; i < packageNames.length; i++) {
				boolean isInstalled = installed.get(packageNames[i])==null?false:installed.get(packageNames[i]);
				flag += (isInstalled ? "1" : "0") + ",";
			}
		}
		return flag;
	}	
	
	public DigestHelper() {
		
	}
	
	/**
	 * Hashes the default-charset bytes of text, so null input throws. Returns 32 lowercase hex
	 * characters, or null if MD5 is unavailable.
	 */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			return digestToHex(md);
		} catch (NoSuchAlgorithmException e) {
			// 加密错误
			e.printStackTrace();
			return null;
		}
	}
	
	private static String digestToHex(MessageDigest md) {
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			// Each byte yields two hex digits, high nibble first, so 0x0A gives "0a"; the 0xf mask
			// stops negative bytes from sign-extending.
			hex.append(Integer.toHexString((b >> 4) & 0xf));
			hex.append(Integer.toHexString(b & 0xf));
		}
		return hex.toString();
	}
}
