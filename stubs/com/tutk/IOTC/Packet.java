/*
 * Stand-in for TUTK's Packet byte helpers (part of the P2P SDK, not served anywhere).
 */
package com.tutk.IOTC;

public class Packet {

	public static int byteArrayToInt_Little(byte[] b, int from) {
		return (b[from] & 0xFF) | ((b[from + 1] & 0xFF) << 8) | ((b[from + 2] & 0xFF) << 16) | ((b[from + 3] & 0xFF) << 24);
	}
}
