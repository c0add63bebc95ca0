package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	@Test
	public void listShowsSavedCamerasConnected() {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		db.addDevice("Front door", StandInRule.UID, "admin", "1234");
		db.addDevice("Garage", StandInRule.UID_FW5, "admin", "wrong");
		db.addDevice("Nobody", "PHYC-999999-ZZZZZ", "admin", "1234");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.lstCameraList);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return MainActivity.CameraList.get(0).isChannelConnected() && MainActivity.CameraList.get(1).getConnectStat() == 5
						&& MainActivity.CameraList.get(2).getConnectStat() == 4;
			}
		}, 10000));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("Connected", ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString());
	}
}
