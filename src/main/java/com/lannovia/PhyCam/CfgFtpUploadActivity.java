/*
 * Reads and edits a camera's FTP upload settings through URL commands on the shared Camera found
 * in MainActivity.CameraList by the "dev_uid" extra. onCreate leaves every input disabled, and the
 * first window focus starts queryConfig. On a worker thread, queryConfig runs the get command,
 * then urlCmd_refresh_ui posts a result code to the handler and polls until the handler says the
 * views are updated. The OK button runs setConfig, which copies the fields into
 * mCamera.mUrlCfg.CameraCfg.FtpUpload, sends the set command and reconnects on success. Both
 * worker paths end by posting DESTORY_PROGRESS_MESSAGE, so the popup is closed on the handler's
 * thread.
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

public class CfgFtpUploadActivity extends Activity {
	private Camera mCamera = null;

	private EditText edtServer;
	private EditText edtPort;
	private EditText edtAccount;
	private EditText edtPassword;
	private EditText edtRemotePath;

	private Spinner  spinAuthentication;
	private Spinner  spinFtpUpload;

	private Button   btnOK;
	private Button   btnBack;
  	public PopupWindow mInProgressWindow;
	private ProgressDialog progressDialog;

	private Toast mToast = null;

	/**
	 * Handshake values for mUrlCmdUpdateUIStat: the worker thread sets START and sleeps until the
	 * handler writes END after redrawing.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
	/**
	 * Posted by worker threads so that closeProgress touches views only from the handler's thread.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

	/**
	 * Shared between the worker thread, which sets START and polls, and the handler, which sets
	 * END.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Command name whose result the handler is drawing. The handler compares it with == against
	 * the same string literals passed to urlCmd_refresh_ui, which match because Java interns equal
	 * literals.
	 */
	private String curCmd = null;

	/**
	 * Sleep in milliseconds between polls in urlCmd_refresh_ui.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100;
	public static final int SET_CMD_INTERVAL_TIME = 100;

	/**
	 * True while the first config query is still due. It is cleared when the channel is down or
	 * URL commands are unsupported, and once the query starts.
	 */
	private boolean mGetConfig = true;

	private void log_info(String msg)
	{
	}

	/**
	 * Reads mCamera's UID, so it must only be called after mCamera is found.
	 */
	private void log_err(String msg)
	{
		System.err.println("CfgFtpUploadActivity[UID-"+ mCamera.getUID() +"]:" + msg);
	}

	/**
	 * Posts to the UI thread so worker threads can call it. The single Toast is reused, so a new
	 * message replaces the text of one still showing.
	 */
	private void toastMsg(final CharSequence msgtext)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (mToast != null) {
					mToast.setText(msgtext);
				}
				else { 
					mToast = Toast.makeText(CfgFtpUploadActivity.this, msgtext, Toast.LENGTH_SHORT);
				}	
		        mToast.show();
			}
		});
	  }

 	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.txtFtpUpload));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_ftp_upload);	

		Bundle bundle = this.getIntent().getExtras();
		String devUID = bundle.getString("dev_uid");

		// Case-insensitive UID match against the shared camera list; the first match wins.
		for (Camera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
        
        // With no matching camera the screen closes, and the views and listeners are never set up.
        if (mCamera == null) {
			finish();
		}
        else {
			btnOK = (Button)findViewById(R.id.btnOK);
			btnOK.setOnClickListener(btnOKOnClickListener);
			btnBack = (Button)findViewById(R.id.btnBack);
			btnBack.setOnClickListener(btnBackOnClickListener);

			edtServer = (EditText)findViewById(R.id.edtServer);
			edtPort = (EditText)findViewById(R.id.edtPort);
			edtAccount = (EditText)findViewById(R.id.edtAccount);
			edtPassword = (EditText)findViewById(R.id.edtPassword);
			edtRemotePath = (EditText)findViewById(R.id.edtFtpRemotePath);			

			spinFtpUpload = (Spinner)findViewById(R.id.spinFtpUpload);
			// Both spinners use the switch_mode array; the handler maps a config value of 0 to
			// position 0 and any other value to position 1.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.switch_mode, 
					android.R.layout.simple_spinner_item);		
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			spinFtpUpload.setAdapter(adapter);  						
			spinFtpUpload.setSelection(0);
			spinFtpUpload.setOnItemSelectedListener(spinFtpUploadSelectedListener);			

			spinAuthentication = (Spinner)findViewById(R.id.spinAuthentication);
			adapter = ArrayAdapter.createFromResource(
					this, R.array.switch_mode, 
					android.R.layout.simple_spinner_item);		
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			spinAuthentication.setAdapter(adapter);	
			spinAuthentication.setSelection(0);
			spinAuthentication.setOnItemSelectedListener(spinAuthenticationItemSelectedListener);			

			// Decides whether onWindowFocusChanged will query: only a connected channel that
			// supports URL commands keeps mGetConfig true.
			if (mCamera.isChannelConnected()) {
				if (!mCamera.isSupportUrlCmd(0)) {
					mGetConfig = false;
					toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
				}
			}
			else {
				mGetConfig = false;
				toastMsg(getText(R.string.connstus_connection_failed));				
			}
			// The inputs stay disabled until a successful get enables them according to
			// FtpUpload.isValid.
			spinFtpUpload.setEnabled(false);
			spinAuthentication.setEnabled(false);
			edtServer.setEnabled(false);
			edtPort.setEnabled(false);
			edtAccount.setEnabled(false);
			edtPassword.setEnabled(false);			
			edtRemotePath.setEnabled(false);					                
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
    
	/**
	 * The query runs once, after the window gains focus, when the layout view that showProgress
	 * anchors the popup to is attached.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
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
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
				quit();
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Used by Back, the back key and onDestroy; it always reports RESULT_CANCELED, even after a
	 * successful set.
	 */
	private void quit()
	{			
		closeProgress();
		
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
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
	
	private OnItemSelectedListener spinFtpUploadSelectedListener = 
			new OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}			

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    };

	private OnItemSelectedListener spinAuthenticationItemSelectedListener = 
			new OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}			

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
    };
    
	/**
	 * Called on a worker thread and blocks it until the UI reflects the result. For example, with
	 * 100 tries of 100 ms, it waits at most about 10 seconds, and it leaves early once the handler
	 * writes END.
	 */
	private void urlCmd_refresh_ui(String curCmdTmp, boolean cmdResult)
	{	
		int urlCmdUpdateUIWaitTimeOut = 0;
		
		curCmd = curCmdTmp;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		int msgCode;
		// 11 means success and 12 means failure; the handler switches on these codes.
		if (cmdResult == true)
		{
			msgCode = 11;
		}
		else
		{
			msgCode = 12;
		}
		Message msg = handler.obtainMessage();
		msg.what = msgCode;
		handler.sendMessage(msg);

		// The pre-decrement in the loop condition limits the sleeps to 100.
		urlCmdUpdateUIWaitTimeOut = 100; // in case..but not expected	
		do {
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START
				&& (--urlCmdUpdateUIWaitTimeOut > 0));
	}
	
	private Handler handler = new Handler() 
	{
	
		// The Handler is built during field initialisation on the main thread, so the view updates
		// here run on the UI thread.
		public void handleMessage(Message msg) 
		{			
			switch (msg.what) {
				case 11:
				{
					if (curCmd == "getStorageFtpSending") {
						// Every input is enabled exactly when the camera reported a valid FTP
						// config.
						spinFtpUpload.setEnabled(mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid);
						spinAuthentication.setEnabled(mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid);
						edtServer.setEnabled(mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid);
						edtPort.setEnabled(mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid);
						edtAccount.setEnabled(mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid);
						edtPassword.setEnabled(mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid);
						edtRemotePath.setEnabled(mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid);

						if (mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid) {
							// A value of 0 selects position 0 and any other value selects 1; for
							// example, enable 2 shows position 1.
							spinFtpUpload.setSelection(mCamera.mUrlCfg.CameraCfg.FtpUpload.enable == 0 ? 0 : 1);
							edtServer.setText(mCamera.mUrlCfg.CameraCfg.FtpUpload.servername);
							edtPort.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.FtpUpload.port));
							spinAuthentication.setSelection(mCamera.mUrlCfg.CameraCfg.FtpUpload.auth == 0 ? 0 : 1);
							edtAccount.setText(mCamera.mUrlCfg.CameraCfg.FtpUpload.username);
							edtPassword.setText(mCamera.mUrlCfg.CameraCfg.FtpUpload.password);
							edtRemotePath.setText(mCamera.mUrlCfg.CameraCfg.FtpUpload.remotepath);
						}								
					}
					else if (curCmd == "setStorageFtpSending") {
					}
					else {
						// This break skips the END write, so the waiting worker sleeps until its
						// timeout.
						log_err("not my cmd:" + curCmd);
						break;
					}
					
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					break;
				}

				case 12:
				{
					// A failed get or set disables all inputs, so editing stays off for the rest
					// of this screen.
					if (curCmd == "getStorageFtpSending" || curCmd == "setStorageFtpSending") {
						spinFtpUpload.setEnabled(false);
						spinAuthentication.setEnabled(false);
						edtServer.setEnabled(false);
						edtPort.setEnabled(false);
						edtAccount.setEnabled(false);
						edtPassword.setEnabled(false);
						edtRemotePath.setEnabled(false);

						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
						toastMsg(curCmd + ":failed!");								
					}
					else {
						log_err("not my cmd:" + curCmd);
					}
				}
				break;

				case DESTORY_PROGRESS_MESSAGE:
				{
					closeProgress();
					break;
				}

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Each call inflates a new focusable popup centred over the layout root and replaces
	 * mInProgressWindow.
	 */
	private void showProgress()
	{
		LayoutInflater inflater = getLayoutInflater();
				
		// Inflate the custom layout/view
		View customView = inflater.inflate(R.layout.in_progress, null);
				
		mInProgressWindow = new PopupWindow(
							customView,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT,
							true
					);		
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);			
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_ftp_upload), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * The null and isShowing checks let this run harmlessly when nothing is shown, for example
	 * from quit after the worker already closed the popup.
	 */
	private void closeProgress() 
	{	
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		if (mInProgressWindow != null) {
			if (mInProgressWindow.isShowing()) {
				mInProgressWindow.dismiss();
			}
		}
	}
	
	/**
	 * Worker threads cannot touch views, so they post a message and the handler closes the popup.
	 */
	private void notifyDestroyProgressDlg()
	{
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);	
	}

	/**
	 * The popup stays up until urlCmd_refresh_ui returns, which happens after the fields are
	 * filled or the poll times out.
	 */
	private void queryConfig()
	{
		if(mCamera == null){
			return;
		}

		showProgress();
		
		new Thread(new Runnable() {
			public void run() {
				boolean bResult = false;

		        bResult = mCamera.mUrlCfg.cmd_getFtpUpload();
		        urlCmd_refresh_ui("getStorageFtpSending", bResult);	
							
				notifyDestroyProgressDlg();			
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread. isValid is false while fields are written. A non-numeric port
	 * such as "abc" or an empty one throws, restores isValid and returns false before any command
	 * is sent. The enable and servername values already written stay in the shared config.
	 */
	private boolean setFtpUploadParam()
	{
		boolean bRet = true;		
		mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid = false;
		mCamera.mUrlCfg.CameraCfg.FtpUpload.enable = spinFtpUpload.getSelectedItemPosition();	
		mCamera.mUrlCfg.CameraCfg.FtpUpload.servername = edtServer.getText().toString();	
		try {
			mCamera.mUrlCfg.CameraCfg.FtpUpload.port = Integer.parseInt(edtPort.getText().toString());
		} catch(Exception e) {
			bRet = false;
			log_err("setFtpUpload,invalid edtPort:" + edtPort.getText());
			mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid = true;
			toastMsg(getText(R.string.txtPort) + " invalid!");
			return bRet;
		}		
		mCamera.mUrlCfg.CameraCfg.FtpUpload.auth = spinAuthentication.getSelectedItemPosition();		
		mCamera.mUrlCfg.CameraCfg.FtpUpload.username = edtAccount.getText().toString();		
		mCamera.mUrlCfg.CameraCfg.FtpUpload.password = edtPassword.getText().toString();			
		mCamera.mUrlCfg.CameraCfg.FtpUpload.remotepath = edtRemotePath.getText().toString();
		mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid = true;
		
		return bRet;
	}    
	
	/**
	 * Proceeds only if an earlier get marked the config valid. Otherwise, or when the port is
	 * invalid, the worker sends nothing and just closes the progress popup.
	 */
	private void setConfig()
	{
		if(mCamera == null){
			return;
		}

		showProgress();
		
		new Thread(new Runnable() {
			public void run() {
				boolean bResult = false;

				if (mCamera.mUrlCfg.CameraCfg.FtpUpload.isValid) {
					boolean bRet = setFtpUploadParam();
					if (bRet) {
				        bResult = mCamera.mUrlCfg.cmd_setFtpUpload();
						// Reconnects only after a successful set, and does so before the UI
						// refresh, so the popup stays up through the reconnect wait.
						if (bResult)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);	

						urlCmd_refresh_ui("setStorageFtpSending", bResult);
					}
				}
							
				notifyDestroyProgressDlg();			
			}
		}).start();
	}
}
