/*
 * Shows and edits a camera's global alarm switch, task switch and minimum motion length through
 * URL commands. onCreate finds the camera by the UID extra and builds the controls disabled; the
 * first window focus starts queryConfig and the OK button starts setConfig. Each runs its blocking
 * command on a worker thread, then urlCmd_refresh_ui posts message 11 or 12 to the handler and
 * waits until the handler marks mUrlCmdUpdateUIStat as END, so curCmd and that flag are shared
 * between the two threads. The worker then posts DESTORY_PROGRESS_MESSAGE so the progress popup is
 * closed on the UI thread.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgAlarmGlobalSettingActivity extends Activity {

	/**
	 * The same object held in MainActivity.CameraList, so changes setConfig makes to its mUrlCfg
	 * are visible through that list entry too.
	 */
	private Camera mCamera = null;
	
    private Spinner spinGlobalAlarmOn;
    private Spinner spinGlobalTaskOn;  
    private EditText edtMinMotionLen; 
    
    private Button btnOK;
    private Button btnBack;
    
    private Toast mToast = null;
    private ProgressDialog progressDialog;
    
    public PopupWindow mInProgressWindow;
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
    
    private void toastMsg(final CharSequence msg)
    {
    	// Posted to the UI thread so worker threads can call it; the single Toast is reused, so a
    	// new message replaces the text of the one already showing instead of queueing another.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			if(mToast != null)
    				mToast.setText(msg);
    			else
    				mToast = Toast.makeText(CfgAlarmGlobalSettingActivity.this, msg, Toast.LENGTH_SHORT);
    			mToast.show();
    		}
    	});
    }
   
	private void log_err(String pszMsg)
    {
    }
	
    public static final int GET_CMD_INTERVAL_TIME = 100;
    public static final int SET_CMD_INTERVAL_TIME = 100;
    
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;
	/**
	 * The worker thread sets START before posting a UI message and the handler sets END once it
	 * has applied it, which lets the wait loop in urlCmd_refresh_ui stop early.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	
	/**
	 * Name of the command whose result the next handler message reports; set by the worker in
	 * urlCmd_refresh_ui before posting.
	 */
	private String curCmd = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtGlobalSetting));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				   			 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_alarm_global_setting);
		
		Bundle bundle = this.getIntent().getExtras();
		String UID = bundle.getString("dev_uid");
		// UID match ignores case; with no match the activity finishes at once without building any
		// controls.
		for(Camera camera : MainActivity.CameraList) {
			if(UID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		if(mCamera == null){
			this.finish();
			return;
		}
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		edtMinMotionLen = (EditText)findViewById(R.id.edtMinMotionLen);
		//init spinGlobalAlarmOn
		spinGlobalAlarmOn = (Spinner)findViewById(R.id.spinGlobalAlarmOn);    
        ArrayAdapter<CharSequence> adapterLed = ArrayAdapter.createFromResource(this,
                R.array.switch_mode, android.R.layout.simple_spinner_item);
        
        adapterLed.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinGlobalAlarmOn.setAdapter(adapterLed);    
        spinGlobalAlarmOn.setSelection(0);
		//init spinGlobalTaskOn
        spinGlobalTaskOn = (Spinner)findViewById(R.id.spinGlobalTaskOn);    
        adapterLed = ArrayAdapter.createFromResource(this,
                R.array.switch_mode, android.R.layout.simple_spinner_item);
        
        adapterLed.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinGlobalTaskOn.setAdapter(adapterLed);    
        spinGlobalTaskOn.setSelection(0);
        // Clearing mGetConfig here means onWindowFocusChanged never calls queryConfig, so the
        // controls below stay disabled.
        if(mCamera.isChannelConnected())
	    {
	    	if(!mCamera.isSupportUrlCmd(0)) {
	    		mGetConfig = false;
	    		toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
	    	}
	    } else {
	    	mGetConfig = false;
	    	toastMsg(getText(R.string.connstus_connection_failed));
	    }
        // They remain disabled until a successful getGlobalOnOff result enables them in the
        // handler.
        spinGlobalAlarmOn.setEnabled(false);
        spinGlobalTaskOn.setEnabled(false);
        edtMinMotionLen.setEnabled(false);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg)
    	{
			switch(msg.what) {
			case 11:
			{
				// Success path: after a get, copies the camera's values into the controls, mapping
				// any nonzero switch value to spinner position 1.
				if(curCmd == "getGlobalOnOff") {
		       		if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid) {
		       			spinGlobalAlarmOn.setSelection(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn == 0 ? 0:1);
		       			spinGlobalAlarmOn.setEnabled(true);
		       			spinGlobalTaskOn.setSelection(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.taskOn == 0 ? 0:1);
		       			spinGlobalTaskOn.setEnabled(true);
		       			// A negative motionLength means the camera offers no such setting, so the
		       			// field shows 0 and stays locked.
		       			if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0) {
		       				edtMinMotionLen.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength));
		       				edtMinMotionLen.setEnabled(true);
		       			} else {
		       				edtMinMotionLen.setText("0");
		       				edtMinMotionLen.setEnabled(false);
		       			}
		       		} else {
		       			spinGlobalAlarmOn.setEnabled(false);
		       			spinGlobalTaskOn.setEnabled(false);
		       			edtMinMotionLen.setEnabled(false);
		       		}
				} else if (curCmd == "setGlobalOnOff") {
					// After a set, shows the stored value, which setAlarmGlobalParam has already
					// clamped; an entry of 15 reads back as 10.
					if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0) {
		       			edtMinMotionLen.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength));
		       		}
				} else {
					// Leaves the flag at START, so the waiting worker sleeps out its full count.
					log_err("not my cmd:" + curCmd);
					break;
				}
	       		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
			}
			break;
			case 12:
			{
				// Failure path: locks every control and reports the command name, e.g.
				// "getGlobalOnOff:failed!".
				if(curCmd == "getGlobalOnOff" || curCmd == "setGlobalOnOff") {
		       		spinGlobalAlarmOn.setEnabled(false);
		       		spinGlobalTaskOn.setEnabled(false);
		       		edtMinMotionLen.setEnabled(false);
		       		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} else {
					log_err("not my cmd:" + curCmd);
					break;
				}
				toastMsg(curCmd + ":failed!");
			}
			break;
    		case DESTORY_PROGRESS_MESSAGE:
    		{
    			// Falls through into default, which only breaks.
    			closeProgress();
    		}
    		default:
    			break;
			}
			super.handleMessage(msg);
    	}
	};
	
	private boolean mGetConfig = true;
	
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// The flag makes the query run only on the first focus gain, not on every later one.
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
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		switch ( keyCode )
       	{
			case KeyEvent.KEYCODE_BACK:
				quit();
			break;
			default:
			break;
       	}
   		return super.onKeyDown(keyCode, event);
    }
    
    private void quit()
    {
    	// Called from the back key, the Back button and onDestroy; it closes any progress UI and
    	// returns RESULT_CANCELED to the caller.
    	closeProgress();
    	Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
    }
	
    private void urlCmd_refresh_ui(String cmd, boolean bSuccess)
    {
    	//refresh ui and wait up to 100 x 100 ms for the handler to finish
    	int nCount = GET_CMD_INTERVAL_TIME;
    	curCmd = cmd;
    	mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
    	// 11 and 12 are the success and failure codes the handler switches on.
    	int uiMsg = bSuccess ? 11 : 12;
    	Message msg = handler.obtainMessage();
    	msg.what = uiMsg;
    	handler.sendMessage(msg);
    	// The count is checked only after each sleep, so the worker always sleeps at least one
    	// interval even if the handler has already finished.
    	do 
        {
        	try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        } while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--nCount > 0));
    }
    
	private void showProgress() {
		View layout = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(
				layout, 
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				true //focusable
				);
	   
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		
		// Shown centered over the activity's root layout; focusable and outside-touchable so it
		// takes input while up.
		mInProgressWindow.showAtLocation((View) this.findViewById(R.id.layout_cfg_alarm_global_setting), 
				   						 Gravity.CENTER,
				   						 0, 
				   						 0);
	}
	
	private void closeProgress() {
		// Both are checked because either kind of progress UI may be null or already closed.
		if(progressDialog != null){
        	progressDialog.dismiss();
        }
		if(mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
        }
	}
	
	private void notifyDestroyProgressDlg()
	{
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
					boolean bResult = mCamera.mUrlCfg.cmd_getGlobalOnOff();
					urlCmd_refresh_ui("getGlobalOnOff", bResult);
					notifyDestroyProgressDlg();
				}
			}).start();
		}
	}
	
	private boolean setAlarmGlobalParam()
	{
		// Stays -1 when the camera lacks the motion length setting, which then matches its
		// negative stored value in the change test below.
		int nTmpMotionLength = -1;
		boolean bChanged = false;
		if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0) {
			try {
				nTmpMotionLength = Integer.parseInt(edtMinMotionLen.getText().toString());
				// Values above 10 are cut to 10, e.g. "25" becomes 10; non-numeric text shows a
				// toast and reports no change.
				if(nTmpMotionLength > 10) {
					nTmpMotionLength = 10;
				}
			} catch (Exception e) {
				toastMsg(getText(R.string.txtMinMotionLength) + " invalid!");
				return bChanged;
			}
		}
		// Compares the entries with the cached values; spinner positions 0 and 1 are compared
		// directly with alarmOn and taskOn.
		if( (nTmpMotionLength != mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength) || 
				(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn != spinGlobalAlarmOn.getSelectedItemPosition()) || 
				(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.taskOn != spinGlobalTaskOn.getSelectedItemPosition())
			) { 
			// isValid is cleared while the fields are rewritten and set again only once they all
			// hold the new values.
			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid = false;
			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.alarmOn = spinGlobalAlarmOn.getSelectedItemPosition();
			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.taskOn = spinGlobalTaskOn.getSelectedItemPosition();
	 		if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength >= 0) {
	 			try {
	 				mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength = Integer.parseInt(edtMinMotionLen.getText().toString());
				} catch (Exception e) {
					return bChanged;
				}
		 		if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength > 10) {
		 			mCamera.mUrlCfg.CameraCfg.GlobalOnOff.motionLength = 10;
		 		}
	 		}
	 		mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid = true;
			bChanged = true;
		}
		return bChanged;
	}
	
	private void setConfig() {
		if(mCamera != null) {
			showProgress();
    	    new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs only after a successful get has marked the cached settings valid;
					// otherwise nothing is sent and only the progress popup is closed.
					if(mCamera.mUrlCfg.CameraCfg.GlobalOnOff.isValid) {
	
							boolean bRet = setAlarmGlobalParam();
							if(bRet) {
								boolean bResult = mCamera.mUrlCfg.cmd_setGlobalOnOff();
								// On success waits for the camera to reconnect before the UI is
								// refreshed with the result.
								if(bResult)
									mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
								urlCmd_refresh_ui("setGlobalOnOff", bResult);
							}
	
					}
					// Sent in every case so the progress popup always closes, whether or not a
					// command was sent.
					notifyDestroyProgressDlg();
				}
			}).start();
		}
	}
	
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
}
