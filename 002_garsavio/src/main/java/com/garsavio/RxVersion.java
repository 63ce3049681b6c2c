package com.garsavio;

public class RxVersion {
	/**
	 * Logged at startup and answered to GetVersion (16, 116, 216).
	 */
	public static String GetVersion() {
		return "12.7.3";
	}
}
