/*
 * Reads and changes a camera's microphone and speaker volume, privacy mode, authentication mode
 * and power LED, and formats its SD card, through URL commands on the camera's mUrlCfg. Each
 * query, set or format batch runs on a background thread. After each command, the thread passes
 * the outcome to the UI thread through urlCmd_refresh_ui, which posts message 11 or 12 and blocks
 * until the handler marks the update done in mUrlCmdUpdateUIStat. The handler enables and fills
 * the controls from the cached CameraCfg values, and OK sends only the values that differ from
 * that cache. A popup covers each batch and is removed by a DESTORY_PROGRESS_MESSAGE posted at its
 * end.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

import java.util.Iterator;

/**
 * The camera and device are looked up by the dev_uid extra. Leaving through quit sets
 * RESULT_CANCELED.
 */
public class CfgDeviceMiscActivity extends Activity {

	/**
	 * Serves both as the seek bar maximum and as the factor between seek bar steps and the camera
	 * volume: progress 7 is sent as 70, and a stored 75 shows as 7 by integer division.
	 */
	public static final int VOLUME_MAX = 10;
	/**
	 * Poll period in ms for urlCmd_refresh_ui. The same value is also its maximum number of polls,
	 * so the wait is roughly 10 seconds.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100;// ms
	public static final int SET_CMD_INTERVAL_TIME = 100;// ms
	/**
	 * Request codes passed to startActivityForResult by the panel listeners.
	 */
	public static final int REQUEST_CODE_DATE_TIME = 0;
	public static final int REQUEST_CODE_SD_FORMAT = 1;
	public static final int REQUEST_CODE_MP3_AUDIO = 2;

	/**
	 * Values for mUrlCmdUpdateUIStat: START while a posted result waits for the handler, END once
	 * the handler has applied it.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;

	private Camera mCamera = null;
	private DeviceInfo mDevice;
	private SeekBar sbSpeaker;
	private SeekBar sbMicrophone;
	private Spinner spinPrivacyMode;
	private Spinner spinDigestAuth;
	private Spinner spinPowerLed;
	private RelativeLayout panelDateTime;
	private RelativeLayout panelSDFormat;
	private RelativeLayout panelMP3Audio;
	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
	private Button btnBack;
	private Button btnOK;
	
	private Toast mToast = null;

	/**
	 * Set to START by the worker thread and to END by the UI thread. The worker spins on it in
	 * urlCmd_refresh_ui.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

	/**
	 * Name of the command whose result the handler is processing. It is set just before the
	 * message is posted and compared with the same literals in the handler.
	 */
	private String curCmd = new String();

	/**
	 * True until the first window focus starts queryConfig. onCreate clears it when the camera is
	 * offline or lacks URL command support, so no query runs.
	 */
	private boolean mGetConfig = true;
	
	/**
	 * Message code that ends a batch: closes the popup and applies the speaker feature flag.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

	private View.OnClickListener pnlDateTimeOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);

			Intent intent = new Intent();
			intent.setClass(CfgDeviceMiscActivity.this,
					CfgDateTimeActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_DATE_TIME);
		}
	};

	private View.OnClickListener pnlSDFormatOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// has sdcard installed or not
			if (mCamera.mUrlCfg.CameraCfg.StorageStatus.sdExist == 0) {
				// sdExist comes from the storage status read at the end of queryConfig. A value of
				// 0 means no card, so only a toast is shown.
				toastMsg(getText(R.string.tips_no_sdcard).toString());
			} else {
				// confirm before formatting
				new AlertDialog.Builder(CfgDeviceMiscActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getText(R.string.tips_warning))
						.setMessage(getText(R.string.txtSDFormatWarning))
						.setPositiveButton(getText(R.string.txtSDFormat),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The popup stays until notifyDestroyProgressDlg runs on
										// either branch. Formatting and polling block, so they run
										// off the UI thread.
										showProgress();
										new Thread(new Runnable() {
											public void run() {
												boolean bResult = mCamera.mUrlCfg
														.cmd_startSDFormat();
												// The camera refused to start formatting, so a
												// failure is reported under "sdFormat".
												if (bResult == false) {
													urlCmd_refresh_ui(
															"sdFormat", false);
													notifyDestroyProgressDlg();

												} else {
													int iResult = 0;
													try {
														// Gives the camera 3 s before the first status read.
														Thread.sleep(3000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}

													// get result at beginning
													iResult = mCamera.mUrlCfg
															.cmd_getSDFormatResult();

													// if still in processing,
													// then
													// continue to get result
													// after a while
													if (iResult == -101) {
														// A result of -101 means still formatting. The loop
														// polls up to 20 more times, 3 s apart, so the whole
														// wait is at most about 63 s. A result still at -101
														// is negative and counts as failure below.
														for (int iCount = 0; iCount < 20; iCount++) {
															try {
																Thread.sleep(3000);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}

															iResult = mCamera.mUrlCfg
																	.cmd_getSDFormatResult();
															if (iResult != -101) {
																break;
															}
														}
													}

													// Any non-negative result counts as success.
													urlCmd_refresh_ui(
															"getSdFormatStatus",
															iResult >= 0);
													notifyDestroyProgressDlg();
												}
											}
										}).start();
									}
								})
						.setNegativeButton(getText(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		}
	};

	/**
	 * This panel is hidden in onCreate. If shown, it opens CfgModifySecurityCodeActivity under
	 * REQUEST_CODE_MP3_AUDIO.
	 */
	private View.OnClickListener pnlMP3AudioOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);

			Intent intent = new Intent();
			intent.setClass(CfgDeviceMiscActivity.this,
					CfgModifySecurityCodeActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_MP3_AUDIO);
		}
	};

	/**
	 * Sends only the settings whose controls differ from the cached values.
	 */
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setConfig();

		}
	};

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit();
		}
	};

	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case  DESTORY_PROGRESS_MESSAGE:
				// End of a batch: removes the popup, then hides the speaker panel when the feature
				// flags are known and report no speaker.
				closeProgress();
				/** camera feature info */
				if (mCamera.mUrlCfg.CameraCfg.SysFeature.isValid
						&& mCamera.mUrlCfg.CameraCfg.SysFeature.speaker == 0) {
					((LinearLayout) findViewById(R.id.panelSpeaker))
							.setVisibility(View.GONE);
				}
				break;

			// command failed
			case 12: {
				// Failure: disables the control tied to the failed get or set command. The SD
				// format commands have no control and only show the toast.
				if (curCmd == ("getSpeaker")) {
					sbSpeaker.setEnabled(false);
				} else if (curCmd == ("getMicrophone")) {
					sbMicrophone.setEnabled(false);
				} else if (curCmd == ("getPrivacy")) {
					spinPrivacyMode.setEnabled(false);
				} else if (curCmd == ("getAuthMethod")) {
					spinDigestAuth.setEnabled(false);
				} else if (curCmd == ("getLed")) {
					spinPowerLed.setEnabled(false);
				} else if (curCmd == ("setSpeaker")) {
					sbSpeaker.setEnabled(false);
				} else if (curCmd == ("setMicrophone")) {
					sbMicrophone.setEnabled(false);
				} else if (curCmd == ("setPrivacy")) {
					spinPrivacyMode.setEnabled(false);
				} else if (curCmd == ("setAuthMethod")) {
					spinDigestAuth.setEnabled(false);
				} else if (curCmd == ("setLed")) {
					spinPowerLed.setEnabled(false);
				} else if (curCmd == ("sdFormat")
						|| curCmd == ("getSdFormatStatus")) {
				} else {
					// For an unknown name this returns without setting END, so the waiting worker
					// runs until its poll timeout.
					log_err("not my cmd:" + curCmd);
					break;
				}

				// Releases the worker waiting in urlCmd_refresh_ui.
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				toastMsg(curCmd + ":failed!");
				break;

			}

			// command succeeded
			case 11: {
				// Success: a get command enables and fills its control only if the cached entry is
				// marked valid. For example, volume 60 shows as progress 6. Set and format
				// commands change nothing here.
				if (curCmd == ("getSpeaker")) {
					if (mCamera.mUrlCfg.CameraCfg.Speaker.isValid) {
						sbSpeaker.setEnabled(true);
						sbSpeaker
								.setProgress(mCamera.mUrlCfg.CameraCfg.Speaker.volume
										/ VOLUME_MAX);
					} else {
						sbSpeaker.setEnabled(false);
						log_err(curCmd + "failed");
					}
				} else if (curCmd == ("getMicrophone")) {
					if (mCamera.mUrlCfg.CameraCfg.Microphone.isValid) {
						sbMicrophone.setEnabled(true);
						sbMicrophone
								.setProgress(mCamera.mUrlCfg.CameraCfg.Microphone.volume
										/ VOLUME_MAX);
					} else {
						sbMicrophone.setEnabled(false);
						log_err(curCmd + "failed");
					}
				} else if (curCmd == ("getPrivacy")) {
					if (mCamera.mUrlCfg.CameraCfg.PrivacyMode.isValid) {
						spinPrivacyMode
								.setSelection(mCamera.mUrlCfg.CameraCfg.PrivacyMode.enable);
						spinPrivacyMode.setEnabled(true);
					} else {
						spinPrivacyMode.setEnabled(false);
						log_err(curCmd + "failed");
					}
				} else if (curCmd == ("getAuthMethod")) {
					if (mCamera.mUrlCfg.CameraCfg.AuthMode.isValid) {
						spinDigestAuth
								.setSelection(mCamera.mUrlCfg.CameraCfg.AuthMode.auth_mode - 1);
						spinDigestAuth.setEnabled(true);
					} else {
						spinDigestAuth.setEnabled(false);
						log_err(curCmd + "failed");
					}
				} else if (curCmd == ("getLed")) {
					if (mCamera.mUrlCfg.CameraCfg.PowerLed.isValid) {
						spinPowerLed
								.setSelection(mCamera.mUrlCfg.CameraCfg.PowerLed.led_on);
						spinPowerLed.setEnabled(true);
					} else {
						spinPowerLed.setEnabled(false);
						log_err(curCmd + "failed");
					}
				} else if (curCmd == ("setSpeaker") || // nothing to refresh for set commands
						curCmd == ("setMicrophone") ||
						curCmd == ("setPrivacy") ||
						curCmd == ("setAuthMethod") ||
						curCmd == ("setLed") ||
						curCmd == ("sdFormat")
						|| curCmd == ("getSdFormatStatus")) {
				} else {
					log_err("not my cmd:" + curCmd);
					break;
				}

				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			}

			}
			// Reached after every case, including unknown message codes.
			super.handleMessage(msg);
		}
	};

	private void log_info(String s) {
	}

	/**
	 * Prints to standard error, tagged with the camera UID, so mCamera must already be set.
	 */
	private void log_err(String s) {
		System.err.println("CfgDeviceMiscActivity[UID-" + mCamera.getUID()
				+ "]:" + s);
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of a toast still on screen instead of
	 * queueing another.
	 */
	private void toastMsg(CharSequence sMsg) {
		if (mToast != null) {
			mToast.setText(sMsg);
		} else {
			mToast = Toast.makeText(this, sMsg, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtDeviceMisc));
		/** keep screen on */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_device_misc);

		// retrieve bundle
		Bundle bundle = this.getIntent().getExtras();
		// The dev_uid extra selects both the Camera and the DeviceInfo, matched without regard to
		// case.
		String strDID = bundle.getString("dev_uid");

		// retrieve camera/device object
		Iterator<?> iterator = MainActivity.CameraList.iterator();
		while (iterator.hasNext()) {
			Camera camera = (Camera) iterator.next();
			if (strDID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		iterator = MainActivity.DeviceList.iterator();
		while (iterator.hasNext()) {
			DeviceInfo device = (DeviceInfo) iterator.next();
			if (strDID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		// The listeners and queries dereference both objects, so the screen closes when either is
		// missing.
		if (mDevice == null || mCamera == null) {
			finish();
			return;
		}

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		sbSpeaker = (SeekBar) findViewById(R.id.sbSpeaker);
		// Controls start disabled at zero and are enabled only when queryConfig reads a valid
		// value.
		sbSpeaker.setMax(VOLUME_MAX);
		sbSpeaker.setProgress(0);
		sbSpeaker.setEnabled(false);

		sbMicrophone = (SeekBar) findViewById(R.id.sbMicrophone);
		sbMicrophone.setMax(VOLUME_MAX);
		sbMicrophone.setProgress(0);
		sbMicrophone.setEnabled(false);

		spinPrivacyMode = (Spinner) findViewById(R.id.spinPrivacyMode);
		// All three spinners share the switch_mode choices. The selected position is written to
		// the camera as the setting value, plus one for auth mode.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.switch_mode,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPrivacyMode.setAdapter(adapter);
		spinPrivacyMode.setSelection(0);
		spinPrivacyMode.setEnabled(false);

		spinDigestAuth = (Spinner) findViewById(R.id.spinDigestAuth);
		adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDigestAuth.setAdapter(adapter);
		spinDigestAuth.setSelection(0);
		spinDigestAuth.setEnabled(false);

		spinPowerLed = (Spinner) findViewById(R.id.spinPowerLED);
		adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPowerLed.setAdapter(adapter);
		spinPowerLed.setSelection(0);
		spinPowerLed.setEnabled(false);

		panelDateTime = (RelativeLayout) findViewById(R.id.panelDateTime);
		panelDateTime.setOnClickListener(pnlDateTimeOnClickListener);

		panelSDFormat = (RelativeLayout) findViewById(R.id.panelSDFormat);
		panelSDFormat.setOnClickListener(pnlSDFormatOnClickListener);

		panelMP3Audio = (RelativeLayout) findViewById(R.id.panelMP3Audio);
		panelMP3Audio.setOnClickListener(pnlMP3AudioOnClickListener);
		// Hidden, so its listener cannot be reached from the layout.
		panelMP3Audio.setVisibility(View.GONE);

		// get config data
		if (mCamera.isChannelConnected()) {
			// Legacy firmware without URL command support, or a missing channel connection, skips
			// the query and shows the reason in a toast.
			if (!mCamera.isSupportUrlCmd(0)) {
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs the query once, on the first focus, when the window is shown so showProgress can
		// place its popup. Clearing the flag stops later focus changes from querying again.
		if (mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}
	}

	protected void onDestroy() {
		// Closes any popup before the window is torn down.
		quit();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen through quit, and the default key handling still runs afterwards.
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared exit path for back button, back key and destroy: dismisses the popup, reports
	 * RESULT_CANCELED and finishes.
	 */
	private void quit() {
		closeProgress();

		Intent i = new Intent();
		setResult(RESULT_CANCELED, i);

		finish();
	}

	/**
	 * Called only from worker threads. It records the command name, marks START, posts 11 on
	 * success or 12 on failure, then sleeps in 100 ms steps until the handler sets END or 100
	 * sleeps pass. This keeps commands in order: one result is handled before the next command
	 * starts.
	 */
	private void urlCmd_refresh_ui(String curCmdName, boolean isSuccess) {
		curCmd = curCmdName;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;

		int timeout = GET_CMD_INTERVAL_TIME;
		int msg = isSuccess ? 11 : 12;
		Message msgTmp = handler.obtainMessage();
		msgTmp.what = msg;
		handler.sendMessage(msgTmp);
		// wait for the UI thread to handle the message
		do {
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START)
				&& ((--timeout) > 0));
	}

	/**
	 * Shows a focusable in_progress popup centered over the root layout and keeps it in
	 * mInProgressWindow so closeProgress can dismiss it.
	 */
	private void showProgress() {
		View v = getLayoutInflater().inflate(R.layout.in_progress,
				null);
		mInProgressWindow = new PopupWindow(v,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation(
				(View) findViewById(R.id.layout_cfg_device_misc),
				Gravity.CENTER, 0, 0);
	}
	
	@SuppressWarnings("deprecation")
	private void closeProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();

		// Dismisses only a popup that is showing, so repeated calls from the handler and quit do
		// nothing extra.
		if (mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}

	/**
	 * Posts the end-of-batch message from a worker, so the popup is removed on the UI thread.
	 */
	private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);

	}
	
	/**
	 * Reads the settings in a fixed order on one worker thread. The speaker is read only when the
	 * feature flags are valid and report a speaker. The feature flags and storage status are
	 * fetched only when not already cached, and the storage status feeds the sdExist check of the
	 * SD format panel.
	 */
	private void queryConfig() {
		if (mCamera != null) {
			showProgress();
			new Thread(new Runnable() {
				public void run() {
					boolean isSuccess = mCamera.mUrlCfg.cmd_getMicrophone();
					urlCmd_refresh_ui("getMicrophone", isSuccess);

					if (false == mCamera.mUrlCfg.CameraCfg.SysFeature.isValid) {
						mCamera.mUrlCfg.cmd_getSysFeature();
					}

					if (mCamera.mUrlCfg.CameraCfg.SysFeature.isValid
							&& mCamera.mUrlCfg.CameraCfg.SysFeature.speaker > 0) {
						isSuccess = mCamera.mUrlCfg.cmd_getSpeaker();
						urlCmd_refresh_ui("getSpeaker", isSuccess);
					}

					isSuccess = mCamera.mUrlCfg.cmd_getPrivacyMode();
					urlCmd_refresh_ui("getPrivacy", isSuccess);

					isSuccess = mCamera.mUrlCfg.cmd_getAuthMode();
					urlCmd_refresh_ui("getAuthMethod", isSuccess);

					isSuccess = mCamera.mUrlCfg.cmd_getPowerLed();
					urlCmd_refresh_ui("getLed", isSuccess);

					if (false == mCamera.mUrlCfg.CameraCfg.StorageStatus.isValid) {
						mCamera.mUrlCfg.cmd_getStorageStatus();
					}

					notifyDestroyProgressDlg();
				}
			}).start();
		}
	}

	/**
	 * Sends only entries that are valid and differ from the controls. Each new value is written
	 * into the cache before its set command, which takes no arguments. After a successful set it
	 * waits and reconnects, then reports the result. Example: cached microphone volume 50 with the
	 * seek bar at 8 sends 80 and sets enable to 1; a seek bar of 0 sends 0 and leaves enable
	 * unchanged.
	 */
	private void setConfig() {
		if (mCamera != null) {
			showProgress();

			new Thread(new Runnable() {
				public void run() {
					int value;
					boolean isSuccess = false;

					// 设置音量
					value = sbMicrophone.getProgress();
					if (mCamera.mUrlCfg.CameraCfg.Microphone.isValid
							&& (mCamera.mUrlCfg.CameraCfg.Microphone.volume / VOLUME_MAX) != value) {
						mCamera.mUrlCfg.CameraCfg.Microphone.volume = value
								* VOLUME_MAX;
						if ((value) != 0){
							mCamera.mUrlCfg.CameraCfg.Microphone.enable = 1;
						}
						isSuccess = mCamera.mUrlCfg.cmd_setMicrophone();

						if (isSuccess)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);

						urlCmd_refresh_ui("setMicrophone", isSuccess);
					}

					// The speaker is written under the same feature condition that queryConfig
					// uses to read it.
					if (mCamera.mUrlCfg.CameraCfg.SysFeature.isValid
							&& mCamera.mUrlCfg.CameraCfg.SysFeature.speaker > 0) {

						value = sbSpeaker.getProgress();
						if (mCamera.mUrlCfg.CameraCfg.Speaker.isValid
								&& ((mCamera.mUrlCfg.CameraCfg.Speaker.volume) / VOLUME_MAX) != value) {
							mCamera.mUrlCfg.CameraCfg.Speaker.volume = value
							* VOLUME_MAX;
							
							if ((value) != 0){
								mCamera.mUrlCfg.CameraCfg.Speaker.enable = 1;
							}

							isSuccess = mCamera.mUrlCfg.cmd_setSpeaker();

							if (isSuccess)
								mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);

							urlCmd_refresh_ui("setSpeaker", isSuccess);
						}
					}

					// 设置隐私
					if (mCamera.mUrlCfg.CameraCfg.PrivacyMode.isValid
							&& mCamera.mUrlCfg.CameraCfg.PrivacyMode.enable != spinPrivacyMode
									.getSelectedItemPosition()) {
						mCamera.mUrlCfg.CameraCfg.PrivacyMode.enable = spinPrivacyMode
								.getSelectedItemPosition();
						isSuccess = mCamera.mUrlCfg.cmd_setPrivacyMode();

						if (isSuccess)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);

						urlCmd_refresh_ui("setPrivacy", isSuccess);
					}

					// 设置认证方式
					if (mCamera.mUrlCfg.CameraCfg.AuthMode.isValid
							&& mCamera.mUrlCfg.CameraCfg.AuthMode.auth_mode != spinDigestAuth
									.getSelectedItemPosition() + 1) {
						// Converts the position back to a 1-based auth_mode: position 0 is stored
						// as 1.
						mCamera.mUrlCfg.CameraCfg.AuthMode.auth_mode = spinDigestAuth
								.getSelectedItemPosition() + 1;
						isSuccess = mCamera.mUrlCfg.cmd_setAuthMode();

						if (isSuccess)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);

						urlCmd_refresh_ui("setAuthMethod", isSuccess);
					}

					// 设置电源灯
					if (mCamera.mUrlCfg.CameraCfg.PowerLed.isValid
							&& mCamera.mUrlCfg.CameraCfg.PowerLed.led_on != spinPowerLed
									.getSelectedItemPosition()) {
						mCamera.mUrlCfg.CameraCfg.PowerLed.led_on = spinPowerLed
								.getSelectedItemPosition();
						isSuccess = mCamera.mUrlCfg.cmd_setPowerLed();

						if (isSuccess)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);

						urlCmd_refresh_ui("setLed", isSuccess);
					}
					// Ends the batch even when nothing changed and no command was sent.
					notifyDestroyProgressDlg();
					
				}
			}).start();
		}
	}

}
