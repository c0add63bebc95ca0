/*
 * Lets the user choose a Wi-Fi access point for a camera, found by its UID in
 * MainActivity.CameraList, and send it a network name and password. On the first window focus, a
 * worker thread reads the camera's current Wi-Fi parameters, asks it to scan, polls for the scan
 * result, marks the scanned entry whose SSID equals the current one and runs a link test on it.
 * Tapping a row opens a password dialog. Its OK button starts a second worker that sends the
 * quick-set command, polls its result, rereads the parameters and repeats the link test. Workers
 * report each step through urlCmd_refresh_ui, which posts to the UI-thread handler and waits for
 * it, and close the progress popup with notifyDestroyProgressDlg.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

import java.util.ArrayList;

public class CfgWifiSettingActivity extends Activity {

	/**
	 * Handshake values for mUrlCmdUpdateUIStat. A worker sets START before posting a result, and
	 * the handler sets END after handling message 11 or 12, which releases the waiting worker.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;

	/**
	 * Message code that makes the handler close the progress popup. It is kept apart from the
	 * result codes 11 and 12.
	 */
	public static final int DESTROY_PROGRESS_MESSAGE = 0x100001;

	/**
	 * Camera whose UID arrived in the launching intent. It stays null if no entry matched, and
	 * then onCreate finishes the activity.
	 */
	private Camera mCamera = null;
	ArrayAdapter<String> adapter;
	/**
	 * Display rows of the form "ssid  [signal%]", with a status suffix on the matched row, rebuilt
	 * by reloadWifiAPList and backing the list adapter.
	 */
	public ArrayList<String> mSSIDList = new ArrayList<String>();
	/**
	 * Index into the camera's scanned list of the row treated as the current network, or -1.
	 * queryConfig sets it from an SSID match, and the quick-set worker sets it to the tapped row.
	 */
	private int ssidMatchIdx = -1;
	private int choosenSsidIdx = -1;
	/**
	 * While linkTested is false, the matched row shows the linking suffix. Once it is true,
	 * linkedAP picks the linked or failed suffix. Both are written by worker threads and read on
	 * the UI thread.
	 */
	private boolean linkTested = false;
	private boolean linkedAP = false;

	private Button btnBack;

	private ListView lstWifiAPList;
	private ProgressDialog progressDialog;
	private Toast mToast = null;
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the step whose result message is pending. The handler chooses its action from it, so
	 * it must not change until the handler has run.
	 */
	private String curCmd = null;
	/**
	 * Password sent by the most recent OK press. It prefills the dialog when the matched row is
	 * reopened without a successful link.
	 */
	private String lastFailedPwd = "";

	public PopupWindow mInProgressWindow;

    /**
     * Stays true until the first focus gain. onCreate clears it when the channel is down, so no
     * query ever runs in that case.
     */
    private boolean mGetConfig = true;

	private void log_info(final String info) {
	}

	private void log_err(final String info) {
		System.err.println("CfgWifiSettingActivity[UID-" + mCamera.getUID() + "]:" + info);
	}

	/**
	 * Reuses one Toast, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private void toastMsg(final CharSequence msg) {
		if (null != mToast) {
			mToast.setText(msg);
		} else {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtWiFiSetting));
		// The screen will not dark.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.cfg_wifi_setting);

		// Assumes the intent carries extras with a "dev_uid" string.
		String dev_uid = getIntent().getExtras().getString("dev_uid");

		// Check the corrective UID in the global list.
		for (Camera camera : MainActivity.CameraList) {
			// UIDs are compared ignoring case, and the first match wins.
			if (dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}

		if (null == mCamera) {
			finish();
		} else {
			btnBack = (Button) this.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(btnBackOnClickListener);

			lstWifiAPList = (ListView) this.findViewById(R.id.lstWifiAP);
			lstWifiAPList.setOnItemClickListener(wifiApListItemClickListener);

			// With no connected channel, the list stays empty and only the failure toast is shown.
			if (!mCamera.isChannelConnected()) {
				mGetConfig = false;
				toastMsg(getText(R.string.connstus_connection_failed));
			}
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flag is cleared before the call, so queryConfig runs once. Later focus changes, such
        // as closing the password dialog, do nothing.
        if (mGetConfig) {
            mGetConfig = false;
            queryConfig();
        }
    }

	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes the progress popup before finishing and returns RESULT_CANCELED with an empty intent.
	 * The back button, the back key and onDestroy all call it.
	 */
	private void quit() {
		closeProgress();

		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Rebuilds the rows from the camera's WifiList only when isValid is set, taking cnt entries;
	 * otherwise the list is left empty. For example, with ssidMatchIdx 2, linkTested true and
	 * linkedAP false, entry 2 reads "Home  [80%]  " followed by the failed text. A new adapter is
	 * set each time.
	 */
	private void reloadWifiAPList() {
		mSSIDList.clear();
		if (mCamera.mUrlCfg.CameraCfg.WifiList.isValid) {
			for (int cnt = 0; cnt < mCamera.mUrlCfg.CameraCfg.WifiList.cnt; cnt++) {
				if (ssidMatchIdx == cnt) {
					if (!linkTested) {
						mSSIDList.add(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(cnt).ssid + "  [" + mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(cnt).signal + "%]" + "  " + getText(R.string.tips_mark_Wifi_Linking));
					} else {
						mSSIDList.add(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(cnt).ssid + "  [" + mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(cnt).signal + "%]" + "  " + ((linkedAP) ? getText(R.string.tips_mark_Wifi_Linked) : getText(R.string.tips_mark_Wifi_Failed)));
					}
				} else {
					mSSIDList.add(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(cnt).ssid + "  [" + mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(cnt).signal + "%]");
				}
			}
		}

		adapter = new ArrayAdapter<String>(this, R.layout.account_list_row, mSSIDList);
		lstWifiAPList.setAdapter(adapter);
	}

	/**
	 * Created as a field of the activity, so it handles messages on the UI thread. 11 means the
	 * step named by curCmd succeeded and 12 means it failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] rspData = bundle.getByteArray("data");

			switch (msg.what) {
			case DESTROY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			// On success only the list-related steps redraw the list; the others just release the
			// waiting worker.
			case 11:
				if (curCmd == "wlanScan") {
				} else if (curCmd == "getWlanList") {
					reloadWifiAPList();
				} else if (curCmd == "getWlan") {
					reloadWifiAPList();
				} else if (curCmd == "wlanTestStart") {
				} else if (curCmd == "getWlanTestStatus") {
					reloadWifiAPList();
				} else if (curCmd == "wirelessSetupStart") {
				} else if (curCmd == "getWirelessSetupResult") {
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			// On failure a toast names the step. After a failed link test or setup result, the
			// list is redrawn first so the matched row shows its failed suffix.
			case 12:
				if (curCmd == "wlanScan") {
					toastMsg(getText(R.string.tips_scan_wifi_failed));
				} else if (curCmd == "getWlanList") {
					toastMsg(getText(R.string.tips_scan_wifi_failed));
				} else if (curCmd == "getWlan") {
					toastMsg(getText(R.string.tips_get_wifi_params_failed));
				} else if (curCmd == "setDate") {
					toastMsg(getText(R.string.tips_wifi_quick_set_failed));
				} else if (curCmd == "wlanTestStart") {
					toastMsg(getText(R.string.tips_wifi_link_test_failed));
				} else if (curCmd == "getWlanTestStatus") {
					reloadWifiAPList();
					toastMsg(getText(R.string.tips_wifi_link_test_failed));
				} else if (curCmd == "wirelessSetupStart") {
					toastMsg(getText(R.string.tips_wifi_quick_set_failed));
				} else if (curCmd == "getWirelessSetupResult") {
					reloadWifiAPList();
					toastMsg(getText(R.string.tips_wifi_quick_set_failed));
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			// Any other code shows a generic text and leaves the handshake flag alone.
			default:
				toastMsg("set wifi failed!");
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};

	private AdapterView.OnItemClickListener wifiApListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Kept so that OK can copy it into ssidMatchIdx from the worker thread.
			choosenSsidIdx = position;
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CfgWifiSettingActivity.this, R.style.HoloAlertDialog));
			final AlertDialog dlg = builder.create();
			dlg.setTitle(R.string.txtWifiPassword);

			View form = dlg.getLayoutInflater().inflate(R.layout.set_wifi_pwd, null);
			dlg.setView(form);

			final TextView txtSSID = (TextView) form.findViewById(R.id.txtSSIDsel);
			final EditText edtNewSSIDPassword = (EditText) form.findViewById(R.id.edtSSIDPass);

			// There are three prefill cases. A matched row that linked shows the configured SSID
			// and the WPA or WEP key chosen by the security string. A matched row that did not
			// link shows the scanned SSID and lastFailedPwd, or the configured key when
			// lastFailedPwd is empty. Any other row shows its scanned SSID and an empty password.
			if (position == ssidMatchIdx) {
				if (linkTested && linkedAP) {
					txtSSID.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.ssid);
					if (mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WPA")) {
						edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wpaKey);
					} else if (mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WEP")) {
						edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wepKey);
					} else {
						edtNewSSIDPassword.setText("");
					}
				} else {
					txtSSID.setText(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(position).ssid);
					if (lastFailedPwd.isEmpty()) {
						if (mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WPA")) {
							edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wpaKey);
						} else if (mCamera.mUrlCfg.CameraCfg.WifiParam.security.contains("WEP")) {
							edtNewSSIDPassword.setText(mCamera.mUrlCfg.CameraCfg.WifiParam.wepKey);
						} else {
							edtNewSSIDPassword.setText("");
						}
					} else {
						edtNewSSIDPassword.setText(lastFailedPwd);
					}
				}
			} else {
				txtSSID.setText(mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(position).ssid);
				edtNewSSIDPassword.setText("");
			}

			Button btnOK = (Button) form.findViewById(R.id.btnOK);
			Button btnCancel = (Button) form.findViewById(R.id.btnCancel);

			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			btnOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// The password is read on the UI thread before the worker starts.
					final String pwd = edtNewSSIDPassword.getText().toString();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtNewSSIDPassword.getWindowToken(), 0);

					showProgress();

					new Thread(new Runnable() {
						@Override
						public void run() {

							int timeout = 20;
							boolean bResult = true;
							// Set before sending, so every later redraw puts the status suffix on
							// the tapped row.
							ssidMatchIdx = choosenSsidIdx;
							lastFailedPwd = pwd;

							bResult = mCamera.mUrlCfg.cmd_WifiQuickSet(txtSSID.getText().toString(), pwd);

							if (!bResult) {
								urlCmd_refresh_ui("wirelessSetupStart", false);
								notifyDestroyProgressDlg();
							} else {
								// A result of -101 is treated as not ready. After a 3 s wait the
								// code polls every 2 s up to 20 more times, about 43 s at most,
								// and stops early if the activity is finishing.
								try {
									Thread.sleep(3000);
								} catch (InterruptedException ioe) {
									ioe.printStackTrace();
								}
								int nRet = mCamera.mUrlCfg.cmd_WifiQuickSetResult();
								if (nRet == -101) {
									for (int i = 0; i < timeout; i++) {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException ioe) {
											ioe.printStackTrace();
										}

										nRet = mCamera.mUrlCfg.cmd_WifiQuickSetResult();
										if (nRet != -101 || isFinishing()) break;
									}
								}

								// A negative setup result marks the tapped row as tested and
								// failed.
								if (nRet < 0) {
									linkTested = true;
									linkedAP = false;
									urlCmd_refresh_ui("getWirelessSetupResult", false);
									notifyDestroyProgressDlg();
								} else {
									// On success the row returns to the linking suffix. Then a
									// date command is sent, the parameters are reread and redrawn,
									// and a link test starts. The first of these steps that fails
									// ends the worker.
									linkTested = false;
									linkedAP = false;
									if (!mCamera.mUrlCfg.cmd_setDateDummy()) {
										urlCmd_refresh_ui("setDate", false);
										notifyDestroyProgressDlg();
									} else {
										if (!mCamera.mUrlCfg.cmd_getWifiParams()) {
											urlCmd_refresh_ui("getWlan", false);
											notifyDestroyProgressDlg();
										} else {
											urlCmd_refresh_ui("getWlan", true);

											if (!mCamera.mUrlCfg.cmd_startWifiLinkTest()) {
												urlCmd_refresh_ui("wlanTestStart", false);
												notifyDestroyProgressDlg();
											} else {
												try {
													Thread.sleep(3000);
												} catch (InterruptedException ioe) {
													ioe.printStackTrace();
												}
												nRet = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
												if (nRet == -101) {
													for (int i = 0; i < timeout; i++) {
														try {
															Thread.sleep(2000);
														} catch (InterruptedException ioe) {
															ioe.printStackTrace();
														}

														nRet = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
														if (nRet != -101 || isFinishing()) break;
													}
												}

												// The same polling pattern applies. A non-negative
												// test result marks the row linked.
												linkTested = true;
												if (nRet >= 0) linkedAP = true;
												urlCmd_refresh_ui("getWlanTestStatus", (nRet >= 0) ? true : false);
												notifyDestroyProgressDlg();
											}
										}
									}
								}
							}
						}
					}).start();

					// The dialog closes at once, but the progress popup stays until the worker
					// posts DESTROY_PROGRESS_MESSAGE.
					dlg.dismiss();
				}
			});

			dlg.show();
		}
	};

	/**
	 * Runs on a worker thread. It sets curCmd and START, posts 11 or 12, then sleeps in 100 ms
	 * steps until the handler sets END or 100 tries pass, about 10 s. Waiting keeps the next step
	 * from overwriting curCmd before the handler reads it.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean result) {
		int timeout = 100;

		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;

		int action;
		if (result) action = 11;
		else action = 12;

		Message msg = handler.obtainMessage();
		msg.what = action;
		handler.sendMessage(msg);

		// Wait up to 10 seconds for the UI thread to handle the message.
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ioe) {
				ioe.printStackTrace();
			}
		} while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--timeout > 0));

	}

    private void showProgress() {
        View popupView = this.getLayoutInflater().inflate(R.layout.in_progress, null);
        mInProgressWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        // Use to dismiss.
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);

        mInProgressWindow.showAtLocation((View) this.findViewById(R.id.layout_cfg_wifi_setting), Gravity.CENTER, 0, 0);
    }

	/**
	 * The isShowing check means a second call, for example from quit after a DESTROY message, does
	 * nothing.
	 */
	private void closeProgress() {
		if (progressDialog != null) progressDialog.dismiss();
		if (mInProgressWindow != null && mInProgressWindow.isShowing()) mInProgressWindow.dismiss();
	}

	/**
	 * Posted rather than called directly, so the popup is dismissed on the UI thread.
	 */
	private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTROY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}

	/**
	 * Clears the match and test state, then reads the parameters and scans. It polls the scan like
	 * the setup worker, taking the final result as an entry count; a negative count skips the
	 * match search and reports failure. For example, with a count of 5 and entry 3 matching the
	 * configured SSID, ssidMatchIdx becomes 3, and row 3 shows the linking suffix until the link
	 * test ends. Every path posts DESTROY_PROGRESS_MESSAGE.
	 */
	private void queryConfig() {
		if (null != mCamera) {
			showProgress();

			new Thread(new Runnable() {
				@Override
				public void run() {
					int timeout = 20;

					ssidMatchIdx = -1;
					linkTested = false;
					linkedAP = false;
					boolean bResult = mCamera.mUrlCfg.cmd_getWifiParams();
					if (!bResult) {
						urlCmd_refresh_ui("getWlan", false);
						notifyDestroyProgressDlg();
					} else {
						if (mCamera.mUrlCfg.cmd_scanWifi()) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException ioe) {
								ioe.printStackTrace();
							}
							int nRet = mCamera.mUrlCfg.cmd_scanWifiResult();
							if (nRet == -101) {
								for (int i = 0; i < timeout; i++) {
									try {
										Thread.sleep(2000);
									} catch (InterruptedException ioe) {
										ioe.printStackTrace();
									}

									nRet = mCamera.mUrlCfg.cmd_scanWifiResult();
									if (nRet != -101 || isFinishing()) break;
								}
							}

							for (int i = 0; i < nRet; i++) {
								if (mCamera.mUrlCfg.CameraCfg.WifiList.WifiAP.get(i).ssid.contentEquals(mCamera.mUrlCfg.CameraCfg.WifiParam.ssid)) {
									ssidMatchIdx = i;
									break;
								}
							}

							urlCmd_refresh_ui("getWlanList", (nRet >= 0) ? true : false);

							// A link test is run only when the current SSID was found among the
							// scanned entries.
							if (ssidMatchIdx >= 0) {
								if (!mCamera.mUrlCfg.cmd_startWifiLinkTest()) {
									urlCmd_refresh_ui("wlanTestStart", false);
									notifyDestroyProgressDlg();
									return;
								} else {
									try {
										Thread.sleep(3000);
									} catch (InterruptedException ioe) {
										ioe.printStackTrace();
									}
									nRet = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
									if (nRet == -101) {
										for (int i = 0; i < timeout; i++) {
											try {
												Thread.sleep(2000);
											} catch (InterruptedException ioe) {
												ioe.printStackTrace();
											}

											nRet = mCamera.mUrlCfg.cmd_getWifiLinkTestResult();
											if (nRet != -101 || isFinishing()) break;
										}
									}

									linkTested = true;
									if (nRet >= 0) linkedAP = true;
									urlCmd_refresh_ui("getWlanTestStatus", (nRet >= 0) ? true : false);
								}
							}
							notifyDestroyProgressDlg();
						} else {
							urlCmd_refresh_ui("wlanScan", false);
							notifyDestroyProgressDlg();
						}
					}
				}
			}).start();
		}
	}

	private void setConfig() {
		if (null == mCamera) {
		}
	}
}
