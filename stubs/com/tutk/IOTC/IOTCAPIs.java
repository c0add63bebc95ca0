/*
 * Stand-in for TUTK's IOTCAPIs (P2P session layer, a native library not served anywhere).
 * A session is a TCP connection to the camera device stand-in (standin.CameraDevice) at the address
 * of the system property "phycam.device" (host:port, default localhost:8600). Only the members that
 * com.tutk.IOTC.Camera calls are here; negative return values are TUTK's error codes.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each session as a plain TCP socket to the host:port in the phycam.device property, opened
 * with a one-line hello and answered by OK or "ERR <code>", where TUTK's library reaches a device
 * by UID over its P2P network; IOTC_Initialize2 here ignores its UDP port and does nothing.
 */
public class IOTCAPIs {

	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_UNLICENSE = -10;
	public static final int IOTC_ER_TIMEOUT = -13;
	public static final int IOTC_ER_INVALID_SID = -14;
	public static final int IOTC_ER_DEVICE_NOT_LISTENING = -24;
	public static final int IOTC_ER_NETWORK_UNREACHABLE = -41;

	private static final Map<Integer, Socket> sSessions = new HashMap<Integer, Socket>();
	private static final Map<Integer, String> sSessionUID = new HashMap<Integer, String>();
	private static int sNextSID = 0;

	public static int IOTC_Initialize2(int udpPort) {
		return IOTC_ER_NoERROR;
	}

	public static int IOTC_DeInitialize() {
		synchronized (sSessions) {
			for (Socket s : sSessions.values())
				close(s);
			sSessions.clear();
			sSessionUID.clear();
		}
		return IOTC_ER_NoERROR;
	}

	public static int IOTC_Connect_ByUID(String uid) {
		Socket s = new Socket();
		int ret = handshake(s, "SESSION " + uid);
		if (ret < 0)
			return ret;
		synchronized (sSessions) {
			int sid = sNextSID++;
			sSessions.put(sid, s);
			sSessionUID.put(sid, uid);
			return sid;
		}
	}

	public static void IOTC_Session_Close(int sid) {
		synchronized (sSessions) {
			close(sSessions.remove(sid));
			sSessionUID.remove(sid);
		}
	}

	/* Opens a channel of a session: a connection of its own, greeted with "<kind> <uid> <args>". */
	static Socket openChannel(int sid, String kind, String... args) throws ChannelException {
		String uid;
		synchronized (sSessions) {
			uid = sSessionUID.get(sid);
		}
		if (uid == null)
			throw new ChannelException(IOTC_ER_INVALID_SID);
		StringBuilder hello = new StringBuilder(kind + " " + uid);
		try {
			for (String a : args)
				hello.append(' ').append(URLEncoder.encode(a, "UTF-8"));
		} catch (IOException e) {
			throw new ChannelException(IOTC_ER_INVALID_SID);
		}
		Socket s = new Socket();
		int ret = handshake(s, hello.toString());
		if (ret < 0)
			throw new ChannelException(ret);
		return s;
	}

	private static int handshake(Socket s, String hello) {
		String[] addr = System.getProperty("phycam.device", "localhost:8600").split(":");
		try {
			s.connect(new InetSocketAddress(addr[0], Integer.parseInt(addr[1])), 3000);
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write((hello + "\n").getBytes("UTF-8"));
			out.flush();
			String reply = readLine(s);
			s.setSoTimeout(0);
			if (reply != null && reply.equals("OK"))
				return IOTC_ER_NoERROR;
			close(s);
			return (reply != null && reply.startsWith("ERR ")) ? Integer.parseInt(reply.substring(4)) : IOTC_ER_TIMEOUT;
		} catch (ConnectException e) {
			close(s);
			return IOTC_ER_NETWORK_UNREACHABLE;
		} catch (SocketTimeoutException e) {
			close(s);
			return IOTC_ER_TIMEOUT;
		} catch (IOException e) {
			close(s);
			return IOTC_ER_NETWORK_UNREACHABLE;
		}
	}

	private static String readLine(Socket s) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = s.getInputStream().read()) >= 0 && c != '\n')
			sb.append((char) c);
		return (c < 0) ? null : sb.toString();
	}

	static void close(Socket s) {
		if (s == null)
			return;
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	static class ChannelException extends Exception {
		final int code;

		ChannelException(int code) {
			this.code = code;
		}
	}
}
