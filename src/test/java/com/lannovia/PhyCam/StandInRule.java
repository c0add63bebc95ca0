package com.lannovia.PhyCam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import standin.CameraDevice;

/* Runs a fresh camera device stand-in for each test and points the app's P2P layer at it. */
public class StandInRule extends ExternalResource {

	public static final String UID = "PHYC-000001-AAAAA";
	public static final String UID_FW5 = "PHYC-000002-BBBBB";
	public static final String UID_LEGACY = "PHYC-000003-CCCCC";

	public CameraDevice device;
	public File sd;

	@Override
	protected void before() throws Throwable {
		sd = Files.createTempDirectory("standin-sd").toFile();
		device = new CameraDevice(0, new File("stubs/standin/cameras.txt"), new File("stubs/standin/settings.txt"), sd);
		device.rebootMillis = 2000;
		System.setProperty("phycam.device", "localhost:" + device.getPort());
	}

	@Override
	protected void after() {
		device.stop();
	}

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
