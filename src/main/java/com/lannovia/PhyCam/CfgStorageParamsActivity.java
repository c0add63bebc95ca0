/*
 * Lets the user view and edit a camera's storage settings, read from and written to the camera by
 * commands on its mUrlCfg object. onCreate finds the camera by the UID passed in the intent, fills
 * the spinners and disables every input. On the first window focus, queryConfig fetches the
 * settings on a worker thread. Fetch and store results both pass through urlCmd_refresh_ui, which
 * posts to the UI-thread handler and polls until the handler clears the shared status flag. The OK
 * button runs setConfig, which copies the controls into the shared StorageParams, sends them, then
 * waits for the camera to reconnect.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgStorageParamsActivity extends Activity {

	/**
	 * Replaced by a new popup on each showProgress call, so closeProgress can only dismiss the
	 * most recent one.
	 */
	public PopupWindow mInProgressWindow;

	private ProgressDialog progressDialog;

	/**
	 * Message code that closes the progress popup; it must differ from the codes 11 (refresh) and
	 * 12 (failure) that the handler also uses.
	 */
	public final static int DESTORY_PROGRESS_MESSAGE = 0x100001;
	
	// ---------------------------------------------------------------------
	// for debug
	private void log_info(String msg) {
	}

	private void log_err(String msg) {
		// Reads mCamera, so it may only be called once onCreate has found the camera.
		System.err.println("CfgStorageParamsActivity[UID-" + mCamera.getUID()	+ "]:" + msg);
	}

	// -----------------------------------------------------------------------------
	private Camera mCamera = null;

	private Toast mToast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queuing behind the
	 * last one.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null) {
			mToast.setText(msg);
		} else {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	/**
	 * Sleep period used by urlCmd_refresh_ui while it polls for the handler to finish.
	 */
	public final static int GET_CMD_INTERVAL_TIME = 100; // 100ms
	public final static int SET_CMD_INTERVAL_TIME = 100; // 100ms

	// ==> for urlCmd_refresh_ui
	public final static int URL_CMD_UPDATE_UI_START = 0x5a5a;

	public final static int URL_CMD_UPDATE_UI_END = 0xa5a5;

	/**
	 * Two-state flag shared between threads: a worker sets it to START before posting, and the
	 * handler sets it back to END to release that worker.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

	/**
	 * Name of the command whose result the handler is about to show; set by the worker just before
	 * it posts.
	 */
	private String curCmd = null;

	// <== for urlCmd_refresh_ui

	private boolean mGetConfig = true;

	// ------------------------------------------------------------------------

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

	private AdapterView.OnItemSelectedListener spinStorageOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		// Position 0 hides every detail row. Any other position shows the device, directory, space
		// and file rows, and shows the NAS rows only while the device spinner is at position 0,
		// which setStorageParam maps to "nas". Programmatic setSelection calls from the handler
		// also fire this listener.
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			if (pos == 0) {
				rlNasPass.setVisibility(View.GONE);
				rlNasUser.setVisibility(View.GONE);
				rlNasAuth.setVisibility(View.GONE);
				rlNasUrl.setVisibility(View.GONE);
				rlStorageFile.setVisibility(View.GONE);
				rlStorageSpace.setVisibility(View.GONE);
				rlStorageDir.setVisibility(View.GONE);
				rlStorageDev.setVisibility(View.GONE);
			} else {
				rlStorageDev.setVisibility(View.VISIBLE);
				rlStorageDir.setVisibility(View.VISIBLE);
				rlStorageSpace.setVisibility(View.VISIBLE);
				rlStorageFile.setVisibility(View.VISIBLE);
				// With the device at position 1 the NAS rows are left as they were, so they stay
				// hidden from the initial GONE state.
				if (spinStorageDev.getSelectedItemPosition() == 0) {
					rlNasUrl.setVisibility(View.VISIBLE);
					rlNasAuth.setVisibility(View.VISIBLE);
					rlNasUser.setVisibility(View.VISIBLE);
					rlNasPass.setVisibility(View.VISIBLE);
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemSelectedListener spinStorageDevItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		// Position 1 maps to "sd" in setStorageParam and hides the NAS rows; position 0 ("nas")
		// shows them. The on/off spinner is not checked here.
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			if (pos == 1) {
				rlNasPass.setVisibility(View.GONE);
				rlNasUser.setVisibility(View.GONE);
				rlNasAuth.setVisibility(View.GONE);
				rlNasUrl.setVisibility(View.GONE);
			} else {
				rlNasUrl.setVisibility(View.VISIBLE);
				rlNasAuth.setVisibility(View.VISIBLE);
				rlNasUser.setVisibility(View.VISIBLE);
				rlNasPass.setVisibility(View.VISIBLE);
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private Handler handler = new Handler() {
		// Runs on the thread that created the activity and handles the messages posted by worker
		// threads. It touches views only here, and it releases the waiting worker by setting
		// mUrlCmdUpdateUIStat to END.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;

			case 11:// refresh view
				// Compares by reference; this matches because curCmd is only assigned from these
				// same string literals, which Java interns.
				if (curCmd == "getStorage") {
					boolean fEnabled = mCamera.mUrlCfg.CameraCfg.StorageParams.isValid;
					spinStorageOn.setEnabled(fEnabled);
					spinStorageDev.setEnabled(fEnabled);
					spinMaxStoreSpace.setEnabled(fEnabled);
					spinMaxStoreFile.setEnabled(fEnabled);
					spinNasAuth.setEnabled(fEnabled);
					edtStorageDir.setEnabled(fEnabled);
					edtNasUrl.setEnabled(fEnabled);
					edtNasUser.setEnabled(fEnabled);
					edtNasPass.setEnabled(fEnabled);
					if (mCamera.mUrlCfg.CameraCfg.StorageParams.isValid) {
						// Only a device value of 0 selects position 0; any other value selects
						// position 1, the same mapping setStorageParam uses in reverse.
						spinStorageOn.setSelection(mCamera.mUrlCfg.CameraCfg.StorageParams.enable == 0 ? 0 : 1);
						// Matches "nas" in any letter case to position 0; any other device string
						// selects position 1.
						spinStorageDev.setSelection(mCamera.mUrlCfg.CameraCfg.StorageParams.device.equalsIgnoreCase("nas") ? 0 : 1);
						edtStorageDir.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.StorageParams.dirPath));
						// A size missing from the table maps to index 0. For example, 8000 maps to
						// index 4, and idx2maxspace turns 4 back into 8000.
						spinMaxStoreSpace.setSelection(maxspace2idx(mCamera.mUrlCfg.CameraCfg.StorageParams.maxSpace));
						spinMaxStoreFile.setSelection(maxfilecnt2idx(mCamera.mUrlCfg.CameraCfg.StorageParams.maxFiles));
						edtNasUrl.setText(mCamera.mUrlCfg.CameraCfg.StorageParams.nasPath);
						spinNasAuth.setSelection(mCamera.mUrlCfg.CameraCfg.StorageParams.nasAuth == 0 ? 0 : 1);
						edtNasUser.setText(mCamera.mUrlCfg.CameraCfg.StorageParams.nasUser);
						edtNasPass.setText(mCamera.mUrlCfg.CameraCfg.StorageParams.nasPass);
					}
				} else if (curCmd != "setStorage") {
					// For an unknown command the flag is not cleared, so the worker keeps polling
					// until its timeout of about 10 seconds.
					log_err("not my cmd:" + curCmd);
					break;
				}
				// A successful "setStorage" only reaches this line; the controls keep the enabled
				// state set by the earlier fetch.
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;

			case 12:// command failed
				// On failure all inputs are disabled, so the user cannot edit or resend after a
				// failed fetch or store.
				if (curCmd == "getStorage"
						|| curCmd == "setStorage") {
					spinStorageOn.setEnabled(false);
					spinStorageDev.setEnabled(false);
					spinMaxStoreSpace.setEnabled(false);
					spinMaxStoreFile.setEnabled(false);
					spinNasAuth.setEnabled(false);
					edtStorageDir.setEnabled(false);
					edtNasUrl.setEnabled(false);
					edtNasUser.setEnabled(false);
					edtNasPass.setEnabled(false);
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd + ":failed!");
				} else {
					log_err("not my cmd:" + curCmd);
					break;
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	private Button btnOK;

	private Button btnBack;

	private RelativeLayout rlStorageDev;

	private RelativeLayout rlStorageDir;

	private RelativeLayout rlStorageSpace;

	private RelativeLayout rlStorageFile;

	private RelativeLayout rlNasUrl;

	private RelativeLayout rlNasAuth;

	private RelativeLayout rlNasUser;

	private RelativeLayout rlNasPass;

	private EditText edtStorageDir;

	private EditText edtNasUrl;

	private EditText edtNasUser;

	private EditText edtNasPass;

	private Spinner spinStorageOn;

	private Spinner spinStorageDev;

	private Spinner spinMaxStoreSpace;

	private Spinner spinMaxStoreFile;

	private Spinner spinNasAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtStorageParams));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_storage_setting);

		// Finds the camera by a case-insensitive UID match in MainActivity.CameraList; the intent
		// must carry "dev_uid" or getExtras may be null.
		String devUID = getIntent().getExtras().getString("dev_uid");
		for (Camera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		// With no matching camera, the activity finishes before any view field is assigned.
		if (mCamera == null) {
			finish();
		} else {
			// All detail rows start hidden; the spinner listeners show them once a selection event
			// arrives.
			rlStorageDev = (RelativeLayout) findViewById(R.id.rlStorageDev);
			rlStorageDev.setVisibility(View.GONE);
			rlStorageDir = (RelativeLayout) findViewById(R.id.rlStorageDir);
			rlStorageDir.setVisibility(View.GONE);
			rlStorageSpace = (RelativeLayout) findViewById(R.id.rlStorageSpace);
			rlStorageSpace.setVisibility(View.GONE);
			rlStorageFile = (RelativeLayout) findViewById(R.id.rlStorageFile);
			rlStorageFile.setVisibility(View.GONE);
			rlNasUrl = (RelativeLayout) findViewById(R.id.rlNasUrl);
			rlNasUrl.setVisibility(View.GONE);
			rlNasAuth = (RelativeLayout) findViewById(R.id.rlNasAuth);
			rlNasAuth.setVisibility(View.GONE);
			rlNasUser = (RelativeLayout) findViewById(R.id.rlNasUser);
			rlNasUser.setVisibility(View.GONE);
			rlNasPass = (RelativeLayout) findViewById(R.id.rlNasPass);
			rlNasPass.setVisibility(View.GONE);

			btnOK = (Button) findViewById(R.id.btnOK);
			btnOK.setOnClickListener(btnOKOnClickListener);
			btnBack = (Button) findViewById(R.id.btnBack);
			btnBack.setOnClickListener(btnBackOnClickListener);
			edtStorageDir = (EditText) findViewById(R.id.edtStorageDir);
			edtNasUrl = (EditText) findViewById(R.id.edtNasUrl);
			edtNasUser = (EditText) findViewById(R.id.edtNasUser);
			edtNasPass = (EditText) findViewById(R.id.edtNasPass);
			spinStorageOn = (Spinner) findViewById(R.id.spinStorageOn);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.switch_mode, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinStorageOn.setAdapter(adapter);
			spinStorageOn.setSelection(0);
			spinStorageOn.setOnItemSelectedListener(spinStorageOnItemSelectedListener);
			spinStorageDev = (Spinner) findViewById(R.id.spinStorageDev);
			adapter = ArrayAdapter.createFromResource(this,
					R.array.storage_type, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinStorageDev.setAdapter(adapter);
			spinStorageDev.setSelection(0);
			spinStorageDev.setOnItemSelectedListener(spinStorageDevItemSelectedListener);
			spinMaxStoreSpace = (Spinner) findViewById(R.id.spinMaxStoreSpace);
			adapter = ArrayAdapter.createFromResource(this,
					R.array.max_store_space,
					android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinMaxStoreSpace.setAdapter(adapter);
			spinMaxStoreSpace.setSelection(0);
			spinMaxStoreFile = (Spinner) findViewById(R.id.spinMaxStoreFile);
			adapter = ArrayAdapter.createFromResource(this,
					R.array.max_store_file, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinMaxStoreFile.setAdapter(adapter);
			spinMaxStoreFile.setSelection(0);
			spinNasAuth = (Spinner) findViewById(R.id.spinNasAuth);
			adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,
					android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			spinNasAuth.setAdapter(adapter);
			spinNasAuth.setSelection(0);
			
			// Clears mGetConfig when the channel is down or the firmware lacks URL command
			// support, so no fetch is started and the inputs stay disabled.
			if (mCamera.isChannelConnected()) {
				if (!mCamera.isSupportUrlCmd(0)) {
					mGetConfig = false;
					toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
				}
			} else {
				mGetConfig = false;
				toastMsg(getText(R.string.connstus_connection_failed));
			}

			// Inputs stay disabled until a "getStorage" result marked valid re-enables them in the
			// handler.
			spinStorageOn.setEnabled(false);
			spinStorageDev.setEnabled(false);
			spinMaxStoreSpace.setEnabled(false);
			spinMaxStoreFile.setEnabled(false);
			spinNasAuth.setEnabled(false);
			edtStorageDir.setEnabled(false);
			edtNasUrl.setEnabled(false);
			edtNasUser.setEnabled(false);
			edtNasPass.setEnabled(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flag is cleared first so the fetch runs only on the first focus gain, once the
		// window the progress popup is shown over exists.
		if (mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}
	}

	@Override
	protected void onDestroy() {
		// quit also closes any open progress popup, so it is not left showing after the activity
		// is gone.
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// quit finishes the activity, then the default key handling still runs.
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit() {
		closeProgress();
		Intent intent = new Intent();
		// The result is always RESULT_CANCELED with an empty intent, even after a successful
		// store.
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private void urlCmd_refresh_ui(String cmd, boolean result) {
		// Runs on a worker thread. Each loop sleeps GET_CMD_INTERVAL_TIME, so 100 passes of 100 ms
		// give up after about 10 seconds if the handler never clears the flag.
		int timeout100ms = 100;
		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message msg = handler.obtainMessage();
		// A true result posts 11 (refresh view) and a false one posts 12 (command failed).
		msg.what = result ? 11 : 12;
		handler.sendMessage(msg);
		// wait until the UI thread has handled the message, or time out
		do {
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --timeout100ms > 0);
	}

	private void showProgress() {
		// Created with focusable true and outside touches allowed, so it takes focus while the
		// command runs.
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		// Anchored to the root layout of cfg_storage_setting and centred with no offset.
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_storage_setting),
				Gravity.CENTER, 0, 0);
	}

	private void closeProgress() {
		// Safe to call more than once: it dismisses the popup only while it is showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (mInProgressWindow != null) {
			if (mInProgressWindow.isShowing()) {
				mInProgressWindow.dismiss();
			}
		}
	}

	private void notifyDestroyProgressDlg() {
		// Posts the close instead of calling closeProgress directly, because the callers run on
		// worker threads.
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}

	private void queryConfig() {
		if (mCamera != null) {
			// ==> get setting
			showProgress();
			// Fetching, updating the UI and closing the popup run in this order on one thread, so
			// the popup closes only after the handler has handled the result or the wait has timed
			// out.
			new Thread(new Runnable() {
				public void run() {
					boolean bResult = mCamera.mUrlCfg.cmd_getStorageParams();
					urlCmd_refresh_ui("getStorage", bResult);
					notifyDestroyProgressDlg();
				}
			}).start();
			// <== get setting
		}
	}
	
	/**
	 * Maps a spinner position to a maximum space value. Position 0 and any position outside 1 to
	 * 11 give 0, and each step doubles the value, for example position 3 gives 4000.
	 */
	private int idx2maxspace(int idx) {
		int maxspace = 0;
		switch (idx) {
			case 1: maxspace = 1000; break;
			case 2: maxspace = 2000; break;
			case 3: maxspace = 4000; break;
			case 4: maxspace = 8000; break;
			case 5: maxspace = 16000; break;
			case 6: maxspace = 32000; break;
			case 7: maxspace = 64000; break;
			case 8: maxspace = 128000; break;
			case 9: maxspace = 256000; break;
			case 10: maxspace = 512000; break;
			case 11: maxspace = 1024000; break;
		}
		return maxspace;
	}
	
	/**
	 * Inverse of idx2maxspace; both tables must keep the same pairs as the order of
	 * R.array.max_store_space.
	 */
	private int maxspace2idx(int maxspace) {
		int idx = 0;
		switch (maxspace) {
			case 1000: idx = 1; break;
			case 2000: idx = 2; break;
			case 4000: idx = 3; break;
			case 8000: idx = 4; break;
			case 16000: idx = 5; break;
			case 32000: idx = 6; break;
			case 64000: idx = 7; break;
			case 128000: idx = 8; break;
			case 256000: idx = 9; break;
			case 512000: idx = 10; break;
			case 1024000: idx = 11; break;
		}
		return idx;
	}
	
	/**
	 * Maps a spinner position to a file-count limit. Position 0 and any position outside 1 to 7
	 * give 0, for example position 6 gives 10000.
	 */
	private int idx2maxfilecnt(int idx) {
		int maxcnt = 0;
		switch (idx) {
			case 1: maxcnt = 1000; break;
			case 2: maxcnt = 2000; break;
			case 3: maxcnt = 3000; break;
			case 4: maxcnt = 4000; break;
			case 5: maxcnt = 5000; break;
			case 6: maxcnt = 10000; break;
			case 7: maxcnt = 20000; break;
		}
		return maxcnt;
	}
	
	/**
	 * Inverse of idx2maxfilecnt; any count not in the table, including 0, selects position 0.
	 */
	private int maxfilecnt2idx(int maxcnt) {
		int idx = 0;
		switch (maxcnt) {
			case 1000: idx = 1;break;
			case 2000: idx = 2;break;
			case 3000: idx = 3;break;
			case 4000: idx = 4;break;
			case 5000: idx = 5;break;
			case 10000: idx = 6;break;
			case 20000: idx = 7;break;
		}
		return idx;
	}
	
	private boolean setStorageParam() {
		// isValid is false while the fields are overwritten and set true again at the end, so a
		// reader checking it skips the half-written record.
		mCamera.mUrlCfg.CameraCfg.StorageParams.isValid = false;
		mCamera.mUrlCfg.CameraCfg.StorageParams.enable = spinStorageOn.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.StorageParams.device = (spinStorageDev.getSelectedItemPosition() == 0) ? "nas" : "sd";
		// Each space in a text field becomes %20, for example "rec dir" becomes "rec%20dir"; the
		// same is done for the NAS path, user and password.
		mCamera.mUrlCfg.CameraCfg.StorageParams.dirPath = edtStorageDir.getText().toString().replace(" ", "%20");
		mCamera.mUrlCfg.CameraCfg.StorageParams.maxSpace = idx2maxspace(spinMaxStoreSpace.getSelectedItemPosition());
		mCamera.mUrlCfg.CameraCfg.StorageParams.maxFiles = idx2maxfilecnt(spinMaxStoreFile.getSelectedItemPosition());
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasPath = edtNasUrl.getText().toString().replace(" ", "%20");
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasAuth = spinNasAuth.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasUser = edtNasUser.getText().toString().replace(" ", "%20");
		mCamera.mUrlCfg.CameraCfg.StorageParams.nasPass = edtNasPass.getText().toString().replace(" ", "%20");
		mCamera.mUrlCfg.CameraCfg.StorageParams.isValid = true;
		return true;
	}

	private void setConfig() {
		if (mCamera != null) {
			// ==> set setting
			showProgress();
			new Thread(new Runnable() {
				public void run() {
					// Stores only when the earlier fetch left StorageParams marked valid;
					// otherwise nothing is sent, no message is shown and the popup is just closed.
					if (mCamera.mUrlCfg.CameraCfg.StorageParams.isValid) {
						boolean bRet = setStorageParam();
						if (bRet) {
							boolean bResult = mCamera.mUrlCfg.cmd_setStorageParams();
							if (bResult) {
								// After a successful store, it waits for the camera to reconnect
								// before reporting, so the handler runs only after that wait.
								mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
							}
							urlCmd_refresh_ui("setStorage", bResult);
						}
					}
					// Always posted, whether the store ran, failed or was skipped, so the popup
					// never stays open.
					notifyDestroyProgressDlg();
				}
			}).start();
			// <== set setting
		}
	}
}
