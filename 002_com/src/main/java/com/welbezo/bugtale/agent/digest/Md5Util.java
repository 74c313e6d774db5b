package com.welbezo.bugtale.agent.digest;

import com.welbezo.bugtale.agent.HexUtil;
import com.welbezo.bugtale.agent.LoggerUtil;

import java.security.MessageDigest;

/*
 * Computes the MD5 checksum of a blob of bytes as a hex string.
 */
public class Md5Util {
	public static String md5(String label, byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(bytes);
			byte[] digestBytes = digest.digest();
			return HexUtil.toHexString(digestBytes);
		} catch (Exception e) {
			LoggerUtil.error("Unable to CHK (PHY) for: " + label + " ("
							+ bytes.length + " bytes).", e);
			return "";
		}
	}
}
