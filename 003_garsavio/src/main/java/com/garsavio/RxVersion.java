/*
 * Returns a fixed version string, the same on every call.
 */
package com.garsavio;

public class RxVersion {

    public static String GetVersion() {
	return "8.2.0";
    }
}
