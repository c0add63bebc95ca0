/*
 * Runs the app's main screen: three tabs listing the cameras, their videos and photos, and their
 * alarm events. Two parallel static lists back all three tabs, where index i of DeviceList (saved
 * settings and counters) and index i of CameraList (the live IOTC connection) describe the same
 * device. On creation it sets up push registration, initialises the camera library, loads devices
 * from the database and connects each one. Child activities and popup menus handle adding, editing
 * and removing devices. Camera callbacks, worker threads and list refreshes all post to a single
 * Handler, and quitting disconnects every camera and ends the process.
 */
package com.lannovia.PhyCam;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends SherlockActivity implements IRegisterIOTCListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell whether a
	 * device was added, viewed or edited.
	 */
	private static final int REQUEST_CODE_CAMERA_ADD = 0;
	private static final int REQUEST_CODE_CAMERA_VIEW = 1;
	private static final int REQUEST_CODE_CAMERA_EDIT = 2;

	/**
	 * Menu identifiers dispatched by popMenuHandle; each is bound to one row of the device popup
	 * in initDevicePopMenu.
	 */
	private static final int POP_MENU_ID_VIDEO = 0;
	private static final int POP_MENU_ID_AUDIO = 1;
	private static final int POP_MENU_ID_MOTION = 2;
	private static final int POP_MENU_ID_EDIT = 3;
	private static final int POP_MENU_ID_REMOVE = 4;

	/**
	 * Private handler message codes, set in the 0x001000xx range. Any other message code is
	 * treated as a camera connection state or an IO control type and routed to updateDeviceStat.
	 */
	private static final int HANDLE_MESSAGE_REFRESH_LIST = 0x00100002;
	private static final int DESTORY_PROGRESS_MESSAGE = 0x00100001;
	private static final int HANDLE_MESSAGE_QUIT = 0x00100003;

	/**
	 * Upper bound on the number of cameras; the add-camera button refuses to open the setup flow
	 * once CameraList holds this many.
	 */
	public static final int CAMERA_MAX_LIMITS = 32;

	private LinearLayout panelCameraList;
	private LinearLayout panelVideoAndPhotoList;
	private LinearLayout panelAlarmList;

	private ListView devListView;
	private DeviceListAdapter devListAdapter;

	private ListView videoPhotoListView;
	private VideoPhotoListAdapter videoPhotoListAdapter;

	private ListView alarmListView;
	private AlarmListAdapter alarmListAdapter;

	private Button btnAddCamera;
	private Button btnAbout;
	private LinearLayout menuMYBrand;
	private LinearLayout menuVideoAndPhoto;
	private LinearLayout menuAlarm;

	private ImageView ivMYBrand;
	private ImageView ivVideoAndPhoto;
	private ImageView ivAlarm;

	private PopupWindow mPopMenu;
	private TextView txtTabTitle;
	private View mAddDeviceView;
	private View mNoDeviceTip;
	private View mNoDeviceAlarmTip;

	/**
	 * Shared by every list row: DevListOnTouchListener stores the touched row in capGestureView
	 * before feeding the event here, so DevListGesture knows which row the gesture belongs to.
	 */
	private GestureDetector CamItemGestureDetector;
	private View capGestureView;
	Context context;

	/**
	 * Tab indices; they also index TITLE_ID, MENU_RES_ID and the per-tab arrays built in
	 * setTabView, so their order must match those tables.
	 */
	private static final int VIEW_MY_CAMERA = 0;
	private static final int VIEW_PHOTO_VIDEO = 1;
	private static final int VIEW_ALARM = 2;
	private static final int VIEW_NUMBER = 3;
	private int curTabIndex = VIEW_MY_CAMERA;
	/**
	 * Index 0 is the background of the selected tab and index 1 the background of the others;
	 * setTabView prefixes "#" before parsing.
	 */
	private static final String[] BACKGROUND_COLOR_ID = { "000000", "404040" };
	/**
	 * Each row holds the selected and unselected icon of one tab, indexed as [tab][0 selected, 1
	 * unselected].
	 */
	private static final int[][] MENU_RES_ID = { { R.drawable.logo_btn, R.drawable.logo_btn_inverse }, { R.drawable.videos_photos, R.drawable.videos_photos_inverse },
			{ R.drawable.alarm_records, R.drawable.alarm_records_inverse } };
	private static final int[] TITLE_ID = { R.string.txtMyCamera, R.string.txtVideosAndPhotos, R.string.txtAlarmRecords };
	/**
	 * Static, so both lists outlive this activity instance within the process. Every add and
	 * remove must touch both lists at the same index, because the adapters and gesture handlers
	 * fetch a row's device and camera by the same position.
	 */
	public static List<Camera> CameraList = new ArrayList<Camera>();
	public static List<DeviceInfo> DeviceList = Collections.synchronizedList(new ArrayList<DeviceInfo>());

	/**
	 * Current progress popup; showProgress replaces it and closeProgress dismisses it when the
	 * handler receives DESTORY_PROGRESS_MESSAGE.
	 */
	public PopupWindow mInProgressWindow;

	/**
	 * Row chosen through a popup menu or a scroll gesture; popMenuHandle and the popup actions
	 * read these, so they must be set before the menu is shown.
	 */
	private DeviceInfo selectedDevice = null;
	private Camera selectedCamera = null;

	static final String GCMTAG = "GCM";

	/**
	 * Push registration id, or empty when none is stored. When empty, new cameras get no device
	 * registration id and PollEvents does nothing.
	 */
	String regid = "";
	GoogleCloudMessaging gcm;

	/**
	 * Result of the last checkPlayServices call; the About dialog shows an extra warning when it
	 * is false.
	 */
	private boolean gcmOk = false;

	/**
	 * Set from the add-camera result; the next CONNECTION_STATE_CONNECTED in updateDeviceStat
	 * opens Wi-Fi setup once and clears it.
	 */
	private boolean Direct_Setup_Wifi = false;
	/**
	 * Index of the checked item in the motion or voice choice dialog, written by its item clicks
	 * and read by its OK button; -1 means no item is pre-checked.
	 */
	private int DetectionOption = -1;

	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Passed with the package name to Camera.SetVendorParams at startup.
	 */
	String NTF_VENDOR = "phycam";

	private void log_err(String str) {
		System.err.println("MainActivity:" + str);
	}

	private Toast mToast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text of one still on screen instead of
	 * queueing another toast.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null)
			mToast.setText(msg);
		else
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Vendor parameters are set first, because the push server URL used by UnRegisterRegID and
	 * PollEvents is read back through Camera.GetVendorParams. Camera.init must also run before
	 * setupView, which creates and connects every stored camera; an init failure is only logged.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		Camera.SetVendorParams(context.getPackageName(), NTF_VENDOR);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (checkPlayServices(true)) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			// An empty id covers both "never registered" and "registered under an older app
			// version", since getRegistrationId returns "" in both cases.
			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(GCMTAG, "No valid Google Play Services APK found.");
		}

		int nRet = Camera.init();
		if (nRet < 0) {
			log_err("Camera.init failed " + nRet);
		}
		setupView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Same preferences file as getGcmPreferences. Besides the GCM keys it holds the
		// pending-notification counter, which code outside this class can raise.
		SharedPreferences prefs = getSharedPreferences(
				MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);

		int cntInSharedPref = prefs.getInt(PROPERTY_PENDING_NOTIFICATION,
				Integer.MIN_VALUE);
		// Evaluated as (stored count is set and nonzero) OR (in-memory pendingNotif nonzero). A
		// missing key reads as Integer.MIN_VALUE and does not count; for example, a stored 2 or a
		// pendingNotif of 1 each trigger the poll.
		if ((cntInSharedPref != 0) && (cntInSharedPref != Integer.MIN_VALUE) || (pendingNotif != 0)) {
			// Both counters are reset before polling, so the same pending state does not trigger a
			// second poll on the next resume.
			pendingNotif = 0;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PROPERTY_PENDING_NOTIFICATION, 0);
			editor.apply();

			// cancel the notification in the status bar.
			NotificationManager nfm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nfm.cancel(GcmIntentService.NOTIFICATION_ID);

			// got some messages! let's poll them right now.
			PollEvents(regid);
		}


		// Runs on every resume so rows pick up state changed by child activities, for example a
		// new snapshot or a reset event count.
		updateDeviceList();
	}

	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}

	// ////////////////////////////////For notification
	// setup/////////////////////////////////
	public final static String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Keys in the preferences file: the GCM registration id, the app version it was obtained
	 * under, and the count of notifications not yet handled.
	 */
	private final static String PROPERTY_REG_ID = "registration_id";
	public final static String PROPERTY_PENDING_NOTIFICATION = "pending_notif";

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true only when Play Services reports SUCCESS, and keeps gcmOk in step with the
	 * result. On a recoverable error it shows the resolution dialog when showLog is set; on an
	 * unrecoverable one it finishes the activity.
	 */
	private boolean checkPlayServices(boolean showLog) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				if (showLog)
					GooglePlayServicesUtil.getErrorDialog(resultCode, this,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(GCMTAG, "This device is not supported.");
				finish();
			}
			gcmOk = false;
			return false;
		}
		gcmOk = true;
		return true;
	}

	/** Saves the registration ID and the app version locally. */
	private void storeRegistrationId(Context context, String regId) {
		// Stores the id together with the current versionCode, so getRegistrationId can later
		// throw the id away after an app upgrade.
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(GCMTAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

	/**
	 * Gets the current registration ID for application on GCM service. If
	 * result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		// Returns "" when no id is stored. When the stored version differs from the installed
		// versionCode, it also asks the push server to drop the old id and returns "", which makes
		// onCreate register again.
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if ((registrationId != null) && (registrationId.isEmpty())) {
			Log.i(GCMTAG, "We don't have a RegID.");
			return "";
		}

		// On a new app version the old ID is unregistered on the server
		// and a new one has to be obtained.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(GCMTAG, "App version changed.");
			UnRegisterRegID(registrationId);
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously. Stores the
	 * registration ID and the app versionCode in the application's shared
	 * preferences.
	 */
	private void registerInBackground() {
		// Runs gcm.register off the main thread because it does network work. On success the new
		// id lands in both regid and preferences; on IOException regid keeps its old value and
		// only a log line reports the error.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// Guards the case where this runs without onCreate having created the
					// instance.
					if (gcm == null)
						gcm = GoogleCloudMessaging.getInstance(context);
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(GCMTAG, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// versionCode is what getRegistrationId compares against; a missing own package is turned
		// into an unchecked exception.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Formats each byte as two lowercase hex digits, treating it as unsigned, so a byte of -1
	 * becomes "ff" and a 20-byte SHA-1 digest becomes 40 characters.
	 */
	private static String convertToHexString(byte[] data) {
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			strBuffer.append(String.format("%02x", data[i]));
		}
		return strBuffer.toString();
	}

	/** Asks the push server to unregister all devices bound to the given registration ID. */
	public void UnRegisterRegID(final String regID) {
		// Builds a check token from fixed text, the package name, a fixed all-devices marker and
		// the old registration id. It hashes the token with SHA-1 and sends the hex digest as TK
		// in a POST to andunreg.php under the vendor server URL, all on a background thread; the
		// server's reply is only logged.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String serverurl = Camera.GetVendorParams(Camera.SERVER_URL_INDEX);
				String appstr = context.getPackageName();
				String allUIDmagic = "AllUpgradedUid";

				// Create the check token
				String token = "robin" + appstr + "lo" + allUIDmagic + "tamsin"
						+ params[0];
				String uri = "";
				try {
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					md.update(token.getBytes());
					byte bDigest[] = md.digest();
					uri = serverurl + "andunreg.php?APP=" + appstr + "&UID="
							+ allUIDmagic + "&Dev=" + params[0] + "&TK="
							+ convertToHexString(bDigest);
				} catch (NoSuchAlgorithmException e) {
					// Leaving uri empty makes the code below skip the request and log a skip
					// message instead.
					;
				}

				String result = "";
				if (uri.isEmpty()) {
					result = "uri invalid, skip the UnRegister!";
				} else {
					HttpClient myClient = new DefaultHttpClient();
					HttpPost myPost = new HttpPost(uri);
					BasicResponseHandler myResp = new BasicResponseHandler();
					// Preset so that a ClientProtocolException, whose catch block assigns nothing,
					// still leaves a readable result.
					result = "ClientProtocolException!";
					try {
						result = myClient.execute(myPost, myResp);
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
						result = "IOException!";
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(GCMTAG, "UnRegister RegID (i.e all device) with result:"
						+ msg);
			}
		}.execute(regID, null, null);
	}


	/**
	 * Back asks whether to quit or keep running: quit tears everything down and kills the process,
	 * while the background choice only moves the task back, keeping camera connections and the
	 * ongoing notification alive. Other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.tips_warning))
					.setMessage(getText(R.string.txtChooseYourOption))
					.setPositiveButton(getText(R.string.txtExitModeQuit),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									quit();
								}
							})
					.setNegativeButton(getText(R.string.txtExitModeBackground),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									moveTaskToBack(true);
								}
							}).show();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Configuration cfg = getResources().getConfiguration();

		// horizontal
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	/**
	 * Each call builds a fresh focusable popup centred over R.id.main and keeps it in
	 * mInProgressWindow. Workers end it through notifyDestroyProgressDlg, which dismisses it on
	 * the handler thread.
	 */
	private void showProgress() {
		LayoutInflater mInflater = getLayoutInflater();
		View popupView = mInflater.inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation(findViewById(R.id.main), Gravity.CENTER,
				0, 0);
	}

	private void closeProgress() {
		if (mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String dev_uid;
		// For a new device, the camera and its DeviceInfo are appended together so both lists keep
		// the same index, and the camera connects right away. The device is added to memory here
		// only; the setup activity's extras supply its UID, nickname and credentials.
		if (requestCode == REQUEST_CODE_CAMERA_ADD) {
			switch (resultCode) {
				case RESULT_OK:
					Bundle extras = data.getExtras();
					String dev_nickname = extras.getString("dev_nickname");
					dev_uid = extras.getString("dev_uid");
					String view_acc = extras.getString("view_acc");
					String view_pwd = extras.getString("view_pwd");
					// Remembered so that updateDeviceStat can open Wi-Fi setup once this camera
					// first reports a connection.
					Direct_Setup_Wifi = extras.getBoolean("setup_wifi");

					Camera camera = new Camera(dev_uid, view_acc, view_pwd);
					DeviceInfo dev = new DeviceInfo(dev_uid, dev_nickname,
							view_acc, view_pwd, 0, 0, 0, MainActivity.this);
					DeviceList.add(dev);

					// A camera gets the push registration id only if one is already known; an
					// empty regid leaves it unset.
					if (!regid.isEmpty()) {
						camera.setDevRegID(regid);
					}
					camera.registerIOTCListener(this);
					camera.connect(dev_uid, view_acc, view_pwd);
					camera.LastAudioMode = 0;
					CameraList.add(camera);
					updateDeviceList();
					// Refreshes the ongoing notification text, which shows how many cameras are in
					// CameraList.
					updateNotification();
					break;
				case RESULT_CANCELED:
					break;
			}
		} else if (requestCode == REQUEST_CODE_CAMERA_VIEW) {
			switch (resultCode) {
				case RESULT_OK:
					Bundle extras = data.getExtras();
					dev_uid = extras.getString("dev_uid");

					// Refreshes the lists only when the UID returned by the video screen still
					// names a known device; the comparison ignores case.
					for (int i = 0; i < DeviceList.size(); i++) {
						if (dev_uid.equalsIgnoreCase(DeviceList.get(i).UID)) {
							updateDeviceList();
							break;
						}
					}

					break;
				case RESULT_CANCELED:
					break;
			}
		} else if (requestCode == REQUEST_CODE_CAMERA_EDIT) {
			switch (resultCode) {
				case RESULT_OK:
					updateDeviceList();
					break;
				case RESULT_CANCELED:
					break;
			}
		}
	}

	/**
	 * Called from worker threads; posting to the handler makes closeProgress and the list refresh
	 * run on the handler's thread instead of the worker.
	 */
	private void notifyDestroyProgressDlg() {
		Message hdlmsg = handler.obtainMessage();
		hdlmsg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(hdlmsg);
	}

	/**
	 * Runs the device popup action for selectedDevice and selectedCamera, which the row menu click
	 * or scroll gesture set beforehand. Video and audio need a connected channel and show a toast
	 * otherwise; the detection setting applies only to the admin account.
	 */
	private void popMenuHandle(int menuId) {
		Intent intent;
		Bundle extras;

		switch (menuId) {
			case POP_MENU_ID_VIDEO:
				if (!selectedCamera.isChannelConnected()) {
					toastMsg(getText(R.string.tip_not_connected));
					return;
				}

				extras = new Bundle();
				intent = new Intent();
				extras.putString("dev_uid", selectedDevice.UID);
				// HDview 0 picks the stream at /live/1/h264.sdp and any other value picks
				// /live/0/h264.sdp.
				if (selectedDevice.HDview == 0)
					extras.putString("stream_name", "/live/1/h264.sdp");
				else
					extras.putString("stream_name", "/live/0/h264.sdp");
				intent.putExtras(extras);
				intent.setClass(MainActivity.this, VideoScreenActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
				break;
			case POP_MENU_ID_AUDIO:
				if (!selectedCamera.isChannelConnected()) {
					toastMsg(getText(R.string.tip_not_connected));
					return;
				}

				extras = new Bundle();
				intent = new Intent();
				extras.putString("dev_uid", selectedDevice.UID);
				extras.putString("view_acc", selectedDevice.View_Account);
				extras.putString("view_pwd", selectedDevice.View_Password);
				extras.putString("dev_nickname", selectedDevice.NickName);
				intent.putExtras(extras);
				intent.setClass(this, AudioActivity.class);
				startActivity(intent);
				break;
			case POP_MENU_ID_MOTION:
				// The detection options are offered only to the admin account; any other account
				// name makes this choice do nothing.
				if (!selectedDevice.View_Account.equalsIgnoreCase("admin"))
					return;

				// Each configuration block is fetched only while its isValid flag is false; if
				// system info is still invalid after the fetch, the menu does nothing, since the
				// firmware version decides which dialog to show.
				if (selectedCamera.mUrlCfg.CameraCfg.SysInfo.isValid == false)
					selectedCamera.mUrlCfg.cmd_getSysInfo();
				if (selectedCamera.mUrlCfg.CameraCfg.SysInfo.isValid == false)
					return;
				// FirmwareVer is parsed as a double: below 6.0 the camera has separate motion and
				// voice switches, while 6.0 and above uses a single global alarm switch toggled in
				// the else branch.
				if (Double.valueOf(selectedCamera.mUrlCfg.CameraCfg.SysInfo.FirmwareVer) < 6.0) {
					boolean bHasVoice = false;
					int isVoiceOn = -1;
					int isMotionOn = -1;

					if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == false) {
						// Motion settings are read for window 1; the OK handlers set the same
						// window before reading again.
						selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;
						selectedCamera.mUrlCfg.cmd_getMotion();
					}
					if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == true)
						isMotionOn = selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable;
					if (selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid == false)
						selectedCamera.mUrlCfg.cmd_getSysFeature();

					// Voice detection is offered only when the feature block is valid and reports
					// a voicedetector count above zero; otherwise the dialog below offers only
					// motion on or off.
					if ((selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid == true) && (selectedCamera.mUrlCfg.CameraCfg.SysFeature.voicedetector > 0)) {
						bHasVoice = true;
						if (selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid == false)
							selectedCamera.mUrlCfg.cmd_getVoiceDetection();
						if (selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid == true)
							isVoiceOn = selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.enable;
					}

					// Maps the two current states onto the four choices, for example motion 1 and
					// voice 0 gives 1, "Only Motion". If either state could not be read (still
					// -1), nothing is pre-checked.
					if (bHasVoice) {
						if (isMotionOn == 1 && isVoiceOn == 1)
							DetectionOption = 0;
						else if (isMotionOn == 1 && isVoiceOn == 0)
							DetectionOption = 1;
						else if (isMotionOn == 0 && isVoiceOn == 1)
							DetectionOption = 2;
						else if (isMotionOn == 0 && isVoiceOn == 0)
							DetectionOption = 3;
						else
							DetectionOption = -1;

						new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(getText(R.string.txtChooseYourOption))
								.setSingleChoiceItems(
										new String[] { "Motion & Voice",
												"Only Motion", 
												"Only Voice", "Neither" },
										DetectionOption,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												DetectionOption = which;
											}
										})
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Decodes the chosen option back into two switches:
												// 0 turns both on, 1 only motion, 2 only voice and 3
												// neither. Each switch is written to the camera only
												// when it differs from the value read back.
												int isMotionOn = 0;
												int isVoiceOn = 0;
												if (DetectionOption == 0 || DetectionOption == 1)
													isMotionOn = 1;
												if (DetectionOption == 0 || DetectionOption == 2)
													isVoiceOn = 1;

												if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == false) {
													selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;
													selectedCamera.mUrlCfg.cmd_getMotion();
												}
												if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == true)
													if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable != isMotionOn) {
														selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable = isMotionOn;
														selectedCamera.mUrlCfg.cmd_setMotion();
													}

												if (selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid == false)
													selectedCamera.mUrlCfg.cmd_getSysFeature();

												if ((selectedCamera.mUrlCfg.CameraCfg.SysFeature.isValid == true) && (selectedCamera.mUrlCfg.CameraCfg.SysFeature.voicedetector > 0)) {
													if (selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid == false)
														selectedCamera.mUrlCfg.cmd_getVoiceDetection();
													if (selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid == true)
														if (selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.enable != isVoiceOn) {
															selectedCamera.mUrlCfg.CameraCfg.VoiceDetection.enable = isVoiceOn;
															selectedCamera.mUrlCfg.cmd_setVoiceDetection();
														}
												}
											}
										})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
					} else {
						// With no voice detector there are two choices: 0 means motion on and 1
						// means motion off; an unread motion state leaves nothing checked.
						if (isMotionOn == 1)
							DetectionOption = 0;
						else if (isMotionOn == 0)
							DetectionOption = 1;
						else
							DetectionOption = -1;

						new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(getText(R.string.txtChooseYourOption))
								.setSingleChoiceItems(
										new String[] { "Motion ON", "Motion OFF" },
										DetectionOption,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												DetectionOption = which;
											}
										})
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												int isMotionOn = 0;
												if (DetectionOption == 0)
													isMotionOn = 1;
												if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == false) {
													selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;
													selectedCamera.mUrlCfg.cmd_getMotion();
												}
												if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == true)
													if (selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable != isMotionOn) {
														selectedCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable = isMotionOn;
														selectedCamera.mUrlCfg.cmd_setMotion();
													}

											}
										})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
					}
				} else {
					// Stays -1 if the global switch cannot be read, in which case the dialog uses
					// the "turn off" wording, as it does when the alarm is on.
					int isAlarmOn = -1;
					if (selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid == false)
						selectedCamera.mUrlCfg.cmd_getGlobalOnOff();
					if (selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid == true)
						isAlarmOn = selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn;

					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getText(R.string.tips_warning))
							.setMessage(
									(isAlarmOn == 0) ? getText(R.string.tips_global_alarm_on) : getText(R.string.tips_global_alarm_off))
							.setPositiveButton(getText(R.string.ok),
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {

											showProgress();

											// The toggle runs off the UI thread while the progress
											// popup is up. The value is flipped only if the switch
											// was read successfully, and the progress popup is
											// closed either way.
											final Thread t = new Thread(
													new Runnable() {
														@Override
														public void run() {
															if (selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid == true) {
																selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn = (selectedCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn == 0) ? 1 : 0;
																selectedCamera.mUrlCfg.cmd_setGlobalOnOff();
															}
															notifyDestroyProgressDlg();
														}
													});
											t.start();
										}
									})
							.setNegativeButton(getText(R.string.cancel),
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
				break;
			case POP_MENU_ID_EDIT:
				extras = new Bundle();
				intent = new Intent();
				extras.putString("dev_uid", selectedDevice.UID);
				extras.putString("view_acc", selectedDevice.View_Account);
				extras.putString("view_pwd", selectedDevice.View_Password);
				extras.putString("dev_nickname", selectedDevice.NickName);
				intent.putExtras(extras);
				intent.setClass(this, EditDeviceActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CAMERA_EDIT);
				break;
			// On confirmation the device leaves both in-memory lists at once on the UI thread,
			// which keeps their indices aligned. File, push and database cleanup follows on a
			// worker, which still relies on selectedCamera and selectedDevice being unchanged.
			case POP_MENU_ID_REMOVE:
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getText(R.string.tips_warning))
						.setMessage(getText(R.string.tips_remove_camera_confirm))
						.setPositiveButton(getText(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {

										// Remove from the memory list
										selectedCamera.unregisterIOTCListener(MainActivity.this);
										CameraList.remove(selectedCamera);
										DeviceList.remove(selectedDevice);

										showProgress();

										final Thread t = new Thread(
												new Runnable() {
													@Override
													public void run() {
														removeSelectCamera();
														notifyDestroyProgressDlg();
													}
												});
										t.start();
									}
								})
						.setNegativeButton(getText(R.string.cancel),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).show();
				break;
		}
	}

	/**
	 * Builds the device-tab popup and stores it in the single shared mPopMenu, replacing whatever
	 * the previous tab installed. Each item dismisses the popup before running its action.
	 */
	private void initDevicePopMenu() {
		LayoutInflater mInflater = getLayoutInflater();
		View popupView = mInflater.inflate(R.layout.device_list_menu, null);
		LinearLayout layout = (LinearLayout) popupView
				.findViewById(R.id.menuVideo);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_VIDEO);
			}
		});

		layout = (LinearLayout) popupView.findViewById(R.id.menuAudio);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_AUDIO);
			}
		});

		layout = (LinearLayout) popupView.findViewById(R.id.menuMotion);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_MOTION);
			}
		});

		layout = (LinearLayout) popupView.findViewById(R.id.menuEdit);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_EDIT);
			}
		});

		layout = (LinearLayout) popupView.findViewById(R.id.menuRemove);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();
				popMenuHandle(POP_MENU_ID_REMOVE);
			}
		});
		mPopMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// Gives the popup a transparent background and disables its animation.
		mPopMenu.setBackgroundDrawable(new ColorDrawable(0));
		mPopMenu.setTouchable(true);
		mPopMenu.setAnimationStyle(-1);
	}

	/**
	 * Popup for the videos-and-photos tab: one entry opens locally saved media with the photo view
	 * preselected, the other opens media stored on the camera, both for selectedDevice.
	 */
	private void initPhotoVideoPopMenu() {
		LayoutInflater mInflater = getLayoutInflater();
		View popupView = mInflater.inflate(R.layout.video_photo_list_menu, null);
		LinearLayout layout = (LinearLayout) popupView
				.findViewById(R.id.menuLocal);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				Intent intent = new Intent();
				extras.putString("dev_uid", selectedDevice.UID);
				extras.putString("dev_nickname", selectedDevice.NickName);
				extras.putString("default_view", "photo");
				intent.putExtras(extras);
				intent.setClass(MainActivity.this, PhotoAndVideoViewActivity.class);
				startActivity(intent);
				mPopMenu.dismiss();
			}
		});
		layout = (LinearLayout) popupView.findViewById(R.id.menuRemote);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				Intent intent = new Intent();
				extras.putString("dev_uid", selectedDevice.UID);
				extras.putString("dev_nickname", selectedDevice.NickName);
				intent.putExtras(extras);
				intent.setClass(MainActivity.this, SdPhotoAndVideoViewActivity.class);
				startActivity(intent);
				mPopMenu.dismiss();
			}
		});

		mPopMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(0));
		mPopMenu.setTouchable(true);
		mPopMenu.setAnimationStyle(-1);
	}

	/**
	 * Popup for the alarm tab: one entry opens the event list after zeroing the device's
	 * fresh-event count in memory and in the database, the other blocks or resumes push events for
	 * the device.
	 */
	private void initAlarmPopMenu() {
		LayoutInflater mInflater = getLayoutInflater();
		View popupView = mInflater.inflate(R.layout.alarm_list_menu, null);
		LinearLayout layout = (LinearLayout) popupView
				.findViewById(R.id.menuEventList);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu.dismiss();

				Bundle extras = new Bundle();
				Intent intent = new Intent();
				if (selectedDevice.FreshEventCnt > 0)
					selectedDevice.FreshEventCnt = 0;
				// reset the fresh event count in the database too
				DatabaseManager manager = new DatabaseManager(MainActivity.this);
				manager.updateDeviceEventCntByUID(selectedDevice.UID, 0);

				extras.putString("dev_uid", selectedDevice.UID);
				extras.putString("dev_nickname", selectedDevice.NickName);
				intent.putExtras(extras);
				intent.setClass(MainActivity.this, EventListActivity.class);
				startActivity(intent);
			}
		});
		layout = (LinearLayout) popupView.findViewById(R.id.menuEdit);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mPopMenu.dismiss();

				// The push mask is true while events are blocked, so the dialog offers to resume
				// them. Resuming stores 0 and re-registers the device for push on a worker thread;
				// blocking stores 1 and unregisters it.
				if ( selectedCamera!= null ) {
					int msgID;
					if (selectedCamera.getPushMask() == true)
						msgID = R.string.tips_resume_events;
					else
						msgID = R.string.tips_block_events;

					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setMessage(msgID)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (selectedCamera.getPushMask() == true) {
										DatabaseManager manager = new DatabaseManager(MainActivity.this);
										manager.updatePushMaskByUID(selectedCamera.getUID(), 0);
										selectedCamera.setPushMask(false);
										updateDeviceList();
										new Thread(new Runnable() {
											@Override
											public void run() {
												selectedCamera.RegisterDevice(selectedCamera.getUID());
											}
										}).start();
									} else {
										DatabaseManager manager = new DatabaseManager(MainActivity.this);
										manager.updatePushMaskByUID(selectedCamera.getUID(), 1);
										selectedCamera.setPushMask(true);
										updateDeviceList();
										new Thread(new Runnable() {
											@Override
											public void run() {
												selectedCamera.UnRegisterDevice(selectedCamera.getUID());
											}
										}).start();
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User cancelled the dialog
								}
							});
					builder.show();
				}
			}
		});

		mPopMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(0));
		mPopMenu.setTouchable(true);
		mPopMenu.setAnimationStyle(-1);
	}

	/**
	 * The notifications are cancelled before anything else is torn down. Every camera is
	 * disconnected and detached from this listener before the library is shut down with
	 * Camera.uninit, and the process is then killed so no native session or static list survives.
	 */
	private void quit() {
		// need to destroy the notify first.
		stopOnGoingNotification();
		finish();
		for (Camera camera : CameraList) {
			camera.disconnect();
			camera.unregisterIOTCListener(MainActivity.this);
		}
		Camera.uninit();
		Camera.ClearVendorParams();

		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

	/**
	 * Adds each list's footer before setAdapter, because older ListView versions accept footers
	 * only before an adapter is set; updateDeviceList later adds or removes the footer depending
	 * on whether any cameras exist.
	 */
	private void intCameraListView() {
		devListView = (ListView) findViewById(R.id.lstCameraList);
		devListAdapter = new DeviceListAdapter(this);
		devListView.addFooterView(mAddDeviceView);
		devListView.setAdapter(devListAdapter);
	}

	private void intVideoPhotoListView() {
		videoPhotoListView = (ListView) findViewById(R.id.lstVideoAndPhotoList);
		videoPhotoListAdapter = new VideoPhotoListAdapter(this);
		videoPhotoListView.addFooterView(mNoDeviceTip);
		videoPhotoListView.setAdapter(videoPhotoListAdapter);
	}

	private void intAlarmListView() {
		alarmListView = (ListView) findViewById(R.id.lstAlarmList);
		alarmListAdapter = new AlarmListAdapter(this);
		alarmListView.addFooterView(mNoDeviceAlarmTip);
		alarmListView.setAdapter(alarmListAdapter);
	}

	/**
	 * Order matters here: the footer views must exist before the list views take them, the lists
	 * must be filled before the adapters first count rows, and setTabView must run before any row
	 * is touched, since it creates mPopMenu.
	 */
	private void setupView() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);

		panelCameraList = (LinearLayout) findViewById(R.id.panelCameraList);
		panelVideoAndPhotoList = (LinearLayout) findViewById(R.id.panelVideoAndPhotoList);
		panelAlarmList = (LinearLayout) findViewById(R.id.panelAlarmList);


		menuMYBrand = (LinearLayout) findViewById(R.id.menuMYBrand);
		menuMYBrand.setOnClickListener(menuMYBrandOnClickListener);
		menuVideoAndPhoto = (LinearLayout) findViewById(R.id.menuVideoAndPhoto);
		menuVideoAndPhoto.setOnClickListener(menuVideoAndPhotoOnClickListener);
		menuAlarm = (LinearLayout) findViewById(R.id.menuAlarm);
		menuAlarm.setOnClickListener(menuAlarmOnClickListener);

		ivMYBrand = (ImageView) findViewById(R.id.ivMYBrand);
		ivVideoAndPhoto = (ImageView) findViewById(R.id.ivVideoAndPhoto);
		ivAlarm = (ImageView) findViewById(R.id.ivAlarm);

		btnAddCamera = (Button) findViewById(R.id.btnAddCamera);
		btnAddCamera.setOnClickListener(btnAddCameraOnClickListener);
		txtTabTitle = (TextView) findViewById(R.id.txtTabTitle);
		btnAbout = (Button) findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(btnAboutOnClickListener);

		// The same no-device tip layout is inflated twice, because one view can serve as a footer
		// in only one list.
		mNoDeviceTip = getLayoutInflater().inflate(R.layout.no_device_tip, null);
		mNoDeviceTip.setOnClickListener(btnAddCameraOnClickListener);
		mNoDeviceAlarmTip = getLayoutInflater().inflate(R.layout.no_device_tip, null);
		mNoDeviceAlarmTip.setOnClickListener(btnAddCameraOnClickListener);

		mAddDeviceView = getLayoutInflater().inflate(R.layout.device_list_item_foot, null);
		mAddDeviceView.setOnClickListener(btnAddCameraOnClickListener);

		CamItemGestureDetector = new GestureDetector(context, new DevListGesture());

		initCameraList();
		intCameraListView();
		intVideoPhotoListView();
		intAlarmListView();
		updateDeviceList();

		setTabView(VIEW_MY_CAMERA);

		// With no stored cameras, the user is offered the hardware setup guide right away; its
		// result returns through REQUEST_CODE_CAMERA_ADD like the add button.
		if (CameraList.size() == 0) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_add)
					.setTitle(getText(R.string.txtTips))
					.setMessage(getText(R.string.txtAddCameraTip))
					.setPositiveButton(getText(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(MainActivity.this,
											SetupGuideHwActivity.class);
									startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
								}
							})
					.setNegativeButton(getText(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	/**
	 * Static helper that shows a one-button alert in any context; the button only closes the
	 * dialog.
	 */
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);

		dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dlgBuilder.setTitle(title);
		dlgBuilder.setMessage(message);
		dlgBuilder
				.setPositiveButton(
						btnTitle,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {

							}
						}).show();
	}

	/**
	 * Rebuilds both lists from the device table, reading columns by their position in the
	 * projection. The event_mask column becomes the camera's push mask, with any nonzero value
	 * meaning blocked. Every camera is registered with this listener and starts connecting before
	 * the notification text is updated.
	 */
	private void initCameraList() {
		DatabaseManager manager = new DatabaseManager(this);
		SQLiteDatabase db = manager.getReadableDatabase();
		Cursor cursor = db.query("device", new String[] {
						"dev_uid", "dev_nickname", "view_acc", "view_pwd", "event_mask", "hd_viewing", "fresh_event" }, null, null, null,
				null, null);

		// Both lists are cleared before loading, so a repeated call does not duplicate devices.
		DeviceList.clear();
		CameraList.clear();

		while (cursor.moveToNext()) {
			String dev_uid = cursor.getString(0);
			String dev_nickname = cursor.getString(1);
			String view_acc = cursor.getString(2);
			String view_pwd = cursor.getString(3);
			int mask_push = cursor.getInt(4);
			int hd_viewing = cursor.getInt(5);
			int fresh_event_cnt = cursor.getInt(6);

			Camera camera = new Camera(dev_uid, view_acc, view_pwd);
			DeviceInfo dev = new DeviceInfo(dev_uid, dev_nickname, view_acc,
					view_pwd, mask_push, hd_viewing, fresh_event_cnt, MainActivity.this);
			camera.setPushMask((mask_push != 0) ? true : false);
			DeviceList.add(dev);

			// A camera gets the push registration id only when one is already known at load time;
			// a registration that finishes later does not reach cameras loaded here.
			if (!regid.isEmpty()) {
				camera.setDevRegID(regid);
			}
			camera.registerIOTCListener(this);
			camera.connect(dev_uid, view_acc, view_pwd);
			camera.LastAudioMode = 0;
			CameraList.add(camera);
		}

		cursor.close();
		db.close();

		updateNotification();
	}

	/**
	 * Runs on a worker thread after the device has already left both lists. The camera is
	 * unregistered from push and disconnected first, then its files and database rows are deleted.
	 */
	private void removeSelectCamera() {
		selectedCamera.UnRegisterDevice(selectedCamera.getUID());
		selectedCamera.disconnect();

		// 1. Remove all saved images of the camera
		DatabaseManager manager = new DatabaseManager(this);
		SQLiteDatabase db = manager.getReadableDatabase();
		Cursor cursor = db.query("snapshot", new String[] { "dev_uid", "file_path", "is_video" },
				"dev_uid = ?", new String[] { selectedDevice.UID }, null, null, null);

		// Deletes each saved file recorded for this device; a video also has its ".jpg" thumbnail
		// beside it, for example clip.mp4 and clip.mp4.jpg.
		while (cursor.moveToNext()) {
			String file_path = cursor.getString(1);
			int is_video = cursor.getInt(2);

			// Remove the file
			File file = new File(file_path);
			if (file.exists()) {
				file.delete();
			}

			// Remove the thumbnail of the video file
			if (is_video != 0) {
				File file_1 = new File(file_path + ".jpg");
				if (file_1.exists()) {
					file_1.delete();
				}
			}
		}
		cursor.close();
		db.close();

		// 2. Remove current snapshot image
		String thumbFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ getText(R.string.app_name).toString() + "/"
				+ selectedDevice.UID + "/" + selectedDevice.UID + ".jpg";
		File file = new File(thumbFileName);
		if (file.exists()) {
			file.delete();
		}

		// 3. Remove all records in snapshot table
		manager.removeSnapshotByUID(selectedDevice.UID);

		// 4. Remove the device record in device table
		manager.removeDeviceByUID(selectedDevice.UID);

		// 5. Remove the all event records of the camera
		manager.removeAllEvents(selectedDevice.UID);
	}

	/**
	 * When there are no cameras, each list shows its footer, which opens the add flow; the footer
	 * count check stops a repeated call from adding it twice. Otherwise the footers are removed.
	 * The redraw itself goes through the handler.
	 */
	private void updateDeviceList() {
		if (CameraList.size() == 0) {
			if (devListView.getFooterViewsCount() == 0) {
				devListView.addFooterView(mAddDeviceView);
			}
			if (videoPhotoListView.getFooterViewsCount() == 0) {
				videoPhotoListView.addFooterView(mNoDeviceTip);
			}
			if (alarmListView.getFooterViewsCount() == 0) {
				alarmListView.addFooterView(mNoDeviceAlarmTip);
			}
		} else {
			devListView.removeFooterView(mAddDeviceView);
			videoPhotoListView.removeFooterView(mNoDeviceTip);
			alarmListView.removeFooterView(mNoDeviceAlarmTip);
		}
		notifyUpdateDeviceList();
	}

	/**
	 * With no cameras the text is the app-running string formatted with the app name; otherwise it
	 * is formatted with the camera count, for example 3.
	 */
	private void updateNotification() {
		String notify;

		if (CameraList.size() == 0) {
			notify = String.format(getText(R.string.ntfAppRunning).toString(),
					getText(R.string.app_name).toString());
		} else {
			notify = String.format(getText(R.string.ntfCameraRunning).toString(), CameraList.size());
		}
		startOnGoingNotification(notify);
	}

	/**
	 * Posts an ongoing notification under id 0 whose tap brings this activity back as single-top.
	 * Any exception while building or posting is only printed, so the caller never fails.
	 */
	private void startOnGoingNotification(String Text) {
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(intent);
			builder.setOngoing(true);
			builder.setContentTitle(getText(R.string.app_name));
			builder.setContentText(Text);
			builder.setSmallIcon(R.drawable.app_logo);

			Notification notification = builder.build();
			NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nfm.notify(0, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the ongoing notification (id 0) and the push notification posted under
	 * GcmIntentService.NOTIFICATION_ID.
	 */
	private void stopOnGoingNotification() {
		NotificationManager nfm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nfm.cancel(0);
		nfm.cancel(GcmIntentService.NOTIFICATION_ID);
	}



	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel, long bitRate, int frameRate, int frameCount) {
	}

	@Override
	public void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp) {
	}

	// Forwards the camera connection state to the UI handler
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// The UID travels in the bundle under "requestDevice" and the connection state becomes
		// msg.what, which the handler passes to updateDeviceStat.
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", camera.getUID());

		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);

		handler.sendMessage(msg);
	}



	// Forwards the channel connection state to the UI handler
	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {
		// Same as receiveSessionInfo, plus the channel number; the handler passes only the UID and
		// result code to updateDeviceStat.
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", camera.getUID());
		bundle.putInt("sessionChannel", sessionChannel);

		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);

		handler.sendMessage(msg);
	}

	/**
	 * Fetches pending push events from the server and stores them, doing nothing when no
	 * registration id is known. The request token is built like the one in UnRegisterRegID but
	 * from the device token and a fixed ID of 0, hashed with SHA-1, and sent to andpoll.php.
	 */
	private void PollEvents(final String DevTk) {
		if(!DevTk.isEmpty()) {
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
				String serverurl = Camera.GetVendorParams(Camera.SERVER_URL_INDEX);
				String appstr = context.getPackageName();

				String token = "robin" + appstr + "lo" + params[0]
						+ "tamsin0";
				String uri = "";
				try {
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					md.update(token.getBytes());
					byte bDigest[] = md.digest();
					uri = serverurl + "andpoll.php?APP=" + appstr + "&Dev="
							+ params[0] + "&ID=0&TK="
							+ convertToHexString(bDigest);
				} catch (NoSuchAlgorithmException e) {
				}

				String result = "";
				if (uri.isEmpty()) {
					result = "uri invalid, skip the poll!";
				} else {
					HttpClient myClient = new DefaultHttpClient();
					HttpPost myPost = new HttpPost(uri);
					BasicResponseHandler myResp = new BasicResponseHandler();
					result = "ClientProtocolException!";
					try {
						result = myClient.execute(myPost, myResp);
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
						result = "IOException!";
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Parsing runs here on the main thread because it updates DeviceList and refreshes
				// the lists.
				DatabaseManager manager = new DatabaseManager(MainActivity.this);

				String[] lines = msg.split("\r\n|\r|\n");
				if(lines.length < 2){
					Log.i(GCMTAG, "Poll result seems wrong" + msg);
				}else{
					if(lines[0].indexOf("msgCnt=") >= 0){
						int startpos, endpos;
						int ntfType;
						String ntfUID;
						String ntfTStamp;
						String ntfMsg;
						Log.i(GCMTAG, "Poll back " + lines[0]);
						for (int lineIdx =1; lineIdx < lines.length; lineIdx++ ){
							// An event line has the form #NOTIF#=type##UID##timestamp##message##,
							// and every field, the last included, must be followed by "##". For
							// example #NOTIF#=3##CAM1##ts##Motion## yields type 3, UID CAM1,
							// timestamp "ts" and message "Motion".
							if ( lines[lineIdx].indexOf("#NOTIF#=") >= 0){
								startpos = lines[lineIdx].indexOf("#NOTIF#=") + "#NOTIF#=".length();
								endpos = lines[lineIdx].indexOf("##");
								ntfType = Integer.parseInt(lines[lineIdx].substring(startpos,endpos));

								startpos=endpos+"##".length();
								endpos = lines[lineIdx].indexOf("##", startpos);
								ntfUID = lines[lineIdx].substring(startpos,endpos);

								startpos=endpos+"##".length();
								endpos = lines[lineIdx].indexOf("##", startpos);
								ntfTStamp = lines[lineIdx].substring(startpos,endpos);

								startpos=endpos+"##".length();
								endpos = lines[lineIdx].indexOf("##", startpos);
								ntfMsg = lines[lineIdx].substring(startpos,endpos);
								manager.addEvent(ntfUID,ntfTStamp,ntfMsg,ntfType);

								// Bumps the unread count of the first device whose UID matches,
								// ignoring case, and saves it; an event for an unknown UID is
								// stored but counted nowhere.
								for ( int devidx = 0 ; devidx < DeviceList.size(); devidx++){
									if(DeviceList.get(devidx).UID.equalsIgnoreCase(ntfUID)){
										DeviceInfo dev = DeviceList.get(devidx);
										dev.FreshEventCnt++;
										manager.updateDeviceEventCntByUID(ntfUID, (int)dev.FreshEventCnt);
										break;
									}
								}
							}
						}
						updateDeviceList();
					}else{
						Log.i(GCMTAG, "Poll result does not has msgCnt");
					}
				}
			}
		}.execute(DevTk, null, null);
		}
	}

	// *********************************************************************
	// *
	// * Internal class & Function for the display of devices
	// *
	// *********************************************************************

	private void notifyUpdateDeviceList() {
		// Message-only refresh; the handler calls notifyDataSetChanged on all three adapters, so
		// this is also the way for worker threads to refresh.
		Message hdlmsg = handler.obtainMessage();
		hdlmsg.what = HANDLE_MESSAGE_REFRESH_LIST;
		handler.sendMessage(hdlmsg);
	}

	/**
	 * Counts push notifications received since the last resume; onResume resets it and polls when
	 * it is nonzero.
	 */
	private static int pendingNotif = 0;

	/**
	 * Static so the push path can raise the count without an activity instance; returns the new
	 * count, for example 1 after the first call.
	 */
	public static int receiveNotification() {
		pendingNotif += 1;
		return pendingNotif;
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		// The IO control type becomes msg.what. Unless it equals one of the private handler codes,
		// it reaches updateDeviceStat, where it matches no case and only redraws the camera list.
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", camera.getUID());
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putByteArray("data", data);

		Message msg = handler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}



	/**
	 * Looks up the device and camera by UID, ignoring case, in both lists separately, then reacts
	 * to the state: a wrong password disconnects the camera, and the first connection after a
	 * Wi-Fi setup request opens Wi-Fi configuration. Any other code only redraws the camera list.
	 * If either lookup fails, it just logs.
	 */
	private void updateDeviceStat(String dev_UID, int message) {
		DeviceInfo device = null;
		Camera camera = null;
		int i;

		for (i = 0; i < DeviceList.size(); i++) {
			if (DeviceList.get(i).UID.equalsIgnoreCase(dev_UID)) {
				device = DeviceList.get(i);
				break;
			}
		}

		for (i = 0; i < CameraList.size(); i++) {
			if (CameraList.get(i).getUID().equalsIgnoreCase(dev_UID)) {
				camera = CameraList.get(i);
				break;
			}
		}

		if ((camera != null) && (device != null)) {
			switch (message) {
				case Camera.CONNECTION_STATE_WRONG_PASSWORD:
					camera.disconnect();
					break;

				case Camera.CONNECTION_STATE_CONNECTED:
					if (Direct_Setup_Wifi == true) {
						Direct_Setup_Wifi = false;
						Bundle extras = new Bundle();
						extras.putString("dev_uid", camera.getUID());
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, CfgWifiSettingActivity.class);
						intent.putExtras(extras);
						startActivity(intent);
					}

					break;

				default:
					break;
			}
			devListAdapter.notifyDataSetChanged();
		} else {
			log_err("updateDeviceStat:" + dev_UID + "-" + message);
		}
	}

	/**
	 * Attached to every row of all three lists; it remembers the touched row so DevListGesture can
	 * read that row's position tag.
	 */
	private class DevListOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			capGestureView = v;
			return CamItemGestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * Reads the row position from the tag that getView stores on the uid view. The bounds check
	 * drops gestures on a row whose index is no longer in both lists. Returning false leaves the
	 * event to other handlers.
	 */
	private class DevListGesture extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int pos = (Integer) capGestureView.findViewById(R.id.uid).getTag();
			if (DeviceList.size() <= pos || CameraList.size() <= pos) {
				return false;
			}
			selectedDevice = DeviceList.get(pos);
			selectedCamera = CameraList.get(pos);

			// Any scroll on a row opens the current tab's popup for that row, placed to its right
			// and shifted up by the row's height.
			mPopMenu.showAsDropDown(capGestureView, capGestureView.getWidth(), -capGestureView.getHeight());

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int pos = (Integer) capGestureView.findViewById(R.id.uid).getTag();
			if (DeviceList.size() <= pos || CameraList.size() <= pos) {
				return false;
			}
			DeviceInfo seldev = DeviceList.get(pos);
			Camera selcam = CameraList.get(pos);

			Bundle extras;
			Intent intent;

			// A confirmed single tap acts by tab: the camera tab opens live video when the channel
			// is connected, the media tab opens media stored on the camera, and the alarm tab
			// clears the unread count and opens the event list.
			switch (curTabIndex) {
				case VIEW_MY_CAMERA:
					if (!selcam.isChannelConnected()) {
						toastMsg(getText(R.string.tip_not_connected));
						return false;
					}

					extras = new Bundle();
					intent = new Intent();
					extras.putString("dev_uid", seldev.UID);
					if (seldev.HDview == 0)
						extras.putString("stream_name", "/live/1/h264.sdp");
					else
						extras.putString("stream_name", "/live/0/h264.sdp");
					intent.putExtras(extras);
					intent.setClass(MainActivity.this, VideoScreenActivity.class);
					startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
					break;
				case VIEW_PHOTO_VIDEO:
					extras = new Bundle();
					intent = new Intent();
					extras.putString("dev_uid", seldev.UID);
					extras.putString("dev_nickname", seldev.NickName);
					intent.putExtras(extras);
					intent.setClass(MainActivity.this, SdPhotoAndVideoViewActivity.class);
					startActivity(intent);
					break;
				case VIEW_ALARM:
					if (seldev.FreshEventCnt > 0)
						seldev.FreshEventCnt = 0;
					// also reset the fresh event count in the database
					DatabaseManager manager = new DatabaseManager(MainActivity.this);
					manager.updateDeviceEventCntByUID(seldev.UID, 0);

					extras = new Bundle();
					intent = new Intent();
					extras.putString("dev_uid", seldev.UID);
					extras.putString("dev_nickname", seldev.NickName);
					intent.putExtras(extras);
					intent.setClass(MainActivity.this, EventListActivity.class);
					startActivity(intent);
					break;
			}
			return false;
		}
	}

	/**
	 * Indices of VIEW_NUMBER or above fall back to the camera tab. The tab's popup is rebuilt into
	 * mPopMenu, so the shared popup always matches the visible tab.
	 */
	private void setTabView(int index) {
		if (index >= VIEW_NUMBER) {
			index = VIEW_MY_CAMERA;
		}
		txtTabTitle.setText(TITLE_ID[index]);

		if (index == VIEW_MY_CAMERA) {
			btnAddCamera.setVisibility(View.VISIBLE);
			btnAbout.setVisibility(View.VISIBLE);
		} else {
			btnAddCamera.setVisibility(View.GONE);
			btnAbout.setVisibility(View.GONE);
		}

		if (index == VIEW_MY_CAMERA) {
			initDevicePopMenu();
		}
		else if (index == VIEW_PHOTO_VIDEO) {
			initPhotoVideoPopMenu();
		}
		else if (index == VIEW_ALARM) {
			initAlarmPopMenu();
		}



		// For each tab, 0 selects the highlighted colour and icon and 1 the normal ones. For
		// example, index 2 yields id_idx {1, 1, 0} and only the alarm panel visible.
		int[] id_idx = { 1, 1, 1 };
		int[] visible = { View.GONE, View.GONE, View.GONE };
		for (int i = 0; i < VIEW_NUMBER; i++)
			if (i == index) {
				id_idx[i] = 0;
				visible[i] = View.VISIBLE;
			}

		panelCameraList.setVisibility(visible[0]);
		panelVideoAndPhotoList.setVisibility(visible[1]);
		panelAlarmList.setVisibility(visible[2]);

		menuMYBrand.setBackgroundColor(Color.parseColor("#" + BACKGROUND_COLOR_ID[id_idx[0]]));
		menuVideoAndPhoto.setBackgroundColor(Color.parseColor("#" + BACKGROUND_COLOR_ID[id_idx[1]]));
		menuAlarm.setBackgroundColor(Color.parseColor("#" + BACKGROUND_COLOR_ID[id_idx[2]]));

		ivMYBrand.setImageResource(MENU_RES_ID[0][id_idx[0]]);
		ivVideoAndPhoto.setImageResource(MENU_RES_ID[1][id_idx[1]]);
		ivAlarm.setImageResource(MENU_RES_ID[2][id_idx[2]]);

		curTabIndex = index;
	}

	/**
	 * Tab Menu onClick Listener
	 */
	private View.OnClickListener menuMYBrandOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setTabView(VIEW_MY_CAMERA);
		}
	};
	/**
	 * Switching to this tab also starts a background query of how many files each connected camera
	 * holds on its storage.
	 */
	private View.OnClickListener menuVideoAndPhotoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setTabView(VIEW_PHOTO_VIDEO);
			getRemotMediaFileCnt();
		}
	};
	private View.OnClickListener menuAlarmOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setTabView(VIEW_ALARM);
		}
	};
	/**
	 * Shared by the add button and all three footers; at CAMERA_MAX_LIMITS cameras it shows a
	 * toast instead of opening setup.
	 */
	private View.OnClickListener btnAddCameraOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (CameraList.size() < CAMERA_MAX_LIMITS) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SetupGuideChoiceActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);

			} else {
				String strMsg = getText(R.string.txtExceedMaxDeviceNumber).toString();
				toastMsg(strMsg);
			}
		}
	};
	/**
	 * Shows the version name, or an empty string if the package lookup fails. The dialog's quit
	 * button ends the app through quit(); when Play Services were unusable, a second warning
	 * dialog follows.
	 */
	private View.OnClickListener btnAboutOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String ver = "";
			try {
				ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
			}
			AboutDialog dlg = new AboutDialog(MainActivity.this,
					getText(R.string.dialog_AboutMe).toString(), ver);

			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.txtQuit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							quit();
						}
					});
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
			if (!gcmOk) {
				new AlertDialog.Builder(MainActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getText(R.string.tips_warning))
						.setMessage(getText(R.string.common_google_play_services_unsupported_text))
						.setPositiveButton(getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
									}
								}).show();
			}
		}
	};





	// *********************************************************************
	// *
	// * Internal class for the adapter of Device list
	// *
	// *********************************************************************
	private class DeviceListAdapter extends BaseAdapter {

		/**
		 * Adapter for the camera tab: rows come from DeviceList, and each row's connection state
		 * is read from the CameraList entry at the same position.
		 */
		private LayoutInflater mInflater;

		public DeviceListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return DeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return DeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Disabled rows get no ListView click or selection handling; taps and scrolls reach
		 * DevListOnTouchListener instead.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * Recycled rows keep their listeners, so the position is stored on the uid view at every
		 * bind and read back by the menu click and the gesture code. updSnapshot(2) returning
		 * non-null means dev.Snapshot can be shown.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceInfo dev = DeviceList.get(position);
			Camera cam = CameraList.get(position);
			if (dev == null || cam == null)
				return null;

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.device_list_item, null);
				convertView.setOnTouchListener(new DevListOnTouchListener());

				holder = new ViewHolder();
				holder.snapImg = (ImageView) convertView.findViewById(R.id.snapImg);
				holder.nickName = (TextView) convertView.findViewById(R.id.nickName);
				holder.uid = (TextView) convertView.findViewById(R.id.uid);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.statusImg = (ImageView) convertView.findViewById(R.id.statusImg);
				holder.menuImg = (ImageView) convertView.findViewById(R.id.menuImg);

				holder.deviceMenu = (RelativeLayout) convertView.findViewById(R.id.deviceMenu);
				final View lv = convertView;
				holder.deviceMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) lv.findViewById(R.id.uid).getTag();

						// The lists may have shrunk since this row was bound
						if ((!(DeviceList.size() <= pos)) && (!(CameraList.size() <= pos))) {
							selectedDevice = DeviceList.get(pos);
							selectedCamera = CameraList.get(pos);
						}

						mPopMenu.showAsDropDown(lv,
								lv.getWidth(), -lv.getHeight());
					}
				});
				holder.cameraInfo = (LinearLayout) convertView.findViewById(R.id.cameraInfo);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null)
				return null;

			if ((dev.updSnapshot(2)) != null) {
				holder.snapImg.setImageBitmap(dev.Snapshot);
			} else {
				holder.snapImg.setImageResource(R.drawable.no_snapshot);
			}


			holder.nickName.setText(dev.NickName);
			if (dev.FreshEventCnt > 0) {
				holder.nickName.setTextColor(Color.RED);
			} else {
				holder.nickName.setTextColor(Color.BLACK);
			}
			holder.uid.setText(dev.UID);
			holder.uid.setTag(Integer.valueOf(position));

			String strStatus = "";
			// Status text is stored in dev.Status. While connecting with a channel already open,
			// the earlier text is kept. A connected session without an open channel is shown as a
			// failed connection.
			switch (cam.getConnectStat()) {
				case Camera.CONNECTION_STATE_CONNECTING:
					if (!cam.isChannelConnected())
						dev.Status = getText(R.string.connstus_connecting).toString();
					break;
				case Camera.CONNECTION_STATE_CONNECTED:
					if (cam.isChannelConnected())
						dev.Status = getText(R.string.connstus_connected).toString();
					else
						dev.Status = getText(R.string.connstus_connection_failed).toString();
					break;
				case Camera.CONNECTION_STATE_DISCONNECTED:
					strStatus = getText(R.string.connstus_disconnect).toString();
					dev.Status = strStatus;
					break;
				case Camera.CONNECTION_STATE_CONNECT_FAILED:
					dev.Status = getText(R.string.connstus_connection_failed).toString();
					break;
				case Camera.CONNECTION_STATE_WRONG_PASSWORD:
					strStatus = getText(R.string.connstus_wrong_password).toString();
					dev.Status = strStatus;
					break;
				case Camera.CONNECTION_STATE_NETWORK_UNREACHABLE:
					strStatus = getText(R.string.connstus_network_unreachable).toString();
					dev.Status = strStatus;
					break;
				case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
					strStatus = getText(R.string.connstus_unknown_device).toString();
					dev.Status = strStatus;
					break;
				default:
					if (cam.isChannelConnected())
						dev.Status = getText(R.string.connstus_connected).toString();
					else
						dev.Status = getText(R.string.connstus_connection_failed).toString();
					break;
			}

			holder.status.setText(dev.Status);
			// The icon follows only the session state: connected, connecting, or the failed image
			// for every other state.
			if (cam.getConnectStat() == Camera.CONNECTION_STATE_CONNECTED) {
				holder.statusImg.setImageResource(R.drawable.connected);
			} else if (cam.getConnectStat() == Camera.CONNECTION_STATE_CONNECTING) {
				holder.statusImg.setImageResource(R.drawable.connecting);
			} else {
				holder.statusImg.setImageResource(R.drawable.connect_failed);
			}

			return convertView;
		}

		public final class ViewHolder {
			public ImageView snapImg;
			public TextView nickName;
			public TextView uid;
			public TextView status;
			public ImageView statusImg;
			public ImageView menuImg;
			public RelativeLayout deviceMenu;
			public LinearLayout cameraInfo;
		}
	}


	/**
	 * Adapter for the alarm tab; a masked camera shows a red "OFF", otherwise the row shows its
	 * unread event count from the database.
	 */
	private class AlarmListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AlarmListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return DeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return DeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Counts event rows for the UID whose isnew column is nonzero, opening and closing the
		 * database on each call; an empty UID returns 0 without a query.
		 */
		private int QueryDBEventsCnt(String UID){
			int cnt=0;

			if(UID.isEmpty()) return cnt;

			DatabaseManager manager = new DatabaseManager(MainActivity.this);
			SQLiteDatabase db = manager.getReadableDatabase();
			Cursor cursor = db.query("event", new String[] { "dev_uid", "timestamp", "msg", "ntftype", "isnew" },
					"dev_uid = ?", new String[] { UID }, null, null, "timestamp DESC");
			while (cursor.moveToNext()) {
				int ntfIsnew = cursor.getInt(4);
				if (ntfIsnew != 0) cnt++;
			}

			cursor.close();
			db.close();

			return cnt;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceInfo dev = DeviceList.get(position);
			Camera cam = CameraList.get(position);

			if (dev == null || cam == null)
				return null;

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.alarm_list, null);
				convertView.setOnTouchListener(new DevListOnTouchListener());

				holder = new ViewHolder();
				holder.snapImg = (ImageView) convertView.findViewById(R.id.snapImg);
				holder.nickName = (TextView) convertView.findViewById(R.id.nickName);
				holder.uid = (TextView) convertView.findViewById(R.id.uid);
				holder.alarmCnt = (TextView) convertView.findViewById(R.id.txtAlarmCnt);

				holder.deviceMenu = (RelativeLayout) convertView.findViewById(R.id.deviceMenu);
				final View lv = convertView;
				holder.deviceMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) lv.findViewById(R.id.uid).getTag();

						selectedDevice = DeviceList.get(pos);
						selectedCamera = CameraList.get(pos);
						mPopMenu.showAsDropDown(lv, lv.getWidth(), -lv.getHeight());
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null)
				return null;

			if (( dev.updSnapshot(2)) != null) {
				holder.snapImg.setImageBitmap(dev.Snapshot);
			} else {
				holder.snapImg.setImageResource(R.drawable.no_snapshot);
			}



			holder.nickName.setText(dev.NickName);
			if (dev.FreshEventCnt > 0) {
				holder.nickName.setTextColor(Color.RED);
			} else {
				holder.nickName.setTextColor(Color.BLACK);
			}

			holder.uid.setText(dev.UID);
			holder.uid.setTag(Integer.valueOf(position));
			// Check if push masked
			if(cam.getPushMask() == true){
				holder.alarmCnt.setTextColor(Color.RED);
				holder.alarmCnt.setText("OFF");
			}else{
				holder.alarmCnt.setTextColor(Color.BLACK);
				holder.alarmCnt.setText(Integer.toString(QueryDBEventsCnt(dev.UID)));
			}
			return convertView;
		}

		public final class ViewHolder {
			public ImageView snapImg;
			public TextView nickName;
			public TextView uid;
			public RelativeLayout deviceMenu;
			public TextView alarmCnt;
		}
	}


	/**
	 * Adapter for the media tab, showing per device the number of locally saved snapshots and the
	 * number of files on the camera's storage.
	 */
	private class VideoPhotoListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public VideoPhotoListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return DeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return DeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceInfo dev = DeviceList.get(position);
			Camera cam = CameraList.get(position);
			if (dev == null || cam == null)
				return null;

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_photo_list, null);
				convertView.setOnTouchListener(new DevListOnTouchListener());

				holder = new ViewHolder();
				holder.snapImg = (ImageView) convertView.findViewById(R.id.snapImg);
				holder.nickName = (TextView) convertView.findViewById(R.id.nickName);
				holder.uid = (TextView) convertView.findViewById(R.id.uid);
				holder.localCnt = (TextView) convertView.findViewById(R.id.txtLocalCnt);
				holder.sdCnt = (TextView) convertView.findViewById(R.id.txtSdCnt);
				holder.menuImg = (ImageView) convertView.findViewById(R.id.menuImg);

				holder.deviceMenu = (RelativeLayout) convertView.findViewById(R.id.deviceMenu);
				final View lv = convertView;
				holder.deviceMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) lv.findViewById(R.id.uid).getTag();
						selectedDevice = DeviceList.get(pos);
						selectedCamera = CameraList.get(pos);

						mPopMenu.showAsDropDown(lv, lv.getWidth(), -lv.getHeight());
					}
				});

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null)
				return null;

			if (( dev.updSnapshot( 2 )) != null) {
				holder.snapImg.setImageBitmap(dev.Snapshot);
			} else {
				holder.snapImg.setImageResource(R.drawable.no_snapshot);
			}


			holder.nickName.setText(dev.NickName);
			if (dev.FreshEventCnt > 0) {
				holder.nickName.setTextColor(Color.RED);
			} else {
				holder.nickName.setTextColor(Color.BLACK);
			}
			holder.uid.setText(dev.UID);
			holder.uid.setTag(Integer.valueOf(position));

			// The local count is read from the database only while external storage is mounted;
			// otherwise the row shows "N.A.".
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				DatabaseManager manager = new DatabaseManager(MainActivity.this);
				Long cnt = manager.CountSnapshotByUID(dev.UID);
				holder.localCnt.setText(cnt.toString());
			} else {
				holder.localCnt.setText("N.A.");
			}

			// remoteFileCnt is filled in by getRemotMediaFileCnt; a negative value means the count
			// is unknown or could not be read.
			if (dev.remoteFileCnt >= 0) {
				holder.sdCnt.setText(String.valueOf(dev.remoteFileCnt));
			} else {
				holder.sdCnt.setText("N.A.");
			}

			return convertView;
		}

		public final class ViewHolder {
			public ImageView snapImg;
			public TextView nickName;
			public TextView uid;
			public TextView localCnt;
			public TextView sdCnt;
			public RelativeLayout deviceMenu;
			public ImageView menuImg;
		}
	}

	/**
	 * Works on snapshot copies of both lists, so changes made while it runs do not affect the
	 * loop. Each connected camera is queried on one background thread; a failed or invalid reply
	 * sets -1, and cameras that are not connected keep their last count. A single refresh is
	 * posted at the end, and the return value is always 0.
	 */
	public int getRemotMediaFileCnt() {
		final List<Camera> cameras = new ArrayList<Camera>(CameraList);
		final List<DeviceInfo> devices = new ArrayList<DeviceInfo>(DeviceList);
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < cameras.size(); i++) {
					Camera camera = cameras.get(i);
					if (camera.isChannelConnected()) {
						boolean result = camera.mUrlCfg.cmd_getStorageFileCount();
						for (DeviceInfo dev: devices ) {
							if (camera.getUID().equalsIgnoreCase(dev.UID)) {
								if (result &&
										camera.mUrlCfg.CameraCfg.StorageFileCount.isValid) {
									dev.remoteFileCnt = camera.mUrlCfg.CameraCfg.StorageFileCount.count;
								} else {
									dev.remoteFileCnt = -1;
								}
								break;
							}
						}
					}
				}
				notifyUpdateDeviceList();
			}
		}).start();
		return 0;
	}



	/**
	 * Created while the activity is constructed, so it handles messages on the main thread. The
	 * three private codes handle quitting, redrawing all lists, and closing the progress popup
	 * followed by a full refresh; every other code carries a camera UID in its bundle and goes to
	 * updateDeviceStat.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == (HANDLE_MESSAGE_QUIT)) {
				MainActivity.this.finish();
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
			} else if (msg.what == (HANDLE_MESSAGE_REFRESH_LIST)) {
				devListAdapter.notifyDataSetChanged();
				videoPhotoListAdapter.notifyDataSetChanged();
				alarmListAdapter.notifyDataSetChanged();
			} else if (msg.what == DESTORY_PROGRESS_MESSAGE) {
				closeProgress();
				// Runs after a worker finishes a removal or an alarm toggle, so the footers and
				// the camera count in the notification catch up with the lists.
				updateDeviceList();
				updateNotification();

				// temp, force refresh the list
				panelCameraList.setVisibility(LinearLayout.GONE);
				panelCameraList.setVisibility(LinearLayout.VISIBLE);


			} else {
				Bundle bundle = msg.getData();
				String requestDevice = bundle.getString("requestDevice");
				updateDeviceStat(requestDevice, msg.what);
				super.handleMessage(msg);
			}
		}
	};

}
