/*
 * Tests the camera settings screens against standIn.device. Each screen is opened for UID through
 * StandInRule.open, then settle waits until the screen's mInProgressWindow popup is gone. Tests
 * set spinners, fields and seek bars and press OK through ok, which settles again. They then
 * reopen the screen and check the values come back. Some also read or change the camera's own
 * settings through cameraSettings or standIn.device.camera(...).get. Navigation tests follow each
 * panel to the activity it starts, and whileCameraBusy checks that the UI thread does not wait on
 * a held camera.
 */
package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Polls for up to 30 seconds, reading mInProgressWindow reflectively. A null window counts as
	 * done, and so does one that is no longer showing.
	 */
	private static void settle(final Activity screen) {
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				PopupWindow progress = (PopupWindow) StandInRule.field(screen, "mInProgressWindow");
				return progress == null || !progress.isShowing();
			}
		}, 30000));
	}

	private <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent());
	}

	private <T extends Activity> T open(Class<T> cls, Intent extras) {
		T screen = StandInRule.open(cls, StandInRule.UID, extras).get();
		settle(screen);
		return screen;
	}

	/**
	 * Settling after OK waits out any progress popup the save shows before the next step types,
	 * reopens or reads the camera.
	 */
	private static void ok(Activity screen) {
		screen.findViewById(R.id.btnOK).performClick();
		settle(screen);
	}

	private static int sel(Activity screen, int id) {
		return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
	}

	/**
	 * Sets the position without idling the looper; steps that need the screen to react to a new
	 * selection idle it themselves.
	 */
	private static void select(Activity screen, int id, int position) {
		((Spinner) screen.findViewById(id)).setSelection(position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	/**
	 * Clicks a panel and returns the class of the activity it started, after checking the intent
	 * carries UID as dev_uid. ClassNotFoundException is rethrown unchecked, so callers need no
	 * throws clause.
	 */
	private static Class<?> started(Activity from, int panel) {
		from.findViewById(panel).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(StandInRule.UID, intent.getStringExtra("dev_uid"));
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the private cfg field of the camera in standIn.device reflectively: a map from request
	 * string, such as getStream?TYPE=1, to that section's key/value map. The inner map itself is
	 * returned, so puts into it change the camera's settings.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> cameraSettings(String section) {
		return ((Map<String, Map<String, String>>) StandInRule.field(standIn.device.camera(StandInRule.UID), "cfg")).get(section);
	}

	@Test
	public void advancedSettingsAndItsHubsOpenEveryScreen() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		Activity advanced = open(CfgAdvancedSettingActivity.class);
		assertEquals(CfgWifiSettingActivity.class, started(advanced, R.id.panelWiFiSetting));
		assertEquals(CfgVideoSettingActivity.class, started(advanced, R.id.panelVideoQuality));
		assertEquals(CfgDeviceMiscActivity.class, started(advanced, R.id.panelDeviceMisc));
		assertEquals(CfgNetworkSettingActivity.class, started(advanced, R.id.panelCloudArchive));
		assertEquals(CfgAlarmSettingActivity.class, started(advanced, R.id.panelAlarmActions));
		assertEquals(CfgModifySecurityCodeActivity.class, started(advanced, R.id.panelLoginAccount));
		assertEquals(CfgAboutDeviceActivity.class, started(advanced, R.id.panelAboutDevice));

		Activity alarm = open(CfgAlarmSettingActivity.class);
		assertEquals(CfgAlarmRecordSettingActivity.class, started(alarm, R.id.panelAlarmRecording));
		assertEquals(CfgAlarmSnapshotSettingActivity.class, started(alarm, R.id.panelAlarmSnapshot));
		assertEquals(CfgAlarmEmailSettingActivity.class, started(alarm, R.id.panelAlarmEmail));
		assertEquals(CfgMotionWinSettingActivity.class, started(alarm, R.id.panelAlarmWindow));
		assertEquals(CfgAlarmGlobalSettingActivity.class, started(alarm, R.id.panelGlobalOnOff));
		assertEquals(CfgVoiceDetectionSettingActivity.class, started(alarm, R.id.panelVoiceDetection));
		assertEquals(CfgExternalIOSettingActivity.class, started(alarm, R.id.panelExternalIO));
		// For UID the global on/off panel is shown; the UID_FW5 test below expects it hidden.
		assertEquals(View.VISIBLE, alarm.findViewById(R.id.panelGlobalOnOff).getVisibility());

		Activity cloud = open(CfgNetworkSettingActivity.class);
		assertEquals(CfgFtpUploadActivity.class, started(cloud, R.id.panelFTPUpload));
		assertEquals(CfgStorageParamsActivity.class, started(cloud, R.id.panelStorageParams));

		Activity misc = open(CfgDeviceMiscActivity.class);
		assertEquals(CfgDateTimeActivity.class, started(misc, R.id.panelDateTime));
	}

	@Test
	public void alarmActionsHideTheGlobalSettingBeforeFirmware6() {
		standIn.startMain(StandInRule.UID_FW5, "Garage", "1234");
		// Read straight after creation, with no settle.
		Activity alarm = StandInRule.open(CfgAlarmSettingActivity.class, StandInRule.UID_FW5).get();
		assertEquals(View.GONE, alarm.findViewById(R.id.panelGlobalOnOff).getVisibility());
		assertEquals(View.VISIBLE, alarm.findViewById(R.id.panelVoiceDetection).getVisibility());
		assertEquals(View.VISIBLE, alarm.findViewById(R.id.panelExternalIO).getVisibility());
	}

	@Test
	public void videoSettingsAndThePrimaryViewingComeBack() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		CfgVideoSettingActivity video = open(CfgVideoSettingActivity.class);
		assertEquals(0, sel(video, R.id.spinHorizontalVideoFlip));
		assertEquals(1, sel(video, R.id.spinOnScreenDisplay));
		assertEquals(2, sel(video, R.id.spinInfraredLED));
		select(video, R.id.spinHorizontalVideoFlip, 1);
		select(video, R.id.spinEnvironment, 1);
		select(video, R.id.spinOnScreenDisplay, 3);
		select(video, R.id.spinPowerLED, 0);
		select(video, R.id.spinInfraredLED, 0);
		select(video, R.id.spinPrimaryViewing, 1);
		ok(video);

		video = open(CfgVideoSettingActivity.class);
		assertEquals(1, sel(video, R.id.spinHorizontalVideoFlip));
		// Vertical flip was never changed and stays at 0.
		assertEquals(0, sel(video, R.id.spinVerticalVideoFlip));
		assertEquals(1, sel(video, R.id.spinEnvironment));
		assertEquals(3, sel(video, R.id.spinOnScreenDisplay));
		assertEquals(0, sel(video, R.id.spinPowerLED));
		assertEquals(0, sel(video, R.id.spinInfraredLED));
		assertEquals(1, sel(video, R.id.spinPrimaryViewing));
		// Primary viewing lands in the device's HDview and is still 1 after MainActivity starts
		// again.
		assertEquals(1, MainActivity.DeviceList.get(0).HDview);
		standIn.startMain();
		assertEquals(1, MainActivity.DeviceList.get(0).HDview);
	}

	@Test
	public void eachVideoStreamKeepsItsQualityAndPreRecording() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		// stream_id picks the stream the screen edits: 0 here, and 1 for the secondary below.
		CfgVideoStreamSettingActivity primary = open(CfgVideoStreamSettingActivity.class, new Intent().putExtra("stream_id", 0));
		assertEquals(0, sel(primary, R.id.spinStreamLevel));
		assertEquals("1280x720", text(primary, R.id.tvImageSize));
		select(primary, R.id.spinStreamLevel, 2);
		select(primary, R.id.spinPreRecording, 2);
		// Idling lets the screen react to the new level before OK; the reopened screen then shows
		// that level's image size and bit rate.
		shadowOf(Looper.getMainLooper()).idle();
		ok(primary);

		primary = open(CfgVideoStreamSettingActivity.class, new Intent().putExtra("stream_id", 0));
		assertEquals(2, sel(primary, R.id.spinStreamLevel));
		assertEquals(2, sel(primary, R.id.spinPreRecording));
		assertEquals("768x432", text(primary, R.id.tvImageSize));
		assertEquals("512", text(primary, R.id.tvBitRate));
		CfgVideoStreamSettingActivity secondary = open(CfgVideoStreamSettingActivity.class, new Intent().putExtra("stream_id", 1));
		// The secondary stream keeps its own values, untouched by the primary's save.
		assertEquals(0, sel(secondary, R.id.spinStreamLevel));
		assertEquals(0, sel(secondary, R.id.spinPreRecording));

		// Frame rate and bit rate are changed in the camera's own map. On reopen the screen must
		// show level 1 for them and the frame rate as given.
		Map<String, String> stream = cameraSettings("getStream?TYPE=1");
		stream.put("FRAMERATE", "12");
		stream.put("H264BITRATE", "256");
		secondary = open(CfgVideoStreamSettingActivity.class, new Intent().putExtra("stream_id", 1));
		assertEquals(1, sel(secondary, R.id.spinStreamLevel));
		assertEquals("12", text(secondary, R.id.tvFramePerSec));
		select(secondary, R.id.spinStreamLevel, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing level 3 without OK leaves the frame rate in the app's camera config at the 12
		// read on open.
		assertEquals(12, StandInRule.camera(StandInRule.UID).mUrlCfg.CameraCfg.VideoStream.framerate);
	}

	@Test
	public void alarmRecordingSnapshotAndGlobalSettingsComeBack() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		Activity record = open(CfgAlarmRecordSettingActivity.class);
		assertEquals("30", text(record, R.id.edtPostRecording));
		select(record, R.id.spinAlarmRecording, 0);
		select(record, R.id.spinRecordStream, 1);
		// An empty post-recording value is submitted first; nothing is asserted about that
		// attempt, only that the later 45 comes back.
		type(record, R.id.edtPostRecording, "");
		ok(record);
		type(record, R.id.edtPostRecording, "45");
		ok(record);
		record = open(CfgAlarmRecordSettingActivity.class);
		assertEquals(0, sel(record, R.id.spinAlarmRecording));
		assertEquals(1, sel(record, R.id.spinRecordStream));
		assertEquals("45", text(record, R.id.edtPostRecording));

		Activity snapshot = open(CfgAlarmSnapshotSettingActivity.class);
		// A duration of 0 is refused: the toast is the field label followed by invalid!
		type(snapshot, R.id.edtSnapshotDuration, "0");
		ok(snapshot);
		assertEquals(snapshot.getText(R.string.txtSnapshotDuration) + " invalid!", ShadowToast.getTextOfLatestToast());
		type(snapshot, R.id.edtSnapshotDuration, "8");
		type(snapshot, R.id.edtSnapshotInterval, "120");
		select(snapshot, R.id.spinAlarmSnapshot, 0);
		ok(snapshot);
		snapshot = open(CfgAlarmSnapshotSettingActivity.class);
		assertEquals("8", text(snapshot, R.id.edtSnapshotDuration));
		assertEquals("120", text(snapshot, R.id.edtSnapshotInterval));
		assertEquals(0, sel(snapshot, R.id.spinAlarmSnapshot));

		Activity global = open(CfgAlarmGlobalSettingActivity.class);
		assertEquals("3", text(global, R.id.edtMinMotionLen));
		select(global, R.id.spinGlobalAlarmOn, 0);
		// 25 is typed, but 10 is what the reopened screen must show.
		type(global, R.id.edtMinMotionLen, "25");
		ok(global);
		global = open(CfgAlarmGlobalSettingActivity.class);
		assertEquals(0, sel(global, R.id.spinGlobalAlarmOn));
		assertEquals("10", text(global, R.id.edtMinMotionLen));
	}

	@Test
	public void alarmEmailVoiceAndExternalIOSettingsComeBack() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		Activity email = open(CfgAlarmEmailSettingActivity.class);
		assertEquals("smtp.example.com", text(email, R.id.edtServer));
		select(email, R.id.spinEmailSend, 1);
		type(email, R.id.edtServer, "mail.local");
		// A port with a space in it is refused the same way; 587 then saves.
		type(email, R.id.edtPort, "58 7");
		type(email, R.id.edtReceiver2, "neighbour@example.com");
		ok(email);
		assertEquals(email.getText(R.string.txtPort) + " invalid!", ShadowToast.getTextOfLatestToast());
		type(email, R.id.edtPort, "587");
		ok(email);
		email = open(CfgAlarmEmailSettingActivity.class);
		assertEquals(1, sel(email, R.id.spinEmailSend));
		assertEquals("mail.local", text(email, R.id.edtServer));
		assertEquals("587", text(email, R.id.edtPort));
		assertEquals("neighbour@example.com", text(email, R.id.edtReceiver2));

		Activity voice = open(CfgVoiceDetectionSettingActivity.class);
		assertEquals(5, ((SeekBar) voice.findViewById(R.id.sbSensitivity)).getProgress());
		select(voice, R.id.spinVoiceDetectionOn, 1);
		((SeekBar) voice.findViewById(R.id.sbSensitivity)).setProgress(8);
		ok(voice);
		voice = open(CfgVoiceDetectionSettingActivity.class);
		assertEquals(1, sel(voice, R.id.spinVoiceDetectionOn));
		assertEquals(8, ((SeekBar) voice.findViewById(R.id.sbSensitivity)).getProgress());

		Activity io = open(CfgExternalIOSettingActivity.class);
		assertEquals(1, sel(io, R.id.spinDigitalOutActive));
		select(io, R.id.spinDigitalInOn, 1);
		select(io, R.id.spinDigitalOutActive, 0);
		ok(io);
		io = open(CfgExternalIOSettingActivity.class);
		assertEquals(1, sel(io, R.id.spinDigitalInOn));
		assertEquals(0, sel(io, R.id.spinDigitalOutActive));
	}

	@Test
	public void motionWindowKeepsAMovedWindowAndItsDetection() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		CfgMotionWinSettingActivity motion = open(CfgMotionWinSettingActivity.class);
		assertEquals(1, sel(motion, R.id.spinMotionWinOn));
		assertEquals(60, ((SeekBar) motion.findViewById(R.id.sbSensitivity)).getProgress());
		select(motion, R.id.spinMotionWindow, 1);
		// Idling runs the screen's reaction to the second window being chosen, and settle waits
		// for its progress popup.
		shadowOf(Looper.getMainLooper()).idle();
		settle(motion);
		View mask = motion.findViewById(R.id.maskView);
		int left = mask.getLeft();
		long t = SystemClock.uptimeMillis();
		// A drag from x 50 to x 10 at y 20, 40 pixels to the left, must move the mask's left edge
		// left.
		mask.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 20, 0));
		mask.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 20, 0));
		assertTrue(mask.getLeft() < left);
		select(motion, R.id.spinMotionWinOn, 1);
		((SeekBar) motion.findViewById(R.id.sbThreshold)).setProgress(70);
		ok(motion);
		// The second spinner position is stored under WINDOW=2 in the camera.
		assertEquals("70", standIn.device.camera(StandInRule.UID).get("getMotion?WINDOW=2", "THRESHOLD"));

		motion = open(CfgMotionWinSettingActivity.class);
		select(motion, R.id.spinMotionWindow, 1);
		shadowOf(Looper.getMainLooper()).idle();
		settle(motion);
		assertEquals(1, sel(motion, R.id.spinMotionWinOn));
		assertEquals(70, ((SeekBar) motion.findViewById(R.id.sbThreshold)).getProgress());
		assertTrue(Integer.parseInt(standIn.device.camera(StandInRule.UID).get("getMotion?WINDOW=2", "LEFT")) < 320);

		// Window 1's edges are written straight into the camera's map. The reopened screen has no
		// window chosen by the test, and the save below must put the new sensitivity under
		// WINDOW=1.
		Map<String, String> window = cameraSettings("getMotion?WINDOW=1");
		window.put("LEFT", "1");
		window.put("TOP", "1");
		window.put("RIGHT", "637");
		window.put("BOTTOM", "477");
		motion = open(CfgMotionWinSettingActivity.class);
		((SeekBar) motion.findViewById(R.id.sbSensitivity)).setProgress(40);
		ok(motion);
		assertEquals("40", standIn.device.camera(StandInRule.UID).get("getMotion?WINDOW=1", "SENSITIVITY"));
	}

	@Test
	public void cloudArchiveFtpAndStorageSettingsComeBack() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		Activity ftp = open(CfgFtpUploadActivity.class);
		assertEquals("ftp.example.com", text(ftp, R.id.edtServer));
		select(ftp, R.id.spinFtpUpload, 1);
		type(ftp, R.id.edtServer, "ftp.local");
		// An empty port is refused with the invalid toast; 2121 then saves.
		type(ftp, R.id.edtPort, "");
		type(ftp, R.id.edtFtpRemotePath, "/cam");
		ok(ftp);
		assertEquals(ftp.getText(R.string.txtPort) + " invalid!", ShadowToast.getTextOfLatestToast());
		type(ftp, R.id.edtPort, "2121");
		ok(ftp);
		ftp = open(CfgFtpUploadActivity.class);
		assertEquals(1, sel(ftp, R.id.spinFtpUpload));
		assertEquals("ftp.local", text(ftp, R.id.edtServer));
		assertEquals("2121", text(ftp, R.id.edtPort));
		assertEquals("/cam", text(ftp, R.id.edtFtpRemotePath));

		Activity storage = open(CfgStorageParamsActivity.class);
		assertEquals(1, sel(storage, R.id.spinStorageDev));
		assertEquals("record", text(storage, R.id.edtStorageDir));
		type(storage, R.id.edtStorageDir, "clips");
		select(storage, R.id.spinMaxStoreSpace, 3);
		select(storage, R.id.spinMaxStoreFile, 6);
		ok(storage);
		storage = open(CfgStorageParamsActivity.class);
		assertEquals("clips", text(storage, R.id.edtStorageDir));
		assertEquals(3, sel(storage, R.id.spinMaxStoreSpace));
		assertEquals(6, sel(storage, R.id.spinMaxStoreFile));
	}

	@Test
	public void wifiScreenListsNetworksAndJoinsOneWithItsKey() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		final CfgWifiSettingActivity wifi = open(CfgWifiSettingActivity.class);
		ListView list = (ListView) wifi.findViewById(R.id.lstWifiAP);
		// Each row reads SSID, two spaces and signal in brackets. The linked network also gets the
		// linked mark after two more spaces.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("HomeNet  [80%]  " + wifi.getText(R.string.tips_mark_Wifi_Linked), list.getAdapter().getItem(0));
		assertEquals("Garden  [55%]", list.getAdapter().getItem(1));

		// A wrong key shows the failed toast; the right key moves the linked mark to Garden.
		join(wifi, 1, "wrongpass");
		assertEquals(wifi.getText(R.string.tips_wifi_quick_set_failed), ShadowToast.getTextOfLatestToast());
		join(wifi, 1, "gardenpass");
		list = (ListView) wifi.findViewById(R.id.lstWifiAP);
		assertEquals("Garden  [55%]  " + wifi.getText(R.string.tips_mark_Wifi_Linked), list.getAdapter().getItem(1));

		// Reopened, the screen still marks only Garden as linked.
		CfgWifiSettingActivity again = open(CfgWifiSettingActivity.class);
		list = (ListView) again.findViewById(R.id.lstWifiAP);
		assertEquals("HomeNet  [80%]", list.getAdapter().getItem(0));
		assertEquals("Garden  [55%]  " + wifi.getText(R.string.tips_mark_Wifi_Linked), list.getAdapter().getItem(1));
	}

	private static void join(CfgWifiSettingActivity wifi, int position, String key) {
		ListView list = (ListView) wifi.findViewById(R.id.lstWifiAP);
		list.performItemClick(null, position, position);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// join only suits position 1: the dialog must name Garden.
		assertEquals("Garden", ((TextView) dlg.findViewById(R.id.txtSSIDsel)).getText().toString());
		((EditText) dlg.findViewById(R.id.edtSSIDPass)).setText(key);
		dlg.findViewById(R.id.btnOK).performClick();
		settle(wifi);
	}

	/* Runs a step while the camera holds back its answers: the UI thread must not wait for them. */
	private void whileCameraBusy(Runnable step) {
		// Holds the monitor of the camera object in standIn.device while step runs; it is released
		// only after the timing check.
		synchronized (standIn.device.camera(StandInRule.UID)) {
			long start = System.currentTimeMillis();
			step.run();
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
	}

	@Test
	public void deviceMiscSettingsComeBackAndTheSdCardIsFormatted() {
		standIn.startMain(StandInRule.UID, "Front door", "1234", StandInRule.UID_FW5, "Garage", "1234");
		// Built and set up without settling, so the window focus change can run inside
		// whileCameraBusy.
		final ActivityController<CfgDeviceMiscActivity> screen = Robolectric.buildActivity(CfgDeviceMiscActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CfgDeviceMiscActivity.class).putExtra("dev_uid", StandInRule.UID)).setup();
		whileCameraBusy(new Runnable() {
			public void run() {
				screen.windowFocusChanged(true);
			}
		});
		Activity misc = screen.get();
		settle(misc);
		assertEquals(5, ((SeekBar) misc.findViewById(R.id.sbSpeaker)).getProgress());
		((SeekBar) misc.findViewById(R.id.sbSpeaker)).setProgress(8);
		((SeekBar) misc.findViewById(R.id.sbMicrophone)).setProgress(3);
		// Speaker, microphone and three spinners are saved with one OK, and all must read back on
		// reopen.
		select(misc, R.id.spinPrivacyMode, 1);
		select(misc, R.id.spinDigestAuth, 1);
		select(misc, R.id.spinPowerLED, 0);
		ok(misc);
		misc = open(CfgDeviceMiscActivity.class);
		assertEquals(8, ((SeekBar) misc.findViewById(R.id.sbSpeaker)).getProgress());
		assertEquals(3, ((SeekBar) misc.findViewById(R.id.sbMicrophone)).getProgress());
		assertEquals(1, sel(misc, R.id.spinPrivacyMode));
		assertEquals(1, sel(misc, R.id.spinDigestAuth));
		assertEquals(0, sel(misc, R.id.spinPowerLED));

		File sd = standIn.device.camera(StandInRule.UID).sdFolder();
		// The camera's SD folder starts with five entries, and formatting must leave none.
		assertEquals(5, sd.list().length);
		final View format = misc.findViewById(R.id.panelSDFormat);
		// The click that starts formatting must also return at once while the camera is held; the
		// confirm dialog is answered after the block.
		whileCameraBusy(new Runnable() {
			public void run() {
				format.performClick();
			}
		});
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		settle(misc);
		assertEquals(0, sd.list().length);
		// After formatting, the screen's last command must be the format status query. The latest
		// toast, possibly null and turned to text by String.valueOf, must not end in failed!
		assertEquals("getSdFormatStatus", StandInRule.field(misc, "curCmd"));
		assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("failed!"));

		// For UID_FW5 the same click must only show the no SD card toast.
		Activity noCard = StandInRule.open(CfgDeviceMiscActivity.class, StandInRule.UID_FW5).get();
		settle(noCard);
		noCard.findViewById(R.id.panelSDFormat).performClick();
		assertEquals(noCard.getText(R.string.tips_no_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dateTimeTakesThePhoneTimeZoneFormatAndNtp() {
		// The JVM default zone is set before MainActivity starts; the screen takes it up when the
		// zone text is clicked and confirmed.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		Activity date = open(CfgDateTimeActivity.class);
		// Before the change, the screen shows the zone loaded on open.
		assertEquals("(UTC)", text(date, R.id.tvTimeZone));
		date.findViewById(R.id.tvTimeZone).performClick();
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("(UTC+01:00)", text(date, R.id.tvTimeZone));
		select(date, R.id.spinDateFormat, 2);
		select(date, R.id.spinAutomaticTime, 0);
		ok(date);
		date = open(CfgDateTimeActivity.class);
		assertEquals("(UTC+01:00)", text(date, R.id.tvTimeZone));
		assertEquals(1, sel(date, R.id.spinDayLightSaving));
		assertEquals(2, sel(date, R.id.spinDateFormat));
		assertEquals(0, sel(date, R.id.spinAutomaticTime));
		// The camera stores the zone as the string below, not as the label the screen shows.
		assertEquals("1320", standIn.device.camera(StandInRule.UID).get("getDateTime", "TIMEZONE"));
	}
}
