package com.lannovia.PhyCam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tutk.IOTC.Camera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CameraDevice;

/* Runs a fresh camera device stand-in for each test, points the app's P2P layer at it, and starts the app. */
public class StandInRule extends ExternalResource {

	public static final String UID = "PHYC-000001-AAAAA";
	public static final String UID_FW5 = "PHYC-000002-BBBBB";
	public static final String UID_LEGACY = "PHYC-000003-CCCCC";

	public CameraDevice device;
	public ActivityController<MainActivity> main;

	@Override
	protected void before() throws Throwable {
		File sd = Files.createTempDirectory("standin-sd").toFile();
		device = new CameraDevice(0, new File("stubs/standin/cameras.txt"), new File("stubs/standin/settings.txt"), sd);
		device.rebootMillis = 2000;
		System.setProperty("phycam.device", "localhost:" + device.getPort());
	}

	@Override
	protected void after() {
		device.stop();
	}

	/* Saves the given cameras (UID, nickname, password) as added earlier, starts MainActivity and waits for them to connect. */
	public MainActivity startMain(String... cameras) {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// The arguments come in triples of UID, nickname and password, stored with the user name
		// "admin". For example, (UID, "Front door", "1234") adds one camera, and with no arguments
		// nothing is added. An incomplete last triple throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < cameras.length; i += 3)
			db.addDevice(cameras[i + 1], cameras[i], "admin", cameras[i + 2]);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// With an empty list this is met at once. Its false result after the 10 s timeout is
		// ignored.
		waitFor(new Condition() {
			public boolean met() {
				for (Camera camera : MainActivity.CameraList)
					if (camera.getConnectStat() <= Camera.CONNECTION_STATE_CONNECTING)
						return false;
				return true;
			}
		}, 10000);
		return main.get();
	}

	public static Camera camera(String uid) {
		for (Camera camera : MainActivity.CameraList)
			if (camera.getUID().equals(uid))
				return camera;
		return null;
	}

	/* Opens a settings screen for a camera the way its caller does, with its window focused so that it queries the camera. */
	public static <T extends Activity> ActivityController<T> open(Class<T> cls, String uid) {
		return open(cls, uid, new Intent());
	}

	public static <T extends Activity> ActivityController<T> open(Class<T> cls, String uid, Intent extras) {
		Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), cls);
		intent.putExtra("dev_uid", uid);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controller.windowFocusChanged(true);
		return controller;
	}

	/**
	 * Looks only at fields declared by the owner's own runtime class, so an inherited field gives
	 * null. Access failures are wrapped in IllegalStateException.
	 */
	public static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (NoSuchFieldException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The main looper is idled before each check so that posted callbacks can change the state.
	 * Checks come every 50 ms, which makes about 200 for 10000 ms, and a final check follows the
	 * deadline. An interrupt gives false.
	 */
	public static boolean waitFor(Condition condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.met();
	}

	public interface Condition {
		boolean met();
	}
}
