/*
 * Screen that loads a camera's alarm-snapshot settings (on/off, stream, duration, interval), lets
 * the user edit them and writes them back. onCreate finds the Camera by UID in
 * MainActivity.CameraList and leaves every input disabled; the first window-focus event starts
 * queryConfig when the channel is connected and URL commands are supported. Worker threads run the
 * mUrlCfg get or set command, then pass the outcome to the UI-thread handler through
 * urlCmd_refresh_ui, which blocks until the handler marks the update ended. Each worker finishes
 * by posting a message that closes the progress popup.
 */
package com.lannovia.PhyCam;

import android.annotation.SuppressLint;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgAlarmSnapshotSettingActivity extends Activity {
	
	private Camera mCamera = null;
	private Toast mToast = null;
	
	private Button btnOK;
	private Button btnBack;
	private Spinner spinAlarmSnapshot;
	private Spinner spinSnapshotStream;
	private EditText edtSnapshotDuration;
	private EditText edtSnapshotInterval;
	private ProgressDialog  progressDialog;
	public PopupWindow 		mInProgressWindow;
	
	/**
	 * Handshake between a worker thread and the handler: urlCmd_refresh_ui sets START, and the
	 * handler sets END once it has applied the result to the widgets.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result the handler is processing; it picks the branch in cases 11
	 * and 12.
	 */
	private String curCmd = null;
	/**
	 * Poll step, in milliseconds, used while urlCmd_refresh_ui waits for the handler.
	 */
	public  static final int    GET_CMD_INTERVAL_TIME                   = 100;
	public  static final int    SET_CMD_INTERVAL_TIME                   = 100;
	
	/**
	 * One-shot flag: onCreate clears it when the camera cannot be queried, and
	 * onWindowFocusChanged clears it before the first query so later focus changes do not query
	 * again.
	 */
	private boolean		mGetConfig = true;
	
	public  static final int    URL_CMD_UPDATE_UI_START 				= 0x5a5a;
	public  static final int    URL_CMD_UPDATE_UI_END   				= 0xa5a5;
	/**
	 * Handler code for closing the progress popup, kept apart from the result codes 11 (success)
	 * and 12 (failure).
	 */
	public  static final int    DESTORY_PROGRESS_MESSAGE 				= 0x100001;	
		
	private void log_err(String log_msg)
	{
		System.err.println("CfgAlarmSnapshotSettingActivity[UID-"+mCamera.getUID()+"]"+":"+log_msg);
	}
	
	/**
	 * Runs on the UI thread, so worker threads can call it too. It reuses one Toast, so a new
	 * message replaces the text on screen instead of queuing behind it.
	 */
	private void toastMsg(final CharSequence toast_msg)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if(mToast != null)
				{
					mToast.setText(toast_msg);
				}
				else
				{
					mToast = Toast.makeText(CfgAlarmSnapshotSettingActivity.this, toast_msg, Toast.LENGTH_SHORT);
				}
				mToast.show();
			}
		});
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtAlarmSnapshot));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		setContentView(R.layout.cfg_alarm_snapshot_setting);
		
		// Assumes the intent carries a "dev_uid" extra. The UID match ignores case, and the first
		// matching camera wins.
		String DevUID = getIntent().getExtras().getString("dev_uid");
        for(Camera camera : MainActivity.CameraList){
            if(DevUID.equalsIgnoreCase(camera.getUID()) == true){
                mCamera = camera;
                break;
            }
        }
		if(mCamera == null) {
			finish();
		}
		else {

			btnOK = (Button)findViewById(R.id.btnOK);
			btnOK.setOnClickListener(btnOKOnClickListener);
			btnBack = (Button)findViewById(R.id.btnBack);
			btnBack.setOnClickListener(btnBackOnClickListener);
			edtSnapshotDuration = (EditText)findViewById(R.id.edtSnapshotDuration);
			edtSnapshotInterval = (EditText)findViewById(R.id.edtSnapshotInterval);
			
			spinAlarmSnapshot = (Spinner)findViewById(R.id.spinAlarmSnapshot);
			ArrayAdapter<CharSequence> adapter_AlarmSnapshot = ArrayAdapter.createFromResource(this,
		            R.array.switch_mode, android.R.layout.simple_spinner_item);
			adapter_AlarmSnapshot.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinAlarmSnapshot.setAdapter(adapter_AlarmSnapshot);
			// Position 0 is only a placeholder until the camera's values arrive. Spinner positions
			// map directly to the enable and streamid values that setAlarmSnapshotParam writes.
			spinAlarmSnapshot.setSelection(0);
			
			spinSnapshotStream = (Spinner)findViewById(R.id.spinSnapshotStream);
			ArrayAdapter<CharSequence> adapter_SnapshotStream = ArrayAdapter.createFromResource(this,
		            R.array.stream_type, android.R.layout.simple_spinner_item);
			adapter_SnapshotStream.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinSnapshotStream.setAdapter(adapter_SnapshotStream);
			spinSnapshotStream.setSelection(0);
			
			// When either check fails, mGetConfig is false, so no query runs and the inputs below
			// stay disabled.
			if(!mCamera.isChannelConnected()) {
				mGetConfig = false;
				toastMsg(getText(R.string.connstus_connection_failed));
			}
			else {
				if(!mCamera.isSupportUrlCmd(0)) {
					mGetConfig = false;
					toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
				}
			}			
			
			// The inputs stay locked until the handler receives a valid get result.
			spinAlarmSnapshot.setEnabled(false);
			spinSnapshotStream.setEnabled(false);
			edtSnapshotDuration.setEnabled(false);
			edtSnapshotInterval.setEnabled(false);
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// By the time the window has focus, the layout is attached, so the popup from showProgress
		// can be anchored to it.
		if(mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}
	}
	
	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// quit sets result 0 and finishes, and the key is still passed on to super.
			quit();
			break;
		}
		return super.onKeyDown(keyCode, event); 
	} 
	
	private void quit(){
		closeProgress();
		Intent intent = new Intent();
		setResult(0, intent);		
		finish();
	}
	
    private View.OnClickListener btnOKOnClickListener	= new View.OnClickListener(){
		@Override		
		public void onClick(View v) {
			setConfig();
		}
	};
	
    private View.OnClickListener btnBackOnClickListener	= new View.OnClickListener(){
		@Override		
		public void onClick(View v) {
			quit();
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Get success: an enable value of 0 selects position 0 and any other value selects 1;
			// for example, enable=2 shows position 1. streamid is mapped the same way.
			case 11: {
				if (curCmd == "getStorageAlarmSnapshot") {
					if (mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid) {
						spinAlarmSnapshot.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.enable==0)?0:1);
						spinSnapshotStream.setSelection((mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.streamid==0)?0:1);
						edtSnapshotDuration.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.duration));
						edtSnapshotInterval.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.interval));
						
						spinAlarmSnapshot.setEnabled(true);
						spinSnapshotStream.setEnabled(true);
						edtSnapshotDuration.setEnabled(true);
						edtSnapshotInterval.setEnabled(true);
					} else {
						spinAlarmSnapshot.setEnabled(false);
						spinSnapshotStream.setEnabled(false);
						edtSnapshotDuration.setEnabled(false);
						edtSnapshotInterval.setEnabled(false);
						log_err(curCmd+"failed");
					}
				} else if (curCmd == "setStorageAlarmSnapshot") {
					// A successful set needs no widget change; the branch only falls through to
					// release the waiting worker.
					;
				} else {
					log_err("not my cmd:"+curCmd);
					// Breaking here skips the END update, so the waiting worker keeps polling
					// until its timeout.
					break;
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

				break;
			}
			// Failure for either command disables all inputs, including after a failed set.
			case 12: {
				if (curCmd == "getStorageAlarmSnapshot" || curCmd == "setStorageAlarmSnapshot") {
					spinAlarmSnapshot.setEnabled(false);
					spinSnapshotStream.setEnabled(false);
					edtSnapshotDuration.setEnabled(false);
					edtSnapshotInterval.setEnabled(false);
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd+":failed!");
				} else {
					log_err("not my cmd:"+curCmd);
				}
				break;
			}
			case DESTORY_PROGRESS_MESSAGE: {
				closeProgress();
				break;
			}
			}			
			super.handleMessage(msg);
		}
		
	};

	
	/**
	 * Called on a worker thread. It posts result code 11 or 12 to the handler, then sleeps in
	 * steps until the handler sets END. On timeout it returns without reporting anything.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean bResult) {
		int 	process_timeout = 100;
		
		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		int message = bResult?11:12;
		Message msg = handler.obtainMessage();
		msg.what = message;
		handler.sendMessage(msg);		
		// Wait until the UI thread has handled the result, or give up after about 10 seconds
		do {
			try {Thread.sleep(GET_CMD_INTERVAL_TIME);} catch (InterruptedException e) {e.printStackTrace();}
		} while(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --process_timeout > 0);
	}	
	
	/**
	 * Builds a new focusable popup centred over this screen's layout on each call, replacing the
	 * previous mInProgressWindow reference.
	 */
	private void showProgress(){
		View viewProgress = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(viewProgress,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_alarm_snapshot_setting), Gravity.CENTER, 0, 0);
	}
	

	private void closeProgress(){
		if(progressDialog != null)
			progressDialog.dismiss();		
		// The isShowing check lets quit and the handler both call this without dismissing twice.
		if(mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}
	
	/**
	 * Dismissal goes through the handler so the popup is closed on the UI thread.
	 */
	private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
	
	private void queryConfig() {
		
		if(mCamera != null) {
			
			showProgress();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean bResult = false;
					String cmd = "getStorageAlarmSnapshot";

					// The result is cached in mCamera.mUrlCfg.CameraCfg.AlarmSnapshot, which the
					// handler then reads.
					bResult = mCamera.mUrlCfg.cmd_getAlarmSnapshot();
					
					urlCmd_refresh_ui(cmd, bResult);
					// This is posted only after urlCmd_refresh_ui returns, so the popup stays up
					// until the widgets are filled or the wait times out.
					notifyDestroyProgressDlg();
		        }
			 }
			).start();

		}
	}
	
	/**
	 * Checks both text fields before touching the cached config. Duration must be 1 to 20 and
	 * interval 0 to 86400; for example, "25" or "abc" for duration shows a toast and returns
	 * false. Otherwise it copies each changed value into the cache and returns true only if at
	 * least one field differed.
	 */
	private boolean setAlarmSnapshotParam() {
		
		boolean needUpdate = false;
		
		int tmp_duration, tmp_interval;
		
		try {
			tmp_duration = Integer.parseInt(edtSnapshotDuration.getText().toString());
		} catch(Exception e) {
			toastMsg(getText(R.string.txtSnapshotDuration)+" invalid!");
			return false;
		}
		if((tmp_duration >= 1) && (tmp_duration <= 20)) {
			;
		} else {
			toastMsg(getText(R.string.txtSnapshotDuration)+" invalid!");
			return false;
		}
		
		try {
			tmp_interval = Integer.parseInt(edtSnapshotInterval.getText().toString());
		} catch(Exception e) {
			toastMsg(getText(R.string.txtSnapshotInterval)+" invalid!");
			return false;
		}
		if((tmp_interval >= 0) && (tmp_interval <= 86400)) {
			;
		} else {
			toastMsg(getText(R.string.txtSnapshotInterval)+" invalid!");
			return false;
		}
		
		// isValid stays false while the fields are being rewritten and becomes true again once all
		// four are consistent.
		mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid = false;

		if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.enable != spinAlarmSnapshot.getSelectedItemPosition()) {
			mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.enable = spinAlarmSnapshot.getSelectedItemPosition();
			needUpdate = true;
		}
		
		if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.streamid != spinSnapshotStream.getSelectedItemPosition()) {
			mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.streamid = spinSnapshotStream.getSelectedItemPosition();
			needUpdate = true;
		}
		
		if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.duration != tmp_duration) {
			mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.duration = tmp_duration;
			needUpdate = true;
		}
		
		if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.interval != tmp_interval) {
			mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.interval = tmp_interval;
			needUpdate = true;
		}
		
		mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid = true;
	
		return needUpdate;
	}
	
	private void setConfig() {
		
		if(mCamera != null) {
			
			showProgress();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean bResult = false;
					String cmd = "setStorageAlarmSnapshot";
					
					// A set is attempted only after a successful get has filled the cache;
					// otherwise nothing is sent and only the popup is closed.
					if(mCamera.mUrlCfg.CameraCfg.AlarmSnapshot.isValid) {
						
						boolean bRet = false;
						
						bRet = setAlarmSnapshotParam();
						
						// With no changes or invalid input, nothing is sent and the handler
						// receives no result message.
						if(bRet) {
							bResult = mCamera.mUrlCfg.cmd_setAlarmSnapshot();
							if(bResult) {
								// Runs only after a successful set, waiting with the URLCmds
								// default before the UI is refreshed.
								mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
							}
							urlCmd_refresh_ui(cmd, bResult);
						}
						
					}
					// Reached on every path, so the progress popup is always closed.
					notifyDestroyProgressDlg();
				}
			}
			).start();

		}
		
	}
 	
}
