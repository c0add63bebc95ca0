/*
 * Edits a camera's alarm-recording settings: an on/off switch, the recording stream, the
 * post-recording duration and the file split duration, all held in the camera's URL command
 * config. On the first window focus change, a worker thread fetches the current values.
 * urlCmd_refresh_ui then posts a result message to the handler and blocks that worker until the
 * handler fills or disables the form and marks the update finished. Pressing OK makes another
 * worker copy the form into the shared AlarmRecording config and send it, using the same
 * handshake. The form stays disabled until a fetch reports valid data, and a save is only
 * attempted while AlarmRecording.isValid is true.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgAlarmRecordSettingActivity extends Activity {

	public static final int SET_CMD_INTERVAL_TIME = 100;
	/**
	 * urlCmd_refresh_ui uses this both as the milliseconds slept per poll and as the maximum
	 * number of polls.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100;
	/**
	 * Values of mUrlCmdUpdateUIStat: START while a posted result is waiting for the handler, END
	 * once the handler has dealt with it.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
	/**
	 * Message code that makes the handler close the progress popup on the handler's thread; it is
	 * separate from the result codes 11 and 12.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE	= 0x100001;

	private Button btnOK;
    private Button btnBack;
    private EditText edtPostRecording;
    private EditText edtFileSplit;
    private Spinner spinAlarmRecording;
    private Spinner spinRecordStream;
    public PopupWindow mInProgressWindow;
    
    private Camera mCamera = null;    
    private Toast mToast = null;
    /**
     * Written by the worker threads and by the handler; it starts at END so that nothing waits
     * before the first command.
     */
    private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    /**
     * Name of the command whose result the handler is about to apply; urlCmd_refresh_ui sets it
     * before each message it posts.
     */
    private String curCmd = null;
    /**
     * Cleared in onCreate when the channel is down or URL commands are unsupported, and cleared
     * again on the first focus change, so the fetch runs at most once.
     */
    private boolean  mGetConfig  = true;
    private ProgressDialog progressDialog;
	
	private OnItemSelectedListener spinAlarmRecordingItemSelectedListener = new OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				long id) {
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
		}

	};

	private OnItemSelectedListener spinRecordStreamItemSelectedListener = new OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				long id) {
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
		}

	};
	
	private OnClickListener btnOKOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			setConfig();
		}

	};
	
	private OnClickListener btnBackOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			quit();
		}

	};

	/**
	 * Created as a field, so it runs on the main thread that built the activity; the worker
	 * threads reach the views only through this handler.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 11 means the command succeeded. For a fetch, isValid decides whether the form
			// is filled and enabled; enable and streamid map any nonzero value to position 1, so
			// streamid 2 selects index 1.
			case 11: {
						
				if(curCmd=="getStorageAlarmRecord") {
					if(mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid) {
						spinAlarmRecording.setSelection(mCamera.mUrlCfg.CameraCfg.AlarmRecording.enable==0 ? 0 : 1);
						spinRecordStream.setSelection(mCamera.mUrlCfg.CameraCfg.AlarmRecording.streamid==0 ? 0 : 1);
						edtPostRecording.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmRecording.duration));
						edtFileSplit.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmRecording.splitduration));
						spinAlarmRecording.setEnabled(true);
						spinRecordStream.setEnabled(true);
						edtPostRecording.setEnabled(true);
						edtFileSplit.setEnabled(true);
					}else{
						spinAlarmRecording.setEnabled(false);
						spinRecordStream.setEnabled(false);
						edtPostRecording.setEnabled(false);
						edtFileSplit.setEnabled(false);						
						log_err(curCmd+"failed");												
					}	
				}else if(curCmd=="setStorageAlarmRecord"){
				}else {
					log_err("not my cmd:"+curCmd);
					// Leaves the state at START, so the waiting worker keeps polling until its
					// timeout.
					break;
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
			} break;
			
			// Code 12 means the command failed: the form is disabled and a toast names the
			// command.
			case 12: {
		
				if(curCmd=="getStorageAlarmRecord" || curCmd=="setStorageAlarmRecord") {
					spinAlarmRecording.setEnabled(false);
					spinRecordStream.setEnabled(false);
					edtPostRecording.setEnabled(false);
					edtFileSplit.setEnabled(false);						
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd+":failed!");					
				}else {
					log_err("not my cmd:"+curCmd);
					break;
				}
			} break;
				
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
			break;

			}
			super.handleMessage(msg);
		}

	};
	
	private void log_err(String log) {
		System.err.println("CfgAlarmRecordSettingActivity["+"UID-"+mCamera.getUID()+"]:"+log);
	}

	/**
	 * Reuses one Toast so that repeated messages replace its text instead of queuing up; it is
	 * posted through runOnUiThread so worker threads may call it.
	 */
	private void toastMsg(final CharSequence text) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(mToast != null)
					mToast.setText(text);
				else
					mToast = Toast.makeText(CfgAlarmRecordSettingActivity.this, text, Toast.LENGTH_SHORT);

				mToast.show();
			}
		});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getText(R.string.txtAlarmRecording));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		setContentView(R.layout.cfg_alarm_record_setting);

		// Finds the camera by a case-insensitive UID match against MainActivity.CameraList; if
		// nothing matches, the activity closes before any view is bound.
		Bundle bundle = getIntent().getExtras();
		String mCamUID = bundle.getString("dev_uid");
		for(Camera camera: MainActivity.CameraList) {
			if(mCamUID.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				break;
			}
		}
		if(mCamera == null) {
			finish();
			return;
		}
				
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		edtPostRecording = (EditText) findViewById(R.id.edtPostRecording);
		edtFileSplit = (EditText) findViewById(R.id.edtFileSplit);
		spinAlarmRecording = (Spinner) findViewById(R.id.spinAlarmRecording);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinAlarmRecording.setAdapter(adapter);
		spinAlarmRecording.setSelection(0); 
		spinAlarmRecording.setOnItemSelectedListener(spinAlarmRecordingItemSelectedListener);

		spinRecordStream = (Spinner) findViewById(R.id.spinRecordStream);
		adapter = ArrayAdapter.createFromResource(this, R.array.stream_type,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinRecordStream.setAdapter(adapter);
		spinRecordStream.setSelection(0);
		spinRecordStream.setOnItemSelectedListener(spinRecordStreamItemSelectedListener);
		
		// mGetConfig stays true only when the channel is connected and supports URL command 0.
		if(mCamera.isChannelConnected()) {
			if (!mCamera.isSupportUrlCmd(0)) {
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}else{
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
		
		// The inputs stay disabled until a fetch result enables them.
		spinAlarmRecording.setEnabled(false);
		spinRecordStream.setEnabled(false);
		edtPostRecording.setEnabled(false);
		edtFileSplit.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	
		// Defers the fetch to the first focus change; clearing the flag stops later focus changes
		// from repeating it.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}			
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Always reports RESULT_CANCELED to the caller, whether or not a save took place.
	 */
	private void quit() {
		closeProgress();
		
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();	
	}
	
	// Posts the result to the UI thread, then waits up to 10 s for the handler to finish updating.
	private void urlCmd_refresh_ui(String cmd,boolean isCmdOK) {
		// curCmd and the state are set before the message is sent, so the handler reads the right
		// command.
		curCmd = cmd;		
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;  
		
		int set_msg = isCmdOK ? 11 : 12;
		Message msg = handler.obtainMessage();
		msg.what = set_msg;
		handler.sendMessage(msg);
		
		// Example: the count starts at 100, and each pass sleeps 100 ms and then decrements it.
		// The loop ends when the handler sets END or after 100 sleeps, which is 10 s.
		int device_respond_overtime_cnt = GET_CMD_INTERVAL_TIME;
		do {	
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		} while(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START
					&& (--device_respond_overtime_cnt > 0));						

	}
	
	private void showProgress() {
		View promptsView = this.getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(promptsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) this.findViewById(R.id.layout_cfg_alarm_record_setting), Gravity.CENTER, 0, 0);	
	}

	/**
	 * Both dismissals are guarded, so quit and the handler can call this when no popup is showing.
	 */
	private void closeProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}			
	
		if(mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}	
		
	}

	/**
	 * Sends the dismissal through the handler because the popup was shown from the main thread,
	 * while the callers run on worker threads.
	 */
	private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = CfgAlarmRecordSettingActivity.DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}	
		
	private void queryConfig() {
		if(mCamera!=null) {
				showProgress();
		
				(new Thread(new Runnable() {
	
					public void run() {
						// Runs the fetch on this worker. urlCmd_refresh_ui then holds the worker
						// until the form is updated or the wait times out, and only after that is
						// the popup closed.
						boolean isCmdOK = mCamera.mUrlCfg.cmd_getAlarmRecording();
						urlCmd_refresh_ui("getStorageAlarmRecord", isCmdOK);
						notifyDestroyProgressDlg();
					}
	
				})).start();
		}
	}	
	
	/**
	 * Copies the form into the shared AlarmRecording config. isValid is false while the fields are
	 * written and is set back to true on every exit, so a parse failure leaves the config usable
	 * for another save. The spinner positions (0 or 1) become enable and streamid directly.
	 */
	private boolean setAlarmRecordParam() {
		boolean bRet = true;
	    mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid  = false;

		mCamera.mUrlCfg.CameraCfg.AlarmRecording.enable = spinAlarmRecording.getSelectedItemPosition();
		mCamera.mUrlCfg.CameraCfg.AlarmRecording.streamid = spinRecordStream.getSelectedItemPosition();
		
     	try {
     		mCamera.mUrlCfg.CameraCfg.AlarmRecording.duration = Integer.parseInt(edtPostRecording.getText().toString());
     	}
     	catch(Exception e) {
     		bRet = false;
     		log_err("setAlarmRecordParam,invalid edtPostRecording:"+edtPostRecording.getText());
     		mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid = true;
     		toastMsg(getText(R.string.txtPostRecording) + " invalid!");
     		return bRet;
     	}
     	
     	try {
     		mCamera.mUrlCfg.CameraCfg.AlarmRecording.splitduration = Integer.parseInt(edtFileSplit.getText().toString());
     	}
     	catch(Exception e) {
     		bRet = false;
     		log_err("setAlarmRecordParam,invalid edtFileSplit:"+edtFileSplit.getText());
     		mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid = true;
     		toastMsg(getText(R.string.txtFileSplit) + " invalid!");
     		return bRet;
     	}				
		mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid = true;

		return bRet;
	}
	
	private void setConfig() {		
		if(mCamera!=null) {			
			showProgress();
			
			(new Thread(new Runnable() {
			
				public void run() {							
					// Skips both the copy and the send when no valid fetch has happened, but the
					// popup still closes below.
					if(mCamera.mUrlCfg.CameraCfg.AlarmRecording.isValid) {
						boolean bRet = setAlarmRecordParam();
						if (bRet) {
							boolean isCmdOK=mCamera.mUrlCfg.cmd_setAlarmRecording();
							if (isCmdOK) {
								// Runs only after a successful save and before the result is
								// shown, so the popup stays up while this call waits.
								mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
							}
							urlCmd_refresh_ui("setStorageAlarmRecord", isCmdOK);
						}
					}
											
					notifyDestroyProgressDlg();
				}
				
			})).start();
		}
	}

}
