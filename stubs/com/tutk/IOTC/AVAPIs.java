/*
 * Stand-in for TUTK's AVAPIs (audio/video channel of a P2P session, a native library not served anywhere).
 * An AV channel is a connection of its own to the camera device stand-in; IOCtrl messages, video frames
 * and audio frames travel on it as [kind][type][length][bytes] records. Only the members that
 * com.tutk.IOTC.Camera calls are here; negative return values are TUTK's error codes.
 */
package com.tutk.IOTC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AVAPIs {

	public static final int AV_ER_INVALID_ARG = -20000;
	public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
	public static final int AV_ER_WRONG_VIACCOUNT_OR_PWD = -20009;
	public static final int AV_ER_TIMEOUT = -20011;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;

	static final int KIND_IOCTRL = 1;
	static final int KIND_VIDEO = 2;
	static final int KIND_AUDIO = 3;

	private static final Map<Integer, Channel> sChannels = new HashMap<Integer, Channel>();
	private static int sNextIndex = 0;

	public static int avInitialize(int maxChannelNum) {
		return 0;
	}

	public static int avDeInitialize() {
		synchronized (sChannels) {
			for (Channel ch : sChannels.values())
				IOTCAPIs.close(ch.socket);
			sChannels.clear();
		}
		return 0;
	}

	/**
	 * timeoutSec, servType and channel are ignored. TUTK's avClientStart waits up to timeoutSec
	 * and writes the service type into servType[0].
	 */
	public static int avClientStart(int sid, String viewAcc, String viewPwd, int timeoutSec, int[] servType, int channel) {
		final Channel ch = new Channel();
		try {
			ch.socket = IOTCAPIs.openChannel(sid, "AV", viewAcc, viewPwd);
			ch.out = new DataOutputStream(ch.socket.getOutputStream());
		} catch (IOTCAPIs.ChannelException e) {
			return e.code;
		} catch (IOException e) {
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		}
		new Thread(new Runnable() {
			public void run() {
				ch.receive();
			}
		}).start();
		synchronized (sChannels) {
			int avIndex = sNextIndex++;
			sChannels.put(avIndex, ch);
			return avIndex;
		}
	}

	public static void avClientStop(int avIndex) {
		synchronized (sChannels) {
			Channel ch = sChannels.remove(avIndex);
			if (ch != null)
				IOTCAPIs.close(ch.socket);
		}
	}

	public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int len) {
		return send(avIndex, KIND_IOCTRL, ioType, data, len);
	}

	public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int maxSize, int timeoutMs) {
		return recv(avIndex, KIND_IOCTRL, ioType, buf, maxSize, timeoutMs);
	}

	/**
	 * Unlike TUTK's call, frameInfo is left untouched and frmNo[0] receives the record's type
	 * field, not a frame number.
	 */
	public static int avRecvFrameData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize, int[] frmNo) {
		return recv(avIndex, KIND_VIDEO, frmNo, buf, bufSize, 0);
	}

	public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize, int[] frmNo) {
		return recv(avIndex, KIND_AUDIO, frmNo, buf, bufSize, 0);
	}

	public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
		return send(avIndex, KIND_AUDIO, 0, data, size);
	}

	private static Channel channel(int avIndex) {
		synchronized (sChannels) {
			return sChannels.get(avIndex);
		}
	}

	private static int send(int avIndex, int kind, int type, byte[] data, int len) {
		Channel ch = channel(avIndex);
		if (ch == null)
			return AV_ER_INVALID_ARG;
		try {
			synchronized (ch.out) {
				ch.out.writeInt(kind);
				ch.out.writeInt(type);
				ch.out.writeInt(len);
				ch.out.write(data, 0, len);
				ch.out.flush();
			}
			return 0;
		} catch (IOException e) {
			return AV_ER_SESSION_CLOSE_BY_REMOTE;
		}
	}

	private static int recv(int avIndex, int kind, int[] type, byte[] buf, int maxSize, int timeoutMs) {
		Channel ch = channel(avIndex);
		if (ch == null)
			return AV_ER_INVALID_ARG;
		Record r;
		try {
			r = ch.queues[kind].poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return AV_ER_TIMEOUT;
		}
		if (r == null)
			return ch.closed ? AV_ER_SESSION_CLOSE_BY_REMOTE : (timeoutMs > 0 ? AV_ER_TIMEOUT : AV_ER_DATA_NOREADY);
		if (r.data.length > maxSize)
			return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		if (type != null)
			type[0] = r.type;
		System.arraycopy(r.data, 0, buf, 0, r.data.length);
		return r.data.length;
	}

	private static class Record {
		int type;
		byte[] data;
	}

	private static class Channel {
		Socket socket;
		DataOutputStream out;
		volatile boolean closed;
		@SuppressWarnings("unchecked")
		LinkedBlockingQueue<Record>[] queues = new LinkedBlockingQueue[] { null, new LinkedBlockingQueue<Record>(),
				new LinkedBlockingQueue<Record>(30), new LinkedBlockingQueue<Record>(100) };

		void receive() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					Record r = new Record();
					int kind = in.readInt();
					r.type = in.readInt();
					r.data = new byte[in.readInt()];
					in.readFully(r.data);
					if (kind > 0 && kind < queues.length)
						queues[kind].offer(r);
				}
			} catch (IOException e) {
				closed = true;
			}
		}
	}
}
