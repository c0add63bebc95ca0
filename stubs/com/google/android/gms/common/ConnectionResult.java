/*
 * Stand-in for Google Play Services' ConnectionResult (Play Services is not served on any registry this
 * project reaches): the one constant the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
