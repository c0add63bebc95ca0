/*
 * Camera device stand-in: a small server that plays the IP cameras the app reaches through the TUTK P2P SDK
 * replacement (com.tutk.IOTC.IOTCAPIs/AVAPIs/RDTAPIs in stubs/). It serves the cameras of a data file
 * (UID, account, password, legacy firmware without URL commands), refuses an unknown UID and a wrong
 * password, answers the URL commands from a data file of starting values and keeps what a set command
 * sends, keeps an SD-card folder when it has a card, changes the password and answers device info over
 * IOCtrl, streams frames it draws (a clip only when its file is on the card) and a tone, takes the sound
 * the app sends, drops its connections for a while on sysReboot, and reports a motion event to the push
 * server when told to.
 *
 *   java -cp target/classes standin.CameraDevice [port] [cameras file] [settings file] [SD folder]
 *
 * then type "motion <UID>" to report a motion event.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Loads each camera line with its settings, fills a missing SD folder with three snapshots and two
 * clips, then accepts connections on a thread each; serve reads the hello, refuses with "ERR
 * <code>" or answers OK, records the socket in its Cam and hands it to serveAV (kind/type/length
 * messages, with a thread each for frames and tone) or serveRDT (HTTP-like requests whose /form/
 * paths go to command). Cam state is guarded by locking the Cam, which dropConnections also takes
 * when sysReboot or stop closes all of its sockets.
 */
public class CameraDevice {

	static final int KIND_IOCTRL = 1, KIND_VIDEO = 2, KIND_AUDIO = 3;
	static final int IOCTRL_START = 0x01FF, IOCTRL_STOP = 0x02FF, IOCTRL_AUDIOSTART = 0x0300, IOCTRL_AUDIOSTOP = 0x0301;
	static final int IOCTRL_SETPASSWORD_REQ = 0x031A, IOCTRL_SETPASSWORD_RESP = 0x031B;
	static final int IOCTRL_DEVINFO_REQ = 0x0330, IOCTRL_DEVINFO_RESP = 0x0331;

	public int rebootMillis = 5000;

	private final ServerSocket mServer;
	private final Map<String, Cam> mCams = new LinkedHashMap<String, Cam>();

	/* One camera: its credentials, settings, SD folder and open connections. */
	public static class Cam {
		String uid, acc, pwd;
		boolean legacy;
		File sd;
		final Map<String, Map<String, String>> cfg = new LinkedHashMap<String, Map<String, String>>();
		final List<Socket> conns = new ArrayList<Socket>();
		long rebootUntil, formatUntil;
		boolean wifiJoined = true;
		public volatile long talkBytes;

		public synchronized String get(String section, String key) {
			Map<String, String> s = cfg.get(section);
			return (s == null) ? null : s.get(key);
		}

		public synchronized String password() {
			return pwd;
		}

		public File sdFolder() {
			return sd;
		}

		synchronized boolean hasCard() {
			return "1".equals(get("getStorageStatus", "SDEXIST"));
		}

		synchronized boolean rebooting() {
			return System.currentTimeMillis() < rebootUntil;
		}
	}

	public CameraDevice(int port, File cameras, File settings, File sdRoot) throws IOException {
		for (String line : Files.readAllLines(cameras.toPath())) {
			String[] f = line.trim().split("\\s+");
			if (line.trim().isEmpty() || f[0].startsWith("#"))
				continue;
			Cam cam = new Cam();
			cam.uid = f[0];
			cam.acc = f[1];
			cam.pwd = f[2];
			loadSettings(cam, settings);
			for (int i = 3; i < f.length; i++) {
				if (f[i].equals("legacy"))
					cam.legacy = true;
				else if (f[i].contains(":") && f[i].contains("="))
					cam.cfg.get(f[i].substring(0, f[i].indexOf(':'))).put(f[i].substring(f[i].indexOf(':') + 1, f[i].indexOf('=')),
							f[i].substring(f[i].indexOf('=') + 1));
			}
			cam.sd = new File(sdRoot, cam.uid);
			if (cam.hasCard() && !cam.sd.isDirectory()) {
				cam.sd.mkdirs();
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
				for (int i = 0; i < 3; i++) {
					String name = fmt.format(new Date(System.currentTimeMillis() - i * 60000L));
					Files.write(new File(cam.sd, "snap_" + name + ".jpg").toPath(), drawFrame("snapshot " + name, i));
					if (i < 2)
						Files.write(new File(cam.sd, "clip_" + name + ".avi").toPath(), ("clip " + name).getBytes());
				}
			}
			mCams.put(cam.uid, cam);
		}
		mServer = new ServerSocket(port);
		new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}).start();
	}

	private static void loadSettings(Cam cam, File settings) throws IOException {
		Map<String, String> section = null;
		for (String line : Files.readAllLines(settings.toPath())) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (line.startsWith("[")) {
				section = new LinkedHashMap<String, String>();
				cam.cfg.put(line.substring(1, line.indexOf(']')), section);
			} else {
				section.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public Cam camera(String uid) {
		return mCams.get(uid);
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
		}
		for (Cam cam : mCams.values())
			dropConnections(cam);
	}

	private void accept() {
		while (true) {
			final Socket s;
			try {
				s = mServer.accept();
			} catch (IOException e) {
				return;
			}
			new Thread(new Runnable() {
				public void run() {
					try {
						serve(s);
					} catch (IOException e) {
					} finally {
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				}
			}).start();
		}
	}

	private void serve(Socket s) throws IOException {
		String[] hello = readLine(s.getInputStream()).split(" ", -1);
		Cam cam = mCams.get(hello[1]);
		OutputStream out = s.getOutputStream();
		String refusal = null;
		if (cam == null)
			refusal = "-10";
		else if (cam.rebooting())
			refusal = "-24";
		else if (hello[0].equals("AV") && !(URLDecoder.decode(hello[2], "UTF-8").equals(cam.acc)
				&& URLDecoder.decode(hello[3], "UTF-8").equals(cam.password())))
			refusal = "-20009";
		else if (hello[0].equals("RDT") && cam.legacy)
			refusal = "-10008";
		if (refusal != null) {
			out.write(("ERR " + refusal + "\n").getBytes());
			return;
		}
		out.write("OK\n".getBytes());
		synchronized (cam) {
			cam.conns.add(s);
		}
		try {
			if (hello[0].equals("AV"))
				serveAV(cam, s);
			else if (hello[0].equals("RDT"))
				serveRDT(cam, s);
			else
				while (s.getInputStream().read() >= 0)
					;
		} finally {
			synchronized (cam) {
				cam.conns.remove(s);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			sb.append((char) c);
		return sb.toString();
	}

	private void dropConnections(Cam cam) {
		synchronized (cam) {
			for (Socket s : cam.conns) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			cam.conns.clear();
		}
	}

	// ---------------------------------------------------------------- AV channel

	private static void send(DataOutputStream out, int kind, int type, byte[] data) throws IOException {
		synchronized (out) {
			out.writeInt(kind);
			out.writeInt(type);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	private void serveAV(final Cam cam, Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		final DataOutputStream out = new DataOutputStream(s.getOutputStream());
		final String[] stream = { null };
		final boolean[] audio = { false };
		try {
			while (true) {
				int kind = in.readInt();
				int type = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (kind == KIND_AUDIO) {
					cam.talkBytes += data.length;
				} else if (type == IOCTRL_SETPASSWORD_REQ) {
					byte[] resp = new byte[4];
					synchronized (cam) {
						if (cString(data, 0, 32).equals(cam.pwd))
							cam.pwd = cString(data, 32, 32);
						else
							resp[0] = 1;
					}
					send(out, KIND_IOCTRL, IOCTRL_SETPASSWORD_RESP, resp);
				} else if (type == IOCTRL_DEVINFO_REQ) {
					send(out, KIND_IOCTRL, IOCTRL_DEVINFO_RESP, deviceInfo(cam));
				} else if (type == IOCTRL_START) {
					String name = new String(data, "UTF-8").trim();
					if (stream[0] == null && (!name.startsWith("/disk/rtsp/") || (cam.hasCard() && new File(cam.sd, name.substring(11)).isFile()))) {
						stream[0] = name;
						new Thread(new Runnable() {
							public void run() {
								for (int n = 0; stream[0] != null; n++) {
									try {
										send(out, KIND_VIDEO, n, drawFrame(stream[0], n));
										Thread.sleep(100);
									} catch (Exception e) {
										return;
									}
								}
							}
						}).start();
					}
				} else if (type == IOCTRL_STOP) {
					stream[0] = null;
				} else if (type == IOCTRL_AUDIOSTART) {
					if (!audio[0]) {
						audio[0] = true;
						new Thread(new Runnable() {
							public void run() {
								byte[] pcm = new byte[320];
								for (int n = 0; audio[0]; n++) {
									for (int i = 0; i < 160; i++) {
										short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * 160 + i) / 8000.0));
										pcm[2 * i] = (byte) v;
										pcm[2 * i + 1] = (byte) (v >> 8);
									}
									try {
										send(out, KIND_AUDIO, n, pcm);
										Thread.sleep(20);
									} catch (Exception e) {
										return;
									}
								}
							}
						}).start();
					}
				} else if (type == IOCTRL_AUDIOSTOP) {
					audio[0] = false;
				}
			}
		} finally {
			stream[0] = null;
			audio[0] = false;
		}
	}

	private static String cString(byte[] b, int from, int len) {
		int end = from;
		while (end < from + len && b[end] != 0)
			end++;
		return new String(b, from, end - from);
	}

	private static byte[] deviceInfo(Cam cam) {
		byte[] info = new byte[56];
		byte[] model = cam.get("getSystemInformation", "MODEL").getBytes();
		byte[] vendor = cam.get("getSystemInformation", "VENDOR").getBytes();
		System.arraycopy(model, 0, info, 0, Math.min(model.length, 15));
		System.arraycopy(vendor, 0, info, 16, Math.min(vendor.length, 15));
		String[] ver = cam.get("getSystemInformation", "FIRMWAREVERSION").split("\\.");
		for (int i = 0; i < ver.length && i < 4; i++)
			info[35 - i] = (byte) Integer.parseInt(ver[i]);
		putIntLE(info, 40, Integer.parseInt(cam.get("getStorageStatus", "TOTAL")));
		putIntLE(info, 44, Integer.parseInt(cam.get("getStorageStatus", "AVAILABLE")));
		return info;
	}

	private static void putIntLE(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	static byte[] drawFrame(String title, int n) throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 60 + (n * 7) % 120, 90));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString(title, 10, 30);
		g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()), 10, 60);
		g.fillRect((n * 8) % 300, 200, 20, 20);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	// ---------------------------------------------------------------- RDT channel: URL commands and files

	private void serveRDT(Cam cam, Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		while (true) {
			StringBuilder req = new StringBuilder();
			int c;
			while (req.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0)
				req.append((char) c);
			if (req.indexOf("\r\n\r\n") < 0)
				return;
			String path = req.substring(req.indexOf(" ") + 1, req.indexOf(" HTTP/"));
			int auth = req.indexOf("Authorization: Basic ");
			String cred = (auth < 0) ? "" : new String(Base64.getMimeDecoder().decode(req.substring(auth + 21, req.indexOf("\r\n\r\n")).trim()));
			if (!cred.equals(cam.acc + ":" + cam.password())) {
				out.write("HTTP/1.1 401 Unauthorized\n\n100 Fail\n\n".getBytes());
			} else if (path.startsWith("/form/")) {
				StringBuilder body = new StringBuilder();
				String status = command(cam, path.substring(6), body);
				out.write(("HTTP/1.1 200 OK\n\n" + status + "\n" + body + "\n").getBytes("UTF-8"));
				if (path.startsWith("/form/sysReboot")) {
					out.flush();
					synchronized (cam) {
						cam.rebootUntil = System.currentTimeMillis() + rebootMillis;
					}
					dropConnections(cam);
					return;
				}
			} else {
				File f = new File(cam.sd, path.substring(path.lastIndexOf('/') + 1));
				byte[] data = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
				out.write(((f.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\nContent-Length: " + data.length + "\n\n").getBytes());
				out.write(data);
			}
			out.flush();
		}
	}

	private String command(Cam cam, String form, StringBuilder body) throws IOException {
		String cmd = form.contains("?") ? form.substring(0, form.indexOf('?')) : form;
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form.contains("?"))
			for (String p : form.substring(form.indexOf('?') + 1).split("&"))
				params.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));

		synchronized (cam) {
			File[] files = cam.hasCard() ? cam.sd.listFiles() : new File[0];
			Arrays.sort(files);
			if (cmd.equals("getStorageFileList") || cmd.equals("getStorageFileCount")) {
				body.append("NUM=").append(files.length).append('\n');
				for (int i = 0; i < files.length && cmd.equals("getStorageFileList"); i++)
					body.append("NAME").append(i).append('=').append(files[i].getName()).append("\nSIZE").append(i).append('=')
							.append(files[i].length()).append('\n');
			} else if (cmd.equals("deleteStorageFiles")) {
				for (String name : params.values())
					new File(cam.sd, new File(name).getName()).delete();
			} else if (cmd.equals("sdFormat")) {
				for (File f : files)
					f.delete();
				cam.formatUntil = System.currentTimeMillis() + 2000;
			} else if (cmd.equals("getSdFormatStatus")) {
				if (System.currentTimeMillis() < cam.formatUntil)
					return "101 Busy";
			} else if (cmd.equals("wirelessSetupStart")) {
				String key = cam.get("networks", params.get("SSID"));
				cam.wifiJoined = key != null && key.equals(params.get("KEY"));
				if (cam.wifiJoined) {
					cam.cfg.get("getWlan").put("SSID", params.get("SSID"));
					cam.cfg.get("getWlan").put("WPAKEY", key);
				}
			} else if (cmd.equals("getWirelessSetupResult") || cmd.equals("getWlanTestStatus")) {
				if (!cam.wifiJoined)
					return "100 Fail";
			} else if (cmd.startsWith("get")) {
				Map<String, String> section = cam.cfg.get(cmd);
				for (Map.Entry<String, String> p : params.entrySet())
					if (cam.cfg.containsKey(cmd + "?" + p.getKey() + "=" + p.getValue()))
						section = cam.cfg.get(cmd + "?" + p.getKey() + "=" + p.getValue());
				if (section == null)
					return "100 Fail";
				for (Map.Entry<String, String> e : section.entrySet())
					body.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			} else if (cmd.startsWith("set")) {
				String get = "get" + cmd.substring(3);
				Map<String, String> section = cam.cfg.get(get);
				for (Map.Entry<String, String> p : params.entrySet())
					if (cam.cfg.containsKey(get + "?" + p.getKey() + "=" + p.getValue()))
						section = cam.cfg.get(get + "?" + p.getKey() + "=" + p.getValue());
				if (section != null)
					section.putAll(params);
			}
		}
		return "000 Success";
	}

	// ---------------------------------------------------------------- events

	public void reportMotion(String uid) throws IOException {
		String url = System.getProperty("phycam.push.url", "http://localhost:8601/") + "devevent.php?UID=" + URLEncoder.encode(uid, "UTF-8")
				+ "&TYPE=1&MSG=" + URLEncoder.encode("motion detected", "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.getResponseCode();
		conn.disconnect();
	}

	public static void main(String[] args) throws IOException {
		CameraDevice device = new CameraDevice(args.length > 0 ? Integer.parseInt(args[0]) : 8600,
				new File(args.length > 1 ? args[1] : "stubs/standin/cameras.txt"),
				new File(args.length > 2 ? args[2] : "stubs/standin/settings.txt"),
				new File(args.length > 3 ? args[3] : "target/standin-sd"));
		System.out.println("camera device stand-in on port " + device.getPort() + ": " + device.mCams.keySet());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && f[0].equals("motion"))
				device.reportMotion(f[1]);
		}
	}
}
