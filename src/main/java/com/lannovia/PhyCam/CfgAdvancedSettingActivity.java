/*
 * Shows a menu of configuration panels for one camera, chosen by the UID passed in the launching
 * Intent, and opens a separate settings screen for each panel. onCreate matches that UID against
 * the camera and device lists held by MainActivity, and finishes at once if either lookup fails,
 * so the click listeners run only once mDevice and mCamera are set. Each panel listener passes the
 * same "dev_uid" extra on to its target screen and starts it for a result under its own request
 * code. The back button, the hardware Back key and destruction all go through quit, which reports
 * RESULT_CANCELED to the caller.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgAdvancedSettingActivity extends Activity
{
	private void log_info(String msg) {
		}
	/**
	 * Prefixes each error line with the camera UID so that messages can be told apart per device;
	 * it reads mCamera, so it relies on the lookup in onCreate having found a camera.
	 */
	private void log_err(String msg) { System.err.println("CfgAdvancedSettingActivity[UID-"+mCamera.getUID()+"]:" + msg);}
	
	/**
	 * Set only in onCreate, from the first list entry whose UID matches; the panel listeners read
	 * mDevice.UID to forward it.
	 */
	private DeviceInfo mDevice;
	private Camera mCamera = null;
	private Button btnBack;
	private RelativeLayout panelWiFiSetting;
	private RelativeLayout panelVideoQuality;
	private RelativeLayout panelDeviceMisc;
	private RelativeLayout panelCloudArchive;
	private RelativeLayout panelAlarmActions;
	private RelativeLayout panelLoginAccount;
	private RelativeLayout pnlDeviceInfo;

	/**
	 * Request codes count up from 0, one per panel, giving the values 0 to 6; for example,
	 * REQUEST_CODE_CLOUD_ARCHIVE works out to 0+1+1+1+1 = 4. Inserting a new code in the middle
	 * shifts every code after it.
	 */
	public static final int REQUEST_CODE_WIFI_SETUP = 0;
	public static final int REQUEST_CODE_VIDEO_SETTING = REQUEST_CODE_WIFI_SETUP + 1;
	public static final int REQUEST_CODE_DEVICE_MISC = REQUEST_CODE_VIDEO_SETTING + 1;
	public static final int REQUEST_CODE_ALARM_ACTION = REQUEST_CODE_DEVICE_MISC + 1; 
	public static final int REQUEST_CODE_CLOUD_ARCHIVE = REQUEST_CODE_ALARM_ACTION + 1;
	public static final int REQUEST_CODE_LOGIN_ACCOUNT = REQUEST_CODE_CLOUD_ARCHIVE + 1;
	public static final int REQUEST_CODE_ABOUT_DEVICE = REQUEST_CODE_LOGIN_ACCOUNT + 1;

	// a single Toast instance reused for all messages
	private Toast mToast = null;
	
	/**
	 * The first call creates the Toast and later calls only swap its text, so a new message
	 * replaces the one on screen rather than queuing behind it.
	 */
	private void toastMsg(CharSequence cs)
	{
		if (mToast != null)
		{
			mToast.setText(cs);
		} else
		{
			mToast = Toast.makeText(this, cs, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(this.getText(R.string.dialog_AdvancedSetting));
		
		// Keeps the display on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.cfg_advance_setting);
		
		Bundle b = getIntent().getExtras();
		// Precondition: the launching Intent carries a "dev_uid" string extra naming the device to
		// configure.
		String uid = b.getString("dev_uid");
		
		
		// UIDs are compared ignoring case, and the loop stops at the first match, so a later
		// duplicate entry is never picked.
		for (Camera camera : MainActivity.CameraList) {
			if (uid.equalsIgnoreCase(camera.getUID())) {
        		mCamera = camera;
				break;
        	} 
        }
		
		for (DeviceInfo device : MainActivity.DeviceList) {
			if (uid.equalsIgnoreCase(device.UID)) {
        		mDevice = device;
				break;
        	} 
        }
		
		// The listeners and log_err need both objects, so the screen closes here before any view
		// is wired up.
		if (mDevice == null || mCamera == null) {
			finish();
			return;
		}
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		panelWiFiSetting = (RelativeLayout)findViewById(R.id.panelWiFiSetting);
		panelWiFiSetting.setOnClickListener(pnlWifiSettingOnClickListener);
		panelVideoQuality = (RelativeLayout)findViewById(R.id.panelVideoQuality);
		panelVideoQuality.setOnClickListener(pnlVideoQualityOnClickListener);
		panelDeviceMisc = (RelativeLayout)findViewById(R.id.panelDeviceMisc);
		panelDeviceMisc.setOnClickListener(pnlDeviceMiscOnClickListener);
		
		panelCloudArchive = (RelativeLayout)findViewById(R.id.panelCloudArchive);
		panelCloudArchive.setOnClickListener(pnlCloudArchiveOnClickListener);
		
		panelAlarmActions = (RelativeLayout)findViewById(R.id.panelAlarmActions);
		panelAlarmActions.setOnClickListener(panelAlarmActionsOnClickListener);
		
		panelLoginAccount = (RelativeLayout)findViewById(R.id.panelLoginAccount);
		panelLoginAccount.setOnClickListener(panelLoginAccountOnClickListener);
		
		pnlDeviceInfo = (RelativeLayout)findViewById(R.id.panelAboutDevice);
		pnlDeviceInfo.setOnClickListener(pnlDeviceInfoOnClickListener);
		
		// A connected camera is asked whether it supports URL commands on channel 0, and a warning
		// shows if it does not; a camera that is not connected gets the connection-failed message
		// instead.
		if(mCamera.isChannelConnected()) {
	    	if (!mCamera.isSupportUrlCmd(0)) {
	    		toastMsg(this.getText(R.string.txtLegacyFirmwareForRemoteConfig));
	    	}
		} else {
			toastMsg(this.getText(R.string.connstus_connection_failed));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy()
	{
		// Routing destruction through quit sets the cancel result even when the screen closes
		// without the Back key.
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// After quit sets the result and finishes, the key event still goes to the
				// superclass, whose return value is passed back.
				quit();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each panel listener builds a bundle holding only "dev_uid" and pairs its target screen with
	 * one of the request codes above.
	 */
	private View.OnClickListener pnlDeviceInfoOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, CfgAboutDeviceActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ABOUT_DEVICE);
		}
	};
	
	private View.OnClickListener pnlVideoQualityOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, CfgVideoSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_VIDEO_SETTING);
		}
	};
	
	private View.OnClickListener panelAlarmActionsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, CfgAlarmSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ALARM_ACTION);
		}
	};
	
	private View.OnClickListener panelLoginAccountOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, CfgModifySecurityCodeActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_LOGIN_ACCOUNT);
		}
	};
	
	private View.OnClickListener pnlCloudArchiveOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			// The cloud-archive panel opens the network settings screen, under request code 4.
			intent.setClass(CfgAdvancedSettingActivity.this, CfgNetworkSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_CLOUD_ARCHIVE);
		}
	};
	
	private View.OnClickListener pnlWifiSettingOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (mCamera != null) {
				final Bundle bundle = new Bundle();
				bundle.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAdvancedSettingActivity.this, CfgWifiSettingActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CODE_WIFI_SETUP);				
			}
			
		}
	};
	
	private View.OnClickListener pnlDeviceMiscOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera != null) {
				final Bundle bundle = new Bundle();
				bundle.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.setClass(CfgAdvancedSettingActivity.this, CfgDeviceMiscActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CODE_DEVICE_MISC);				
			}
		}
	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			quit();
		}
	};
	
	
	/**
	 * Always reports RESULT_CANCELED with an empty Intent and then finishes; it is reached from
	 * the back button, the Back key and onDestroy.
	 */
	private void quit() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
