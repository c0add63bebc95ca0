/*
 * A settings screen shows and changes a camera's digital input and output options through the
 * camera's URL configuration commands. onCreate finds the Camera and DeviceInfo whose UID matches
 * the "dev_uid" extra in MainActivity's shared lists, then sets up four spinners that stay
 * disabled until a read succeeds. On the first focus callback, queryConfig runs cmd_getDigitalIO
 * on a worker thread; the OK button runs setConfig, which writes changed spinner positions into
 * the camera's DigitalIO record and sends cmd_setDigitalIO. Each worker posts message 11 or 12 to
 * the UI handler and waits until the handler marks the update ended, then posts
 * DESTORY_PROGRESS_MESSAGE to close the progress popup.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgExternalIOSettingActivity  extends Activity   {
	private Button btnOK;
	private Button btnBack;
	private ProgressDialog progressDialog;
	private DeviceInfo mDevice;
	private Camera mCamera = null; 
	private Toast mToast = null;
	
	private Spinner spinExtInOn ;
	private Spinner spinExtInActive ;
	private Spinner spinExtOutOn ;
	private Spinner spinExtOutActive ;
	
	private void log_info(String sInfo){
	}
	/**
	 * Prefixes the message with the camera UID; it reads mCamera, so it assumes a camera was
	 * found.
	 */
	private void log_err(String sInfo){
		System.err.println("CfgExternalIOSettingActivity[UID-"+mCamera.getUID()+"]:"+sInfo);
	}
	
	/**
	 * One Toast is reused, so a quick second message replaces the text shown instead of queueing
	 * another toast.
	 */
	private void toastMsg(CharSequence txtMsg){
		if(mToast==null){
			mToast = Toast.makeText(this, txtMsg, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(txtMsg);
		}
		mToast.show();
	}

	// Called when the activity is first created.
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setTitle(this.getText(R.string.txtExternalIO));
			
			this.getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			);

			setContentView(R.layout.cfg_external_io);
			
			// UIDs are matched ignoring case, and the first match in each list wins.
			String devUID = this.getIntent().getExtras().getString("dev_uid");
			for(Camera camera:MainActivity.CameraList){
				if(devUID.equalsIgnoreCase(camera.getUID())){
					this.mCamera = camera;
					break;
				}
			}
			for(DeviceInfo dev: MainActivity.DeviceList){
				if(devUID.equalsIgnoreCase(dev.UID)){
					this.mDevice = dev;
					break;
				}
			}	
			
			// Both lookups must succeed because the handler and setConfig dereference mCamera and
			// its mUrlCfg directly.
			if(this.mDevice==null || this.mCamera==null){
				this.finish();
				return;
			}				

			
			btnOK = (Button)findViewById(R.id.btnOK);
			btnOK.setOnClickListener(btnOKOnClickListener);	
			
			btnBack = (Button)findViewById(R.id.btnBack);
			btnBack.setOnClickListener(btnBackOnClickListener);
	
			// Each spinner starts on a default position and disabled; only a successful read in
			// the handler enables them.
			spinExtInOn = (Spinner)this.findViewById(R.id.spinDigitalInOn);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 必须有，不然没下拉效果
			spinExtInOn.setAdapter(adapter);
			spinExtInOn.setSelection(0);
			spinExtInOn.setEnabled(false);
			
			spinExtInActive = (Spinner)this.findViewById(R.id.spinDigitalInActive);
			adapter = ArrayAdapter.createFromResource(this, R.array.ext_in_active,android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 必须有，不然没下拉效果
			spinExtInActive.setAdapter(adapter);
			spinExtInActive.setSelection(0);
			spinExtInActive.setEnabled(false);
			
			spinExtOutOn = (Spinner)this.findViewById(R.id.spinDigitalOutOn);
			adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 必须有，不然没下拉效果
			spinExtOutOn.setAdapter(adapter);
			spinExtOutOn.setSelection(0);
			spinExtOutOn.setEnabled(false);
			
			spinExtOutActive = (Spinner)this.findViewById(R.id.spinDigitalOutActive);
			adapter = ArrayAdapter.createFromResource(this, R.array.ext_out_active,android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 必须有，不然没下拉效果
			spinExtOutActive.setAdapter(adapter);
			// Unlike the other three spinners, output-active defaults to position 1.
			spinExtOutActive.setSelection(1);
			spinExtOutActive.setEnabled(false);
			

			// If the channel is down or isSupportUrlCmd(0) is false, clearing mGetConfig stops the
			// automatic read, and the toast tells the user why.
			if(mCamera.isChannelConnected()) {			
				if(!mCamera.isSupportUrlCmd(0)){
					mGetConfig = false;
					toastMsg(this.getText(R.string.txtLegacyFirmwareForRemoteConfig));
				}				
			} else {
				mGetConfig = false;
				toastMsg(this.getText(R.string.connstus_connection_failed));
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


		/**
		 * As a field initializer it is true before onCreate runs, so the read is attempted unless
		 * onCreate cleared it.
		 */
		private boolean mGetConfig =true;

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			// Clearing the flag first means the query starts once, on the first focus callback,
			// whether focus was gained or lost.
			if(mGetConfig){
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
		public boolean onKeyDown(int keyCode, KeyEvent event){

			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
			{
				// After quit sets the result, the key still goes to the default handling.
				quit();
			}
			break;
			default:
				break;
			}

			return super.onKeyDown(keyCode, event);
		}

		/**
		 * The result is always RESULT_CANCELED with an empty intent, even after settings were
		 * saved.
		 */
		private void quit(){
			closeProgress();
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}

		private View.OnClickListener btnOKOnClickListener=new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setConfig();
			}
		};
		
		
		private Button.OnClickListener btnBackOnClickListener=new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				quit();
			}
		};

		public static final int SET_CMD_INTERVAL_TIME = 100;
		public static final int GET_CMD_INTERVAL_TIME = 100;
		public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
		/**
		 * Written by the worker just before it posts a result, so the handler knows which command
		 * the result belongs to.
		 */
		private String curCmd = new String();

		public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
		public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
		/**
		 * Volatile because the worker thread polls it while the UI thread sets it back to END.
		 */
		private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;		
		private void urlCmd_refresh_ui(String cmd, boolean success){
			// The counter is pre-decremented after each 100 ms sleep, so the loop sleeps at most
			// 100 times: 100 × 100 ms gives the ten-second limit.
			int timeout100ms = 100;

			curCmd = cmd;
			// START is set before the message is sent, so the handler's END cannot be overwritten
			// afterwards.
			mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
			
			int uiMsg = success? 11:12;						
			Message msg = handler.obtainMessage();
			msg.what = uiMsg;				
			handler.sendMessage(msg);
			
			// wait up to 10 seconds for the UI thread to handle the result
			do {
				try {
					Thread.sleep(GET_CMD_INTERVAL_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(mUrlCmdUpdateUIStat==URL_CMD_UPDATE_UI_START && --timeout100ms >0);
		}
			
		public PopupWindow mInProgressWindow;
		
		/**
		 * Each call builds a new focusable popup centered on the root layout and keeps only the
		 * latest one in mInProgressWindow.
		 */
		private void showProgress(){
			View popupView = this.getLayoutInflater().inflate(R.layout.in_progress, null);
			mInProgressWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mInProgressWindow.setTouchable(true);
			mInProgressWindow.setOutsideTouchable(true);
			mInProgressWindow.setFocusable(true);
			
			mInProgressWindow.showAtLocation((View)findViewById(R.id.layout_cfg_external_io), Gravity.CENTER, 0, 0);
		}
		
		/**
		 * The null and isShowing checks let quit call this when no progress UI is open.
		 */
		private void closeProgress(){	
			if(progressDialog!=null) progressDialog.dismiss();					
			if(mInProgressWindow!=null && mInProgressWindow.isShowing() ) mInProgressWindow.dismiss();				
		}
					
		/**
		 * Posted only after the UI update has finished or timed out, so the popup closes after the
		 * spinners are refreshed.
		 */
		private void notifyDestroyProgressDlg() {
			Message msg = handler.obtainMessage();
			msg.what = DESTORY_PROGRESS_MESSAGE;
			handler.sendMessage(msg);
		}
		
		private void queryConfig(){
			if(mCamera==null) return;
			showProgress();
			
			new Thread(new Runnable(){
				@Override
				public void run() {										
					//获取摄像机配置
					boolean bResult = mCamera.mUrlCfg.cmd_getDigitalIO();
					
					//刷新UI
					urlCmd_refresh_ui("getDigitalIo", bResult);
					
					//销毁删除对话框
					notifyDestroyProgressDlg();					
				}				
			}).start();	

		}
		
		/**
		 * Writes are only attempted when DigitalIO.isValid, which the shown handler relies on to
		 * enable the spinners after a read. Each spinner position is compared with the stored
		 * field; for example, a stored InputOn of 0 and a spinner at 1 copies 1 in and sets
		 * needs_update. If nothing differs or the record is invalid, no command is sent, no
		 * message 11 or 12 is posted, and only the popup is closed.
		 */
		private void setConfig(){
			if(mCamera==null) return;
			showProgress();
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					boolean needs_update;
					
					if(mCamera.mUrlCfg.CameraCfg.DigitalIO.isValid){
						//子线程 执行
						needs_update = false;
						if(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputOn != spinExtInOn.getSelectedItemPosition()){
							mCamera.mUrlCfg.CameraCfg.DigitalIO.InputOn = spinExtInOn.getSelectedItemPosition();
							needs_update = true;
						}
						
						if(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputActive != spinExtInActive.getSelectedItemPosition()){
							mCamera.mUrlCfg.CameraCfg.DigitalIO.InputActive = spinExtInActive.getSelectedItemPosition();
							needs_update = true;
						}
						
						if(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputOn != spinExtOutOn.getSelectedItemPosition()){
							mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputOn = spinExtOutOn.getSelectedItemPosition();
							needs_update = true;
						}
						
						if(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputActive != spinExtOutActive.getSelectedItemPosition()){
							mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputActive = spinExtOutActive.getSelectedItemPosition();
							needs_update = true;
						}
						
						if(needs_update){
							boolean bResult = mCamera.mUrlCfg.cmd_setDigitalIO();
							
							// The reconnect runs only after a successful set, and it runs before
							// the UI refresh, so the worker is blocked during that wait.
							if(bResult){
								//等待设备保存配置文件，并重新登录
								mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
							}
							
							//刷新UI
							urlCmd_refresh_ui("setDigitalIo", bResult);
						}
					}
					
					notifyDestroyProgressDlg();		
				}				
			}).start();
		}
		
		/**
		 * Created as a field on the thread that constructs the activity, so handleMessage runs on
		 * the UI thread. Message 11 means the command succeeded, and 12 means it failed.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {	
					case DESTORY_PROGRESS_MESSAGE:{
						closeProgress();
					}
					break;
					
					case 11:{//for URL_CMD
						// The == checks match because curCmd is only ever assigned these same
						// literals, and equal string literals share one instance.
						if (curCmd ==  "getDigitalIo"){
							if(mCamera.mUrlCfg.CameraCfg.DigitalIO.isValid){
								spinExtInOn.setEnabled(true);
								// Stored values are used directly as spinner positions, so they
								// must stay within each array's range.
								spinExtInOn.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputOn);
								spinExtInActive.setEnabled(true);
								spinExtInActive.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.InputActive);
								spinExtOutOn.setEnabled(true);
								spinExtOutOn.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputOn);
								spinExtOutActive.setEnabled(true);
								spinExtOutActive.setSelection(mCamera.mUrlCfg.CameraCfg.DigitalIO.OutputActive);								
							}else{
								spinExtInOn.setEnabled(false);
								spinExtInActive.setEnabled(false);
								spinExtOutOn.setEnabled(false);
								spinExtOutActive.setEnabled(false);
								log_err(curCmd + "failed");
							}
						} else if(curCmd == "setDigitalIo") {
							//no code here
						} else {
							log_err("not my cmd:"+curCmd);
							// Leaving here keeps the state at START, so the waiting worker polls
							// until its ten-second limit.
							break;
						}
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					}break;

					case 12:{//for URL_CMD
						// Either failure leaves all four spinners disabled, so the user cannot
						// edit until the screen is opened again.
						if(curCmd=="getDigitalIo" || curCmd=="setDigitalIo"){
							//恢复为刚开始的默认数据
							spinExtInOn.setEnabled(false);
							spinExtInActive.setEnabled(false);
							spinExtOutOn.setEnabled(false);
							spinExtOutActive.setEnabled(false);
							mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
							toastMsg(curCmd+":failed!");
						}else{
							log_err("not my cmd:"+curCmd);
							break;
						}
					}break;

				}
				super.handleMessage(msg);
			}
		};
}
