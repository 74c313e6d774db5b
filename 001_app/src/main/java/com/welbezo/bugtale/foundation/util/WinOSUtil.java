package com.welbezo.bugtale.foundation.util;

import java.util.ArrayList;
import java.util.List;

import app.attach.Log;

/**
 * Utility class for Windows-specific operations that are backed by native
 * JNI code.
 */
public class WinOSUtil {

	static {
		// this library is being loaded from java.library.path
		try {
			System.loadLibrary("TakipiAgent");
		} catch (Throwable t) {
			Log.error("TakipiAgent library is missing");
		}
	}

	private static native String jniGetVMsCommandLines();

	private native static boolean jniRegistryKeyExists(int key, String subKey,
			String valueName);
	
	private native static String jniGetRegistryKeyValue(int key, String subKey,
			String valueName);
	
	private native static boolean jniSetRegistryKeyValue(int key, String subKey,
			String valueName, String data);
	
	/**
	 * Gets a list of command line strings of all running JVMs on the machine
	 * 
	 * @return command line strings of all running JVMs on the machine, or null
	 *         on error
	 */
	public static List getVmCommandLines() {
		try {
			String jniOutput = jniGetVMsCommandLines();
			List commandLineList = parseList(jniOutput);
			return commandLineList;
		}
		catch (Exception e) {
			Log.error("Calling native method TakipiAgent.jniGetVMsCommandLines failed.");
		}

		return null;
	}
	
	public static boolean registryKeyExists(int key, String subKey,
			String valueName) {
		if((key == 0) || (subKey == null) || (valueName == null))
			return false;
		try {
			return jniRegistryKeyExists(key - 1, subKey, valueName);
		}
		catch (Exception e) {
			Log.error("Calling native method TakipiAgent.jniIsRegistryKeyExist failed.");
		}
		return false;
	}

	/**
	 * Gets the value of a registry key
	 * 
	 * @return value of the given registry key
	 */
	public static List getRegistryKeyValues(int key, String subKey,
			String valueName) {
		if ((key == 0) || (subKey == null) || (valueName == null))
			return null;
		try {
			String jniOutput = jniGetRegistryKeyValue(key - 1, subKey, valueName);
			List valueList = parseList(jniOutput);
			return valueList;
		} catch (Exception e) {
			Log.error("Calling native method TakipiAgent.jniGetRegistryKeyValue failed.");
		}
		return null;
	}
	
	/**
	 * Sets the value of a registry key
	 * 
	 * @return true if the operation succeeded, otherwise false.
	 */
	public static boolean setRegistryKeyValues(int key, String subKey,
			String valueName, List values) {
		if((key == 0) || (subKey == null) || (valueName == null) || (values == null))
			return false;
		try {
			String valueStr = "";
			for (int i = 0; i < values.size(); i++) {
				String str = (String) values.get(i);
				valueStr += Integer.toString(str.length()) + ":" + str;
			}
			return jniSetRegistryKeyValue(key - 1, subKey, valueName, valueStr);
		}
		catch (Exception e) {
			Log.error("Calling native method TakipiAgent.jniSetRegistryKeyValue failed.");
		}
		return false;
	}
	
	/*
	 * parses consecutive entries encoded as "<length>:<text>"
	 */
	private static List parseList(String jniOutput) {
		List result = new ArrayList();

		int command_start = 0;
		int separator_pos = jniOutput.indexOf(":");
		while (separator_pos != -1) {
			int command_length = Integer.parseInt(jniOutput.substring(
					command_start, separator_pos));
			int command_end = separator_pos + command_length + 1;
			String command = jniOutput.substring(separator_pos + 1, command_end);
			result.add(command);

			command_start = command_end;
			separator_pos = jniOutput.indexOf(":", command_start);
		}
		return result;
	}
}
