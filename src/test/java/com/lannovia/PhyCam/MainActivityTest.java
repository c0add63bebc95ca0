/*
 * Checks the status text MainActivity's camera list shows for each camera: connected, wrong
 * password, unknown UID, and an unreachable network once standIn.device is stopped before the
 * start.
 */
package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	private static String status(MainActivity main, int position) {
		return ((TextView) CameraTest.row(main, R.id.lstCameraList, position).findViewById(R.id.status)).getText().toString();
	}

	@Test
	public void listShowsConnectedWrongPasswordAndUnknownCameras() {
		// Rows follow argument order: UID with the right password, UID_FW5 with a wrong one, and a
		// third UID used only here.
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234", StandInRule.UID_FW5, "Garage", "wrong",
				"PHYC-999999-ZZZZZ", "Nobody", "1234");
		assertEquals("Connected", status(main, 0));
		assertEquals("Wrong password", status(main, 1));
		assertEquals("Unknown device", status(main, 2));
	}

	@Test
	public void listShowsAnUnreachableNetwork() {
		// Stopped before MainActivity starts, so the first connection attempt already finds it
		// stopped.
		standIn.device.stop();
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		assertEquals("Network unreachable", status(main, 0));
	}
}
