/*
 * Holds encoded path bytes and builds a URL by appending an encoded token to a shared base;
 * INVALID carries null data.
 */
package com.welbezo.bugtale.agent.telemetry.keys;

public class PathToken {
	
	public final static PathToken INVALID = new PathToken(null);
	
	public static String baseUrl = null;
	
	private byte[] data;

	public PathToken(byte[] data) {
		super();
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public static void setBaseUrl(String url) {
		baseUrl = url;
		
		// url must not be null; a base that lacks a trailing slash gets one.
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}			
	}
	
	public static String buildUrl(byte[] pathData, long sessionKey) {
		if ((baseUrl == null) || (pathData == null)) {
			return null;
		}
			
		String token = TokenEncoder.encodeKey(pathData, sessionKey);

		if (token == null) {
			return null;
		}
		
		return baseUrl + token;
	}
}
