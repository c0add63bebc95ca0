/*
 * Reads a camera's voice-detection settings over URL commands and writes edited values back.
 * onCreate finds the camera and device matching the "dev_uid" extra and starts with both controls
 * disabled. The first window-focus event runs queryConfig, and the OK button runs setConfig. Each
 * runs its command on a worker thread, then urlCmd_refresh_ui hands the result to the UI-thread
 * handler and blocks until the handler marks the update done. The spinner holds the enable index,
 * and the seek bar (0 to 10) holds sensitivity inverted in steps of ten.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgVoiceDetectionSettingActivity extends Activity {
	
	private void log_info(String msg) {
	}
	private void log_err(String msg) {
		System.err.println("CfgVoiceDetectionSettingActivity[UID-"+mCamera.getUID()+"]:"+msg);
	}

	public static final int       DESTORY_PROGRESS_MESSAGE = 0x100001;
	public PopupWindow            mInProgressWindow;
	private ProgressDialog        progressDialog;
	/**
	 * True means the first focus event should query the camera; onCreate clears it when the
	 * channel is down or URL commands are unsupported.
	 */
	private boolean               mGetConfig = true;
	private Button                btnOK;
	private Button                btnBack;
	private Spinner               spinVoiceDetectionOn;
	private SeekBar               sbSensitivity;
	
	private Camera                mCamera = null;
	
	private Toast                 mToast = null;
	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
	 * the last one.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null) mToast.setText(msg);
		else mToast = Toast.makeText(CfgVoiceDetectionSettingActivity.this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

    private OnClickListener btnOKOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setConfig();
		}
	};
	
	private OnClickListener btnBackOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};
	
	//{{{urlcmd related
	public static final int GET_CMD_INTERVAL_TIME = 100;
	public static final int SET_CMD_INTERVAL_TIME = 100;
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
	/**
	 * Handshake flag shared by worker and UI thread: the worker sets START before posting, and the
	 * handler sets END once it has applied a result for getVad or setVad.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Tells the handler which command the posted result belongs to; the handler only acts on
	 * "getVad" and "setVad".
	 */
	private String curCmd = new String();
	/**
	 * Runs on a worker thread: posts what 11 for success or 12 for failure, then polls until the
	 * handler finishes. If the handler ignores the command, the flag never returns to END and the
	 * loop runs its full limit.
	 */
	private void urlCmd_refresh_ui(String what, boolean bSuccess) {
		curCmd = what;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		// The pre-decrement in the loop test allows at most 100 sleeps of 100 ms, so the worker
		// waits about 10 s at most.
		int wait_times = 100;
		Message msg = handler.obtainMessage();
    	if(bSuccess)
    		msg.what = 11;
    	else
    		msg.what = 12;
    	handler.sendMessage(msg);
    	// wait up to 100 x 100ms for the UI thread to handle the result
    	do {
    		try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	} while (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --wait_times > 0);
	}
	//}}}
	private Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
			    break;
			//urlcmd related
			case 11:
				// A successful get loads values only if the camera marked the config valid. For
				// example, sensitivity 70 gives progress 10 - 70/10 = 3.
				if (curCmd == "getVad") {
					if (mCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid) {
						spinVoiceDetectionOn.setEnabled(true);
						spinVoiceDetectionOn.setSelection(mCamera.mUrlCfg.CameraCfg.VoiceDetection.enable);
						sbSensitivity.setEnabled(true);
						sbSensitivity.setProgress(10-(mCamera.mUrlCfg.CameraCfg.VoiceDetection.sensitivity/10));
					} else {
						spinVoiceDetectionOn.setEnabled(false);
						sbSensitivity.setEnabled(false);
						log_err(curCmd+"failed");
					}
				} else if (curCmd != "setVad") {
			    	log_err("not my cmd:"+curCmd);
			    	break;
			    }
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			case 12:
				// Any failure disables both controls. Unknown commands break before END is set.
				if (curCmd == "getVad" || curCmd == "setVad") {
					spinVoiceDetectionOn.setEnabled(false);
					sbSensitivity.setEnabled(false);
				} else {
			    	log_err("not my cmd:"+curCmd);
			    	break;
			    }
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				toastMsg(curCmd+":failed!");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private DeviceInfo mDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getText(R.string.txtVoiceDetection));
		
		// keep screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.cfg_voice_detection);

        // Assumes the intent carries extras with "dev_uid"; without extras this line throws.
        String devUID = getIntent().getExtras().getString("dev_uid");
		
        for (Camera c : MainActivity.CameraList) {
    		if (devUID.equalsIgnoreCase(c.getUID())) {
    			mCamera = c;
    			break;
    		}
    	}
        for(DeviceInfo device : MainActivity.DeviceList){
			if(devUID.equalsIgnoreCase(device.UID)){
				mDevice = device;
				break;
			}
		}
        // Both lookups must succeed, because every later step dereferences mCamera.
        if (mDevice == null || mCamera == null) {
				finish();
				return;
		}
        
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		spinVoiceDetectionOn = (Spinner) findViewById(R.id.spinVoiceDetectionOn);
		ArrayAdapter<CharSequence> speakerOncAdapter = ArrayAdapter.createFromResource(
				this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		speakerOncAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinVoiceDetectionOn.setAdapter(speakerOncAdapter);
		// Controls stay disabled at defaults until a valid getVad result enables them.
		spinVoiceDetectionOn.setSelection(0);
		spinVoiceDetectionOn.setEnabled(false);
		
		sbSensitivity = (SeekBar) findViewById(R.id.sbSensitivity);
		sbSensitivity.setMax(10);
		sbSensitivity.setProgress(0);
		sbSensitivity.setEnabled(false);
		
		// The query only runs when the channel is connected and the firmware supports URL
		// commands; otherwise a toast explains why nothing loads.
		if(mCamera.isChannelConnected()){
			if(!mCamera.isSupportUrlCmd(0)){
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}else{
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Clearing the flag first limits the query to the first focus gain, which comes after the
		// layout the progress popup anchors to is on screen.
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
			// quit runs before the key is passed on, so the result is set and progress closed
			// before the default back handling.
			quit();
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Always reports RESULT_CANCELED, even after a successful save.
	 */
	private void quit()
	{
		closeProgress();
		
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
    private void showProgress() {
    	LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.in_progress, null);
        // A focusable popup takes input away from the form while a command is running.
        mInProgressWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);
        mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_voice_detection), Gravity.CENTER, 0, 0);
    }
    
    /**
     * Dismisses only what exists and is showing, so quit, onDestroy and the handler can each call
     * it.
     */
    private void closeProgress() {
    	if (progressDialog != null)
        	progressDialog.dismiss();
    	if(mInProgressWindow != null && mInProgressWindow.isShowing())
    		mInProgressWindow.dismiss();
    }
    
	/**
	 * Goes through the handler so the popup is dismissed on the UI thread, not on the worker.
	 */
	private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
    	msg.what = DESTORY_PROGRESS_MESSAGE;
    	handler.sendMessage(msg);
	}
	
	private void queryConfig() {
		if (mCamera != null) {
			showProgress();
			new Thread(new Runnable() {
				@Override
				public void run() {
					//get voice_detection config
					boolean bResult = mCamera.mUrlCfg.cmd_getVoiceDetection();
					// The UI update, including its wait, finishes before the progress popup is
					// closed.
					urlCmd_refresh_ui("getVad", bResult);
					notifyDestroyProgressDlg();
				}
			}).start();
		}
	}
	
	private void setConfig() {
		if (mCamera != null) {
			showProgress();
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean needSetVoiceDetection = false;
					// Sends nothing unless the last fetched config was valid; in that case it only
					// closes the progress popup.
					if(mCamera.mUrlCfg.CameraCfg.VoiceDetection.isValid) {
						//check for voice_detection config
						if (mCamera.mUrlCfg.CameraCfg.VoiceDetection.enable != spinVoiceDetectionOn.getSelectedItemPosition()) {
							mCamera.mUrlCfg.CameraCfg.VoiceDetection.enable = spinVoiceDetectionOn.getSelectedItemPosition();
							needSetVoiceDetection = true;
						}
						// Inverse of the get mapping: progress 3 gives 100 - 3*10 = 70.
						if (mCamera.mUrlCfg.CameraCfg.VoiceDetection.sensitivity != 100-(sbSensitivity.getProgress() * 10)) {
							mCamera.mUrlCfg.CameraCfg.VoiceDetection.sensitivity = 100-(sbSensitivity.getProgress() * 10);
							needSetVoiceDetection = true;
						}
						//set voice_detection config
						if (needSetVoiceDetection) {
							boolean bResult = mCamera.mUrlCfg.cmd_setVoiceDetection();
							if (bResult) {
								mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
							}
							urlCmd_refresh_ui("setVad", bResult);
						}
					}
					// Reached on every path, so the progress popup closes whether or not anything
					// was sent.
					notifyDestroyProgressDlg();
				}
			}).start();
		}
	}
}
