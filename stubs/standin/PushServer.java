/*
 * Push-server replacement: a small HTTP server in place of the vendor's push server (not to be had here).
 * It keeps the registrations by app, camera UID and device token (checking each request's token), drops one
 * on andunreg.php and all of a device on UID=AllUpgradedUid, takes the events that the camera device
 * stand-in reports (devevent.php), and answers andpoll.php with the events of the UIDs registered to that
 * device since its last poll, as MainActivity.PollEvents parses them.
 *
 *   java -cp target/classes standin.PushServer [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushServer implements HttpHandler {

	private final HttpServer mServer;
	/* registrations as "APP|UID|Dev" */
	private final Set<String> mRegistrations = new LinkedHashSet<String>();
	/* events waiting for the next poll, by "APP|Dev" */
	private final Map<String, List<String>> mPending = new HashMap<String, List<String>>();

	public PushServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized boolean isRegistered(String app, String uid, String dev) {
		return mRegistrations.contains(app + "|" + uid + "|" + dev);
	}

	static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes()))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String p : query.split("&"))
				if (p.contains("="))
					q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
		String page = ex.getRequestURI().getPath().substring(1);
		String reply;
		synchronized (this) {
			reply = answer(page, q);
		}
		byte[] body = reply.getBytes("UTF-8");
		ex.sendResponseHeaders(reply.startsWith("ERR") ? 403 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String page, Map<String, String> q) {
		String app = q.get("APP"), uid = q.get("UID"), dev = q.get("Dev");
		if (page.equals("devevent.php")) {
			String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			for (String reg : mRegistrations) {
				String[] r = reg.split("\\|");
				if (r[1].equals(uid)) {
					if (!mPending.containsKey(r[0] + "|" + r[2]))
						mPending.put(r[0] + "|" + r[2], new ArrayList<String>());
					mPending.get(r[0] + "|" + r[2]).add("#NOTIF#=" + q.get("TYPE") + "##" + uid + "##" + ts + "##" + q.get("MSG") + "##");
				}
			}
			return "OK";
		}
		if (page.equals("andpoll.php")) {
			if (!sha1("robin" + app + "lo" + dev + "tamsin" + q.get("ID")).equals(q.get("TK")))
				return "ERR token";
			List<String> events = mPending.remove(app + "|" + dev);
			if (events == null)
				events = new ArrayList<String>();
			StringBuilder sb = new StringBuilder("msgCnt=" + events.size() + "\n");
			for (String e : events)
				sb.append(e).append('\n');
			return sb.toString();
		}
		if (!sha1("robin" + app + "lo" + uid + "tamsin" + dev).equals(q.get("TK")))
			return "ERR token";
		if (page.equals("andreg.php")) {
			mRegistrations.add(app + "|" + uid + "|" + dev);
		} else if (page.equals("andunreg.php")) {
			if (uid.equals("AllUpgradedUid")) {
				for (String reg : new ArrayList<String>(mRegistrations))
					if (reg.startsWith(app + "|") && reg.endsWith("|" + dev))
						mRegistrations.remove(reg);
			} else {
				mRegistrations.remove(app + "|" + uid + "|" + dev);
			}
		} else {
			return "ERR page";
		}
		return "OK";
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8601);
		System.out.println("push server replacement on port " + server.getPort());
	}
}
