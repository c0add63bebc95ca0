/*
 * Stand-in for TUTK's RDTAPIs (reliable data transfer channel of a P2P session, a native library not
 * served anywhere). An RDT channel is a byte stream on a connection of its own to the camera device
 * stand-in. Only the members that com.tutk.IOTC.Camera and URLCmds call are here; RDT_Read returns the
 * bytes read, negative values are TUTK's error codes.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class RDTAPIs {

	public static final int RDT_ER_TIMEOUT = -10007;
	public static final int RDT_ER_INVALID_RDT_ID = -10008;
	public static final int RDT_ER_REMOTE_ABORT = -10010;

	private static final Map<Integer, Socket> sChannels = new HashMap<Integer, Socket>();
	private static int sNextID = 0;

	public static int RDT_Initialize() {
		return 0;
	}

	public static int RDT_DeInitialize() {
		synchronized (sChannels) {
			for (Socket s : sChannels.values())
				IOTCAPIs.close(s);
			sChannels.clear();
		}
		return 0;
	}

	public static int RDT_Create(int sid, int timeoutMs, int channelId) {
		Socket s;
		try {
			s = IOTCAPIs.openChannel(sid, "RDT");
		} catch (IOTCAPIs.ChannelException e) {
			return e.code;
		}
		synchronized (sChannels) {
			int id = sNextID++;
			sChannels.put(id, s);
			return id;
		}
	}

	public static int RDT_Destroy(int rdtId) {
		synchronized (sChannels) {
			IOTCAPIs.close(sChannels.remove(rdtId));
		}
		return 0;
	}

	public static int RDT_Write(int rdtId, byte[] buf, int size) {
		Socket s = channel(rdtId);
		if (s == null)
			return RDT_ER_INVALID_RDT_ID;
		try {
			s.getOutputStream().write(buf, 0, size);
			s.getOutputStream().flush();
			return size;
		} catch (IOException e) {
			return RDT_ER_REMOTE_ABORT;
		}
	}

	public static int RDT_Read(int rdtId, byte[] buf, int maxSize, int timeoutMs) {
		Socket s = channel(rdtId);
		if (s == null)
			return RDT_ER_INVALID_RDT_ID;
		try {
			s.setSoTimeout(timeoutMs);
			int n = s.getInputStream().read(buf, 0, maxSize);
			return (n < 0) ? RDT_ER_REMOTE_ABORT : n;
		} catch (SocketTimeoutException e) {
			return RDT_ER_TIMEOUT;
		} catch (IOException e) {
			return RDT_ER_REMOTE_ABORT;
		}
	}

	private static Socket channel(int rdtId) {
		synchronized (sChannels) {
			return sChannels.get(rdtId);
		}
	}
}
