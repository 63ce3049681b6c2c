package com.garsavio;

/**
 * The RxVersion class provides current runtime version information.
 * 
 */
@SuppressWarnings("unused")
public class RxVersion {
	
	/**
	 * Gets the runtime version as string.
	 * @return The version as string.
	 */
	public static String GetVersion() {
		// Fixed literal; each call returns this same string, never computed at runtime.
		return "10.7.2";
	}

}
