/*
 * Tests push registration and delivery against a PushServer that each test starts, whose URL is
 * handed over in the phycam.push.url system property. Registration id, app version and pending
 * notification count are read from MainActivity's preferences. startRegistered starts MainActivity
 * twice: first it waits for an id, then for UID to be registered under it. deliverGcm plays a GCM
 * receive broadcast through to GcmIntentService and returns notification 1. The tests cover event
 * counts after a resume, blocking and resuming one camera, and an old id being dropped.
 */
package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String APP = "com.lannovia.PhyCam";

	@Rule
	public StandInRule standIn = new StandInRule();

	private PushServer push;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startPushServer() throws Exception {
		// Port 0 is passed and the URL is built from getPort, so the URL carries whatever port the
		// server reports.
		push = new PushServer(0);
		System.setProperty("phycam.push.url", "http://localhost:" + push.getPort() + "/");
	}

	@After
	public void stopPushServer() {
		// Stopped after each test; the next test builds a new server in its own setup.
		push.stop();
	}

	/**
	 * The preferences file named after MainActivity's simple name, where the tests read
	 * registration_id and pending_notif and write appVersion.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/* First start gets the registration id; the next start's cameras register with it. */
	private String startRegistered(String... cameras) {
		standIn.startMain(cameras);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				// An empty string is the default, so a missing key counts as no id yet.
				return !prefs().getString("registration_id", "").isEmpty();
			}
		}, 5000));
		final String regid = prefs().getString("registration_id", "");
		// Made only once an id is stored; the wait below expects UID to be registered under it.
		standIn.startMain();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return push.isRegistered(APP, StandInRule.UID, regid);
			}
		}, 5000));
		return regid;
	}

	private Notification deliverGcm(String uid) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		gcm.putExtra("NTF_TYPE", "1");
		gcm.putExtra("NTF_UID", uid);
		gcm.putExtra("NTF_TS", "2026-12-10 12:00:00");
		app.sendBroadcast(gcm);
		// Lets the broadcast's receivers run on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric records the service start without running it, so the service is built from
		// the recorded intent and given one start command.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait's result is ignored: after up to five seconds, notification 1 is returned, or
		// null if it never appeared.
		StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return shadowOf(nm).getNotification(1) != null;
			}
		}, 5000);
		return shadowOf(nm).getNotification(1);
	}

	private void resume() {
		standIn.main.pause().resume();
	}

	private static String alarmCount(MainActivity main, int position) {
		main.findViewById(R.id.menuAlarm).performClick();
		return ((TextView) CameraTest.row(main, R.id.lstAlarmList, position).findViewById(R.id.txtAlarmCnt)).getText().toString();
	}

	@Test
	public void aMotionEventReachesTheAppThroughGcmAndThePoll() throws Exception {
		final String regid = startRegistered(StandInRule.UID, "Front door", "1234", StandInRule.UID_FW5, "Garage", "1234");
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return push.isRegistered(APP, StandInRule.UID_FW5, regid);
			}
		}, 5000));
		// Two motions for UID and one for UID_FW5, but only UID gets a GCM message below.
		standIn.device.reportMotion(StandInRule.UID);
		standIn.device.reportMotion(StandInRule.UID);
		standIn.device.reportMotion(StandInRule.UID_FW5);

		Notification ntf = deliverGcm(StandInRule.UID);
		assertNotNull(ntf);
		// One delivered message gives a title count of 1 and a stored pending_notif of 1.
		assertEquals("PhyCam  (1)", shadowOf(ntf).getContentTitle().toString());
		assertEquals(1, prefs().getInt("pending_notif", 0));

		resume();
		final MainActivity main = standIn.main.get();
		// After the resume, UID's count must reach 2 and UID_FW5's must be 1. Only one message was
		// delivered, so the other events reach the counts without a message of their own.
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return MainActivity.DeviceList.get(0).FreshEventCnt == 2;
			}
		}, 5000));
		assertEquals(1, MainActivity.DeviceList.get(1).FreshEventCnt);
		// The default is -1, so a missing key fails the check instead of passing as 0.
		assertEquals(0, prefs().getInt("pending_notif", -1));
		assertEquals("2", alarmCount(main, 0));
		assertEquals("1", alarmCount(main, 1));

		Intent intent = new Intent(app, EventListActivity.class);
		intent.putExtra("dev_uid", StandInRule.UID);
		intent.putExtra("dev_nickname", "Front door");
		EventListActivity events = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
		ListView list = (ListView) events.findViewById(R.id.lstEventList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(events.getText(R.string.evttype_motion_detection),
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void blockUnregistersTheCameraAndResumeRegistersItAgain() throws Exception {
		final String regid = startRegistered(StandInRule.UID, "Front door", "1234");
		Intent intent = new Intent(app, EventListActivity.class);
		intent.putExtra("dev_uid", StandInRule.UID);
		intent.putExtra("dev_nickname", "Front door");
		EventListActivity events = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();

		// Confirming the on/off button must unregister UID from the server and turn the button's
		// text into resume.
		events.findViewById(R.id.btnOnOff).performClick();
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return !push.isRegistered(APP, StandInRule.UID, regid);
			}
		}, 5000));
		assertEquals(events.getText(R.string.resume), ((TextView) events.findViewById(R.id.btnOnOff)).getText());
		standIn.device.reportMotion(StandInRule.UID);
		deliverGcm(StandInRule.UID);
		resume();
		assertEquals("OFF", alarmCount(standIn.main.get(), 0));
		// The condition never holds, so this just waits the full second, giving a late update time
		// to raise the count checked next.
		StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return false;
			}
		}, 1000);
		assertEquals(0, MainActivity.DeviceList.get(0).FreshEventCnt);

		standIn.startMain();
		// The push mask set by the block is still set after MainActivity starts again.
		assertTrue(StandInRule.camera(StandInRule.UID).getPushMask());
		events.findViewById(R.id.btnOnOff).performClick();
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return push.isRegistered(APP, StandInRule.UID, regid);
			}
		}, 5000));
	}

	@Test
	public void aNewAppVersionUnregistersAllCamerasOfTheOldId() {
		// A Camera used directly registers both UIDs under an old id.
		Camera old = new Camera(StandInRule.UID, "admin", "1234");
		Camera.SetVendorParams(APP, "phycam");
		old.setDevRegID("APA91old");
		old.RegisterDevice(StandInRule.UID);
		old.RegisterDevice(StandInRule.UID_FW5);
		assertTrue(push.isRegistered(APP, StandInRule.UID_FW5, "APA91old"));
		// Old id stored with appVersion 0; commit writes both before the activity starts.
		prefs().edit().putString("registration_id", "APA91old").putInt("appVersion", 0).commit();

		standIn.startMain(StandInRule.UID, "Front door", "1234");
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				// UID_FW5 is not among this start's cameras, yet its registration under the old id
				// must go too.
				return !push.isRegistered(APP, StandInRule.UID, "APA91old") && !push.isRegistered(APP, StandInRule.UID_FW5, "APA91old");
			}
		}, 5000));
		assertFalse(prefs().getString("registration_id", "").equals("APA91old"));
	}
}
