package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAddEditTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * The assertion catches a flow that started a different screen than the test expects before
	 * that screen is built.
	 */
	private static <T extends Activity> T launch(Class<T> cls, Intent started) {
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/**
	 * The nickname is always "Hall", which later assertions check.
	 */
	private static void fillForm(Activity form, String uid, String pwd) {
		((EditText) form.findViewById(R.id.edtNickName)).setText("Hall");
		((EditText) form.findViewById(R.id.edtUID)).setText(uid);
		((EditText) form.findViewById(R.id.edtPassword)).setText(pwd);
		form.findViewById(R.id.btnOK).performClick();
	}

	private static boolean connected(final String uid) {
		return StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				Camera camera = StandInRule.camera(uid);
				return camera != null && camera.isChannelConnected();
			}
		}, 10000);
	}

	@Test
	public void startShowsTheTipAndTheOngoingNotification() {
		// With no cameras saved, MainActivity shows the add-camera tip dialog.
		MainActivity main = standIn.startMain();
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getText(R.string.txtAddCameraTip), shadowOf(tip).getMessage());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("PhyCam is running", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
		main.findViewById(R.id.menuVideoAndPhoto).performClick();
		CameraTest.row(main, R.id.lstVideoAndPhotoList, 0);
		main.findViewById(R.id.menuAlarm).performClick();
		// With no cameras, the alarm list's first row holds the tip text.
		assertEquals(main.getText(R.string.txtAddCameraTip).toString(), ((TextView) CameraTest.row(main, R.id.lstAlarmList, 0)).getText().toString());
		main.findViewById(R.id.menuVideoAndPhoto).performClick();
		assertSame(main.findViewById(R.id.lstVideoAndPhotoList), CameraTest.row(main, R.id.lstVideoAndPhotoList, 0).getParent());

		// The positive button starts the setup form for a result, after the looper has run.
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		SetupGuideHwActivity form = launch(SetupGuideHwActivity.class, started);
		// An empty UID gives a toast, and the form stays open for another try.
		fillForm(form, "", "1234");
		assertEquals(form.getText(R.string.tips_all_field_can_not_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		fillForm(form, StandInRule.UID, "1234");
		assertTrue(form.isFinishing());
		// The form's result is delivered by hand, and MainActivity then adds and connects the
		// camera.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertTrue(connected(StandInRule.UID));
		// The notification text changes from the running message to a camera count.
		assertEquals("1 camera(s) in the list", shadowOf(shadowOf(nm).getNotification(0)).getContentText());

		// After the rotation to landscape, assertSame shows that the same activity instance is
		// kept and that the camera stays connected.
		RuntimeEnvironment.setQualifiers("+land");
		standIn.main.configurationChange();
		assertSame(main, standIn.main.get());
		assertFalse(main.isFinishing());
		assertTrue(StandInRule.camera(StandInRule.UID).isChannelConnected());
	}

	@Test
	public void addButtonAddsACameraAndOpensItsWifiScreenOnceConnected() {
		MainActivity main = standIn.startMain();
		main.findViewById(R.id.btnAddCamera).performClick();
		Intent choiceIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		SetupGuideChoiceActivity choice = launch(SetupGuideChoiceActivity.class, choiceIntent);
		choice.findViewById(R.id.btnSetupWifi).performClick();
		Intent formIntent = shadowOf(choice).getNextStartedActivityForResult().intent;
		SetupGuideHwActivity form = launch(SetupGuideHwActivity.class, formIntent);
		fillForm(form, StandInRule.UID, "1234");
		// The form's result goes to the choice screen, which finishes and passes its own result on
		// to main.
		shadowOf(choice).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertTrue(choice.isFinishing());
		shadowOf(main).receiveResult(choiceIntent, Activity.RESULT_OK, shadowOf(choice).getResultIntent());

		assertTrue(connected(StandInRule.UID));
		assertEquals("Hall", MainActivity.DeviceList.get(0).NickName);
		// After connecting, main starts the Wi-Fi screen itself, with the camera's UID in dev_uid.
		Intent wifi = shadowOf(main).getNextStartedActivity();
		assertEquals(CfgWifiSettingActivity.class.getName(), wifi.getComponent().getClassName());
		assertEquals(StandInRule.UID, wifi.getStringExtra("dev_uid"));

		// A new MainActivity reads the nickname back from the database.
		standIn.startMain();
		assertEquals("Hall", MainActivity.DeviceList.get(0).NickName);
	}

	@Test
	public void editRenamesAndChangesThePasswordAndOpensAdvancedSettings() throws Exception {
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		CameraTest.menu(main, R.id.lstCameraList, 0, R.id.menuEdit);
		EditDeviceActivity edit = launch(EditDeviceActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		// The edit screen is filled in with the saved password.
		assertEquals("1234", ((EditText) edit.findViewById(R.id.edtPassword)).getText().toString());

		edit.findViewById(R.id.btnAdvanced).performClick();
		Intent advancedIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		CfgAdvancedSettingActivity advanced = launch(CfgAdvancedSettingActivity.class, advancedIntent);
		advanced.findViewById(R.id.panelLoginAccount).performClick();
		Intent loginIntent = shadowOf(advanced).getNextStartedActivityForResult().intent;
		final ActivityController<CfgModifySecurityCodeActivity> login = Robolectric.buildActivity(CfgModifySecurityCodeActivity.class, loginIntent).setup();
		CameraTest.changePassword(login, "1234", "s3cret");
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return login.get().isFinishing();
			}
		}, 5000));
		shadowOf(advanced).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		advanced.findViewById(R.id.btnBack).performClick();
		shadowOf(edit).receiveResult(advancedIntent, shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
		// The new password comes back through the advanced and login screens into the edit form.
		assertEquals("s3cret", ((EditText) edit.findViewById(R.id.edtPassword)).getText().toString());

		((EditText) edit.findViewById(R.id.edtNickName)).setText("Back door");
		((EditText) edit.findViewById(R.id.edtPassword)).setText("wrong");
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return StandInRule.camera(StandInRule.UID).getConnectStat() == Camera.CONNECTION_STATE_WRONG_PASSWORD;
			}
		}, 10000));

		standIn.startMain();
		assertEquals("Back door", MainActivity.DeviceList.get(0).NickName);
		assertEquals(Camera.CONNECTION_STATE_WRONG_PASSWORD, StandInRule.camera(StandInRule.UID).getConnectStat());
	}

	@Test
	public void aboutShowsTheVersionAndQuitQuits() {
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		main.findViewById(R.id.btnAbout).performClick();
		AlertDialog about = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AboutDialog)
				about = (AlertDialog) d;
		assertEquals("PhyCam 1.0", shadowOf(about).getMessage().toString());
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(StandInRule.camera(StandInRule.UID).isChannelConnected());
	}

	@Test
	public void backOffersQuitAndBackground() {
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		// Earlier kills are cleared so that wasKilled reflects only this test's quit.
		ShadowProcess.clearKilledProcesses();
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button of the Back dialog keeps the app running in the background with the
		// camera still connected, and the positive button quits.
		assertEquals(main.getText(R.string.txtExitModeBackground), dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		CameraTest.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertTrue(StandInRule.camera(StandInRule.UID).isChannelConnected());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void thirtyThirdCameraIsRefused() {
		// Fills the list to exactly CAMERA_MAX_LIMITS. For example, i = 0 gives "PHYC-90", "Camera
		// 0", "1234". Pressing Add then shows a toast and starts no activity.
		String[] cameras = new String[3 * MainActivity.CAMERA_MAX_LIMITS];
		for (int i = 0; i < MainActivity.CAMERA_MAX_LIMITS; i++) {
			cameras[3 * i] = "PHYC-9" + i;
			cameras[3 * i + 1] = "Camera " + i;
			cameras[3 * i + 2] = "1234";
		}
		MainActivity main = standIn.startMain(cameras);
		main.findViewById(R.id.btnAddCamera).performClick();
		assertEquals(main.getText(R.string.txtExceedMaxDeviceNumber), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
