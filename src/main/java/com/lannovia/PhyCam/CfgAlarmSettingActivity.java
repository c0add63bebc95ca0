/*
 * Shows a menu of alarm settings for one camera. Each panel opens a settings activity for the same
 * camera, passing its UID as the "dev_uid" extra together with that screen's own request code. The
 * camera and its DeviceInfo are looked up by UID in MainActivity's lists, and the screen closes if
 * either is missing. On each window focus change it fetches system info and features if they are
 * not yet valid, then hides the panels the camera does not support.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tutk.IOTC.Camera;

public class CfgAlarmSettingActivity extends Activity {
	
	/**
	 * Request codes, one per child screen; each panel listener passes its own code to
	 * startActivityForResult.
	 */
	public static final int REQUEST_CODE_ALARM_RECORD = 0;
	public static final int REQUEST_CODE_ALARM_EMAIL = 1;
	public static final int REQUEST_CODE_ALARM_WINDOW = 2;
	public static final int REQUEST_CODE_GLOBAL_SETTING = 3;
	public static final int REQUEST_CODE_VOICE_DETECTION = 4;
	public static final int REQUEST_CODE_EXTERNAL_IO = 5;
	public static final int REQUEST_CODE_ALARM_SNAPSHOT = 6;

	private DeviceInfo mDevice = null;
	private Camera mCamera = null;
	private Button btnBack;
	private RelativeLayout panelAlarmRecording;
	private RelativeLayout panelAlarmEmail;
	private RelativeLayout panelAlarmWindow;
	private RelativeLayout panelGlobalSetting;
	private RelativeLayout panelAlarmSnapshot;
	private RelativeLayout panelVoiceDetection;
	private RelativeLayout panelExternalIO;
	
	/**
	 * Each panel listener sends mDevice.UID, so the child screen resolves the camera from the same
	 * UID this screen was given. Clicks do nothing while mCamera is null.
	 */
	private OnClickListener panelAlarmRecordingOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(mCamera!=null) {
				Bundle data = new Bundle();
				data.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmRecordSettingActivity.class);
				intent.putExtras(data);
				startActivityForResult(intent, REQUEST_CODE_ALARM_RECORD);
			}
	
		}

	};

	private OnClickListener panelAlarmEmailOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(mCamera!=null) {
				Bundle data = new Bundle();
				data.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmEmailSettingActivity.class);
				intent.putExtras(data);
				startActivityForResult(intent, REQUEST_CODE_ALARM_EMAIL);
			}
	
		}

	};

	private OnClickListener panelAlarmWindowOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(mCamera!=null) {
				Bundle data = new Bundle();
				data.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAlarmSettingActivity.this, CfgMotionWinSettingActivity.class);
				intent.putExtras(data);
				startActivityForResult(intent, REQUEST_CODE_ALARM_WINDOW);
			}
	
		}

	};
	
	private OnClickListener panelGlobalSettingOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(mCamera!=null) {
				Bundle data = new Bundle();
				data.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmGlobalSettingActivity.class);
				intent.putExtras(data);
				startActivityForResult(intent, REQUEST_CODE_GLOBAL_SETTING);
			}
	
		}

	};

	private OnClickListener panelAlarmSnapshotOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(mCamera!=null) {
				Bundle data = new Bundle();
				data.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmSnapshotSettingActivity.class);
				intent.putExtras(data);
				startActivityForResult(intent, REQUEST_CODE_ALARM_SNAPSHOT);
			}
	
		}

	};
	
	private OnClickListener panelVoiceDetectionOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(mCamera!=null) {
				Bundle data = new Bundle();
				data.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAlarmSettingActivity.this, CfgVoiceDetectionSettingActivity.class);
				intent.putExtras(data);
				startActivityForResult(intent, REQUEST_CODE_VOICE_DETECTION);
			}
	
		}

	};
	
	private OnClickListener panelExternalIOOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(mCamera!=null) {
				Bundle data = new Bundle();
				data.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAlarmSettingActivity.this, CfgExternalIOSettingActivity.class);
				intent.putExtras(data);
				startActivityForResult(intent, REQUEST_CODE_EXTERNAL_IO);
			}
	
		}

	};
	
	private OnClickListener btnBackOnClickListener = new OnClickListener() {

		public void onClick(View v) {
			quit();
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getText(R.string.txtAlarmActions));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		setContentView(R.layout.cfg_alarm_setting);
		
		// Both lookups compare UIDs without regard to case, so "abc" matches "ABC"; the camera and
		// the device must both be found.
		Bundle bundle = getIntent().getExtras();
		String mDeviceUID = bundle.getString("dev_uid");
		for(Camera camera: MainActivity.CameraList) {
			if(mDeviceUID.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				break;
			}
		}
		for(DeviceInfo device: MainActivity.DeviceList) {
			if(mDeviceUID.equalsIgnoreCase(device.UID)){
				mDevice = device;
				break;
			}
		}
		// Returns before any button or panel is bound when either lookup fails.
		if(mDevice == null||mCamera==null) {
			finish();
			return;
		}
		
		btnBack = (Button) findViewById(R.id.btnBack);			
		btnBack.setOnClickListener(btnBackOnClickListener);
								
		panelGlobalSetting = (RelativeLayout) findViewById(R.id.panelGlobalOnOff);
		panelGlobalSetting.setOnClickListener(panelGlobalSettingOnClickListener);
		
		panelAlarmWindow = (RelativeLayout) findViewById(R.id.panelAlarmWindow);
		panelAlarmWindow.setOnClickListener(panelAlarmWindowOnClickListener);

		panelVoiceDetection = (RelativeLayout) findViewById(R.id.panelVoiceDetection);
		panelVoiceDetection.setOnClickListener(panelVoiceDetectionOnClickListener);
		
		panelExternalIO = (RelativeLayout) findViewById(R.id.panelExternalIO);
		panelExternalIO.setOnClickListener(panelExternalIOOnClickListener);
		
		panelAlarmRecording = (RelativeLayout) findViewById(R.id.panelAlarmRecording);
		panelAlarmRecording.setOnClickListener(panelAlarmRecordingOnClickListener);
		
		panelAlarmSnapshot = (RelativeLayout) findViewById(R.id.panelAlarmSnapshot);
		panelAlarmSnapshot.setOnClickListener(panelAlarmSnapshotOnClickListener);
		
		panelAlarmEmail = (RelativeLayout) findViewById(R.id.panelAlarmEmail);
		panelAlarmEmail.setOnClickListener(panelAlarmEmailOnClickListener);

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Fetches only when the cached info is invalid, and does so on the main thread during the
		// focus change; later focus changes reuse the cached values.
		if(!mCamera.mUrlCfg.CameraCfg.SysInfo.isValid) {
			mCamera.mUrlCfg.cmd_getSysInfo();		
		}
		// FirmwareVer is parsed as a decimal number: "5.2" gives 5.2, which is below 6.0, so the
		// global on/off panel is hidden, while "6.0" keeps it. The string must parse, or
		// Double.valueOf throws.
		if(mCamera.mUrlCfg.CameraCfg.SysInfo.isValid &&
				Double.valueOf(mCamera.mUrlCfg.CameraCfg.SysInfo.FirmwareVer) < 6.0) {
			panelGlobalSetting.setVisibility(View.GONE);
		}
		
		if(!mCamera.mUrlCfg.CameraCfg.SysFeature.isValid) {
			mCamera.mUrlCfg.cmd_getSysFeature();
		}
		// A zero voicedetector or extio flag hides the matching panel. If the feature fetch
		// failed, both panels stay visible, and a panel that has been hidden is never shown again
		// here.
		if(mCamera.mUrlCfg.CameraCfg.SysFeature.isValid) {
			if(mCamera.mUrlCfg.CameraCfg.SysFeature.voicedetector==0) {
				panelVoiceDetection.setVisibility(View.GONE);
			}
			if(mCamera.mUrlCfg.CameraCfg.SysFeature.extio==0) {
				panelExternalIO.setVisibility(View.GONE);
			}			
		}		
	}

	/**
	 * The back key goes through quit, so the caller gets RESULT_CANCELED before the default
	 * handling finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}			
		
		return super.onKeyDown(keyCode, event);
	}	
	
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}
	
	/**
	 * Always returns RESULT_CANCELED; onDestroy also calls this.
	 */
	private void quit() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();	
	}

}
