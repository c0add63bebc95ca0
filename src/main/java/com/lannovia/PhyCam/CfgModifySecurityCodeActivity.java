/*
 * Changes a camera's security code. It checks the entered old password against the stored
 * DeviceInfo, sends a set-password IO-control request through the shared Camera, and waits for the
 * camera's reply or a 5-second timer. onCreate registers the activity as an IOTC listener.
 * receiveIOCtrlData forwards each IO-control packet from this camera to the handler, using the
 * packet type as the message code. On a successful reply the handler updates the DeviceInfo, the
 * Camera and the database, then quits. quit unregisters the listener, cancels the timer and
 * returns RESULT_OK only after success.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.util.Timer;
import java.util.TimerTask;

public class CfgModifySecurityCodeActivity extends Activity 
								implements IRegisterIOTCListener  {
	private Camera mCamera = null;
	
	private EditText edtOldPassword;
	private EditText edtNewPassword;
	private EditText edtConfirmPassword;
	
	private Button btnCancel;
	private Button btnOK;
	
	/**
	 * Stored entry with the same UID; its View_Password is what the entered old password is
	 * checked against.
	 */
	private DeviceInfo mDevice;
	/**
	 * Held between sending the request and handling the reply, so the handler can store it.
	 */
	private String newPassword;

	/**
	 * Set only when the camera confirms the change; quit uses it to choose RESULT_OK.
	 */
	private boolean isModifyPassword = false;
	
	private ProgressDialog progressDialog;
  	public PopupWindow mInProgressWindow;
	
	private Toast mToast = null;
	/**
	 * Message code for the timer's timeout; it shares the handler's switch with IO-control types.
	 */
	public static final int IO_CTRL_CMD_TIMEOUT = 0xEEEEEEEE;
	public TimerTask ioCtrlTimerTask;
	private Timer ioCtrlTimer;
	
 	private void log_info(String msg)
	{
	}

	private void log_err(String msg)
	{
		System.err.println("CfgModifySecurityCodeActivity[UID-"+ mCamera.getUID() +"]:" + msg);
	}
	
	/**
	 * Not posted to the UI thread; it is called only from the click listener and the handler,
	 * which both run there.
	 */
	private void toastMsg(CharSequence msgtext)
	{
		if (mToast != null) {
			mToast.setText(msgtext);
		}
		else { 
			mToast = Toast.makeText(this, msgtext, Toast.LENGTH_SHORT);
		}	
        mToast.show();
	}
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.dialog_ModifySecurityCode));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        setContentView(R.layout.modify_security_code);
                
        Bundle bundle = this.getIntent().getExtras();
		String devUID = bundle.getString("dev_uid");
        
		// The listener is registered only on the matched camera; with no match, mCamera stays null
		// and OK sends nothing.
		for (Camera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		for (DeviceInfo dev : MainActivity.DeviceList) {
		    if (devUID.equalsIgnoreCase(dev.UID)) {
			 	mDevice = dev;
				break;
			 }
		}
	
        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(btnCancelOnClickListener);
        
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);       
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
            
    @Override
    protected void onDestroy() {

		quit();
		super.onDestroy();
    }
       
    /**
     * Runs from Cancel, the back key, onDestroy and after a reply. Unregistering stops further
     * IO-control callbacks, and cancelling the timer drops a pending timeout.
     */
    private void quit() {
    	if(mCamera != null){
    		mCamera.unregisterIOTCListener(this);
    	}
    	if(ioCtrlTimer != null){
    		ioCtrlTimer.cancel();
    	}
    	
    	Intent Result = new Intent();
		setResult(isModifyPassword ? RESULT_OK : RESULT_CANCELED, Result);
	
        finish();
    }
    
    private OnClickListener btnOKOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			String old = edtOldPassword.getText().toString();
			String nPwd = edtNewPassword.getText().toString();
			String cPwd = edtConfirmPassword.getText().toString();
									
			// Checks run in order: any empty field, then the old password against the stored one,
			// then new against confirm. Both comparisons ignore case, so "Abc" and "aBC" pass.
			if (old.length() == 0 || nPwd.length() == 0 || cPwd.length() == 0) {					
                String msg = getText(R.string.tips_all_field_can_not_empty).toString();				
				toastMsg(msg);				
			}
			else if (!old.equalsIgnoreCase(mDevice.View_Password)) {									
                String msg = getText(R.string.tips_old_password_is_wrong).toString();
				toastMsg(msg);
			}			
			else if (!nPwd.equalsIgnoreCase(cPwd)) {									
                String msg = getText(R.string.tips_new_passwords_do_not_match).toString();
				toastMsg(msg);
			}
			else {
        		log_info("old-"+old +",new-"+nPwd);
        		
        		if(mCamera != null){
        			newPassword = nPwd;
        			showProgress();
        			
        			// If no reply arrives within 5000 ms, the timer posts IO_CTRL_CMD_TIMEOUT to
        			// the handler; a reply cancels the task first.
        			ioCtrlTimer = new Timer();
				    ioCtrlTimerTask = new TimerTask() {
                        public void run() {
                            Message msg = handler.obtainMessage();
                            msg.what = IO_CTRL_CMD_TIMEOUT;
                            handler.sendMessage(msg);	                            
                        }    
                    };

					ioCtrlTimer.schedule(ioCtrlTimerTask, 5000);  

					// The request carries both the old and new passwords; the reply comes back
					// through receiveIOCtrlData as IOTYPE_USER_IPCAM_SETPASSWORD_RESP.
					byte[] byteArray = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(old, nPwd);							
					mCamera.sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ, byteArray);
        		}        				
			}
											
		}
	};
	
	private OnClickListener btnCancelOnClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			quit();
		}
	};
	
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
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_modify_security_code), Gravity.CENTER, 0, 0);
	}
	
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
	
	private Handler handler = new Handler() 
	{
		
		public void handleMessage(Message msg) 
		{			
			switch (msg.what) 
			{
				// A timeout closes the popup and reports failure but leaves the screen open. The
				// listener stays registered, so a late reply still reaches the next case.
				case IO_CTRL_CMD_TIMEOUT:

                    closeProgress();
                
					String failedMsg = getText(R.string.tips_modify_security_code_failed).toString();        					
					toastMsg(failedMsg);
				
                    log_err("Modify Security code timeout!");
					break;
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP:
				{			
					Bundle bundle = msg.getData();
					byte[] data = bundle.getByteArray("data");	
					
					// A first byte of 0 means the camera accepted the change; any other value is a
					// failure.
					if (data[0] == 0) {									
						String msgtext = getText(R.string.tips_modify_security_code_ok).toString();
						toastMsg(msgtext);
						mDevice.View_Password = newPassword;
						
						// Keeps the in-memory camera and the saved device row in step with the new
						// password; the row is written with the fixed user name "admin".
						mCamera.setPwd(newPassword);
						DatabaseManager manager = new DatabaseManager(CfgModifySecurityCodeActivity.this);
        				manager.updateDeviceBasicByUID(mDevice.UID, mDevice.NickName, "admin", mDevice.View_Password);
        				isModifyPassword = true;					
					} else {
						String msgtext = getText(R.string.tips_modify_security_code_failed).toString();
						toastMsg(msgtext);						
					}
					
					// Stops the timeout once a reply is handled; the screen then closes on both
					// success and failure.
					ioCtrlTimerTask.cancel();

                    closeProgress();

					quit();	
		    	break;
				}
			}		
			super.handleMessage(msg);
		}
	};

	/**
	 * The listener interface requires these callbacks; this screen only acts on IO-control data.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
				
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, 
			 int frameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	/**
	 * Packets from other cameras are ignored by the identity check. Each matching packet is copied
	 * into a Bundle and posted, so all view and state changes happen on the handler's thread.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) 
	{
		if(mCamera == camera){			
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
					
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);	
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) 
	{	        
    }

    @Override
    public void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp){
	
	}
}
