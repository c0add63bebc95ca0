package com.lannovia.PhyCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.CameraDevice;
import standin.PushServer;

/*
 * The host's part of starting the app (mvn -B test -Dtest=Start): runs the camera device stand-in and the
 * push-server replacement, puts the stand-in's cameras in the app's database as a user would have added
 * them, starts the PhyCam application and its launcher MainActivity, leaves it to connect, saves the main
 * window as target/start/main.png and prints the camera rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		File cameras = new File("stubs/standin/cameras.txt");
		// Fixed ports by default (8600 is also the address IOTCAPIs falls back to);
		// -Dphycam.device.port and -Dphycam.push.port override them.
		CameraDevice device = new CameraDevice(Integer.getInteger("phycam.device.port", 8600), cameras, new File("stubs/standin/settings.txt"),
				new File("target/standin-sd"));
		PushServer push = new PushServer(Integer.getInteger("phycam.push.port", 8601));
		System.setProperty("phycam.device", "localhost:" + device.getPort());
		System.setProperty("phycam.push.url", "http://localhost:" + push.getPort() + "/");

		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// Each non-blank, non-# line is UID, account, password, separated by whitespace. Fewer
		// than three fields throws. The nickname is "Camera " plus the UID's last five characters,
		// e.g. PHYC-000001-AAAAA gives "Camera AAAAA".
		for (String line : Files.readAllLines(cameras.toPath())) {
			String[] f = line.trim().split("\\s+");
			if (!line.trim().isEmpty() && !f[0].startsWith("#"))
				db.addDevice("Camera " + f[0].substring(f[0].length() - 5), f[0], f[1], f[2]);
		}

		// The rows are written before the activity is built, so they are there when it starts.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The screenshot is taken even if a camera has not connected after 15 s.
		StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				for (com.tutk.IOTC.Camera camera : MainActivity.CameraList)
					if (camera.getConnectStat() <= com.tutk.IOTC.Camera.CONNECTION_STATE_CONNECTING)
						return false;
				return true;
			}
		}, 15000);

		View root = activity.getWindow().getDecorView();
		// A fixed 480x800 size, the same as the bitmap, so the picture does not depend on the
		// default screen qualifiers.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels only because the class runs in NATIVE graphics mode.
		root.draw(new Canvas(bmp));
		new File("target/start").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start/main.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		for (DeviceInfo dev : MainActivity.DeviceList)
			System.out.println("camera row: " + dev.NickName + " | " + dev.UID + " | " + dev.Status);
		System.out.println("main window saved as target/start/main.png");
		device.stop();
		push.stop();
	}
}
