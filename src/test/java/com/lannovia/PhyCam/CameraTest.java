/*
 * Robolectric tests that drive MainActivity and the settings screens against the device reached
 * through StandInRule, then check what that device stored or what Camera and URLCmds report.
 * Helper methods lay out a list, tap a row or open its menu, and press dialog buttons. Each helper
 * idles the main looper, so the click's handlers have run before the test goes on. Work that
 * finishes off the main thread is polled with StandInRule.waitFor under a time limit in
 * milliseconds.
 */
package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * The list is measured and laid out at 480x800 so its rows exist as children; position counts
	 * visible children, not adapter items.
	 */
	static View row(MainActivity main, int listId, int position) {
		ListView list = (ListView) main.findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	/* A finger tap: down and up sent to the window at the row's place, then the double-tap timeout. */
	static void tap(MainActivity main, int listId, int position) {
		// Pending main-thread work runs first, so the row's position in the window is current.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		row(main, listId, position).getLocationInWindow(at);
		View window = main.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// The events go to the decor view, 10 px inside the row's top-left corner, so they pass
		// through normal touch dispatch.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void menu(MainActivity main, int listId, int position, int itemId) {
		// Opens the row's device menu, then clicks the item in the popup that main keeps in its
		// private mPopMenu field.
		row(main, listId, position).findViewById(R.id.deviceMenu).performClick();
		((PopupWindow) StandInRule.field(main, "mPopMenu")).getContentView().findViewById(itemId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void motionMenuChoosesMotionAndVoiceDetectionOnOldFirmware() {
		// With UID_FW5 the dialog opens with item 1 checked; choosing item 2 leaves motion
		// detection off and voice detection on in the device.
		MainActivity main = standIn.startMain(StandInRule.UID_FW5, "Garage", "1234");
		menu(main, R.id.lstCameraList, 0, R.id.menuMotion);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, dlg.getListView().getCheckedItemPosition());
		shadowOf(dlg).clickOnItem(2);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", standIn.device.camera(StandInRule.UID_FW5).get("getMotion?WINDOW=1", "ENABLE"));
		assertEquals("1", standIn.device.camera(StandInRule.UID_FW5).get("getVad", "ENABLE"));
	}

	@Test
	public void motionMenuTurnsTheGlobalAlarmOffOnFirmware6() {
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		menu(main, R.id.lstCameraList, 0, R.id.menuMotion);
		// With UID, a confirmation about the global alarm appears instead of a choice list; the
		// device's value changes later, so it is polled.
		assertEquals(main.getText(R.string.tips_global_alarm_off), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return "0".equals(standIn.device.camera(StandInRule.UID).get("getGlobalOnOff", "ALARM"));
			}
		}, 5000));
	}

	/**
	 * The same new password goes into both fields, so only the old-password check can fail.
	 */
	static void changePassword(ActivityController<CfgModifySecurityCodeActivity> screen, String old, String pwd) {
		CfgModifySecurityCodeActivity activity = screen.get();
		((EditText) activity.findViewById(R.id.edtOldPassword)).setText(old);
		((EditText) activity.findViewById(R.id.edtNewPassword)).setText(pwd);
		((EditText) activity.findViewById(R.id.edtConfirmPassword)).setText(pwd);
		activity.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void passwordScreenChangesThePasswordAndTheNextStartUsesIt() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		final ActivityController<CfgModifySecurityCodeActivity> screen = StandInRule.open(CfgModifySecurityCodeActivity.class, StandInRule.UID);
		changePassword(screen, "1234", "s3cret");
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return screen.get().isFinishing();
			}
		}, 5000));
		assertEquals(screen.get().getText(R.string.tips_modify_security_code_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("s3cret", standIn.device.camera(StandInRule.UID).password());

		// A fresh start of MainActivity connects with the new password, which shows the app stored
		// it.
		standIn.startMain();
		assertTrue(StandInRule.camera(StandInRule.UID).isChannelConnected());
		assertEquals("s3cret", StandInRule.camera(StandInRule.UID).getPwd());
	}

	@Test
	public void passwordScreenRefusesAWrongOldPassword() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		ActivityController<CfgModifySecurityCodeActivity> screen = StandInRule.open(CfgModifySecurityCodeActivity.class, StandInRule.UID);
		changePassword(screen, "9999", "s3cret");
		// The first refusal is shown right away, before any wait.
		assertEquals(screen.get().getText(R.string.tips_old_password_is_wrong), ShadowToast.getTextOfLatestToast());

		// the camera refuses too when its password is no longer the one the app knows
		MainActivity.DeviceList.get(0).View_Password = "9999";
		changePassword(screen, "9999", "s3cret");
		final CfgModifySecurityCodeActivity activity = screen.get();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return activity.isFinishing();
			}
		}, 5000));
		assertEquals(activity.getText(R.string.tips_modify_security_code_failed), ShadowToast.getTextOfLatestToast());
		// After refusing, the device still has its old password.
		assertEquals("1234", standIn.device.camera(StandInRule.UID).password());
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void aboutDeviceShowsTheCameraThroughUrlCommands() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		final CfgAboutDeviceActivity about = StandInRule.open(CfgAboutDeviceActivity.class, StandInRule.UID).get();
		// The remote address field is the one waited on before all fields are checked.
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return text(about, R.id.tvRemote).length() > 0;
			}
		}, 10000));
		assertEquals("PC-100", text(about, R.id.tvDeviceModel));
		assertEquals("6.1", text(about, R.id.tvDeviceVersion));
		assertEquals("7580 MB", text(about, R.id.tvStorageTotalSize));
		assertEquals("6556 MB", text(about, R.id.tvStorageFreeSize));
		assertEquals("192.168.1.20:80", text(about, R.id.tvLocal));
		assertEquals("203.0.113.7:8080", text(about, R.id.tvRemote));
	}

	@Test
	public void aboutDeviceAsksLegacyFirmwareOverIOCtrl() {
		standIn.startMain(StandInRule.UID_LEGACY, "Porch", "1234");
		// The legacy camera has no URL command support and its URL commands fail, yet the About
		// screen still fills its fields.
		assertFalse(StandInRule.camera(StandInRule.UID_LEGACY).isSupportUrlCmd(0));
		assertFalse(StandInRule.camera(StandInRule.UID_LEGACY).mUrlCfg.cmd_getSysInfo());
		final CfgAboutDeviceActivity about = StandInRule.open(CfgAboutDeviceActivity.class, StandInRule.UID_LEGACY).get();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return text(about, R.id.tvStorageFreeSize).length() > 0;
			}
		}, 10000));
		// Only the model's prefix is checked; the version comes back in four parts, unlike the 6.1
		// shown through URL commands.
		assertTrue(text(about, R.id.tvDeviceModel).startsWith("PC-100"));
		assertEquals("6.1.0.0", text(about, R.id.tvDeviceVersion));
		assertEquals("7580 MB", text(about, R.id.tvStorageTotalSize));
		assertEquals("6556 MB", text(about, R.id.tvStorageFreeSize));
	}

	@Test
	public void rebootDropsTheCameraAndReconnectsIt() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		final Camera camera = StandInRule.camera(StandInRule.UID);
		CfgAboutDeviceActivity about = StandInRule.open(CfgAboutDeviceActivity.class, StandInRule.UID).get();
		about.findViewById(R.id.btnReboot).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The channel must first drop within 5 s and then come back within 15 s; the URL command
		// afterwards shows the RDT channel was set up again.
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return !camera.isChannelConnected();
			}
		}, 5000));
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return camera.isChannelConnected();
			}
		}, 15000));
		assertTrue(camera.mUrlCfg.cmd_getSysInfo());
	}

	@Test
	public void urlCommandsKeepWhatIsSetAndFailOnRefusedReplies() {
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		Camera camera = StandInRule.camera(StandInRule.UID);
		URLCmds cmds = camera.mUrlCfg;

		// Stream 1 is read, changed, and read back after its local framerate is zeroed, so the 10
		// can only come from the device; stream 0 keeps 30.
		cmds.CameraCfg.VideoStream.idx = 1;
		assertTrue(cmds.cmd_getStream());
		assertEquals("FSIZE", cmds.CameraCfg.VideoStream.imagesize);
		cmds.CameraCfg.VideoStream.framerate = 10;
		assertTrue(cmds.cmd_setStream());
		cmds.CameraCfg.VideoStream.framerate = 0;
		assertTrue(cmds.cmd_getStream());
		assertEquals(10, cmds.CameraCfg.VideoStream.framerate);
		cmds.CameraCfg.VideoStream.idx = 0;
		assertTrue(cmds.cmd_getStream());
		assertEquals(30, cmds.CameraCfg.VideoStream.framerate);

		assertTrue(cmds.cmd_getWifiParams());
		cmds.CameraCfg.WifiParam.authType = "SHARED";
		assertTrue(cmds.cmd_setWifiParams());
		// The Wi-Fi change is checked in the device's own settings.
		assertEquals("SHARED", standIn.device.camera(StandInRule.UID).get("getWlan", "AUTHTYPE"));

		assertTrue(cmds.cmd_startSDFormat());
		assertEquals(-101, cmds.cmd_getSDFormatResult());

		// setPwd changes the credentials that getRemoteFile puts in its Authorization header, so
		// the request is refused and SysInfo is marked invalid.
		camera.setPwd("wrong");
		assertFalse(cmds.cmd_getSysInfo());
		assertFalse(cmds.CameraCfg.SysInfo.isValid);
	}
}
