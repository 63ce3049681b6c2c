package com.garsavio;

public class RxVersion {
	/**
	 * Used only in the startup log line.
	 */
	public static String GetVersion() {
		return "12.7.3";
	}
}
