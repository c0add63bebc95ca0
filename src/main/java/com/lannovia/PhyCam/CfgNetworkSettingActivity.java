/*
 * Shows a settings menu for one camera, chosen by the "dev_uid" extra, that opens two sub-screens:
 * FTP upload and storage parameters. onCreate finds the matching Camera and DeviceInfo in
 * MainActivity's shared static lists, then attaches the click handlers. Each panel passes the
 * device's UID on to its sub-activity through startActivityForResult, tagged with its own request
 * code. The back key and the back button both finish with RESULT_CANCELED.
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

import com.tutk.IOTC.Camera;

public class CfgNetworkSettingActivity extends Activity
{
	private Button btnBack;
	private Camera mCamera = null;
	private DeviceInfo mDevice;
	private RelativeLayout panelFTPLoad;
	private RelativeLayout panelStorageParams;
	
	/**
	 * Request codes tag which sub-screen a returned result came from.
	 */
	public static final int REQUEST_CODE_STORAGE_PARAMS = 0;
	public static final int REQUEST_CODE_FTP_UPLOAD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// setup title bar
		setTitle(getText(R.string.txtCloudArchive));
				
		// Prevent the screen from locking
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.cfg_network_setting);

		// The UID match ignores case and takes the first hit. If no camera matches, mCamera stays
		// null and both panels ignore clicks.
		String devUID = getIntent().getExtras().getString("dev_uid");
		for (Camera camera : MainActivity.CameraList) {
			if (devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		for (DeviceInfo dev : MainActivity.DeviceList) {
			if (devUID.equalsIgnoreCase(dev.UID)) {
				mDevice = dev;
				break;
			}
		}

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		panelFTPLoad = (RelativeLayout) findViewById(R.id.panelFTPUpload);
		panelFTPLoad.setOnClickListener(pnlFTPUploadOnClickListener);
		
		panelStorageParams = (RelativeLayout) findViewById(R.id.panelStorageParams);
		panelStorageParams.setOnClickListener(pnlStorageParamsOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) 
		{
			// quit() sets the result and finishes before super.onKeyDown runs, so the caller sees
			// RESULT_CANCELED.
			case KeyEvent.KEYCODE_BACK:
				quit();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void quit() 
	{
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	private View.OnClickListener pnlFTPUploadOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Without a matched camera the click does nothing.
			if (mCamera == null)
				return;
			
			Bundle mBundle = new Bundle();
			// The sub-activity gets the stored device UID, so it can do the same list lookup.
			mBundle.putString("dev_uid", mDevice.UID);

			Intent intent = new Intent();
			intent.setClass(CfgNetworkSettingActivity.this, CfgFtpUploadActivity.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, REQUEST_CODE_FTP_UPLOAD);
		}
	};
	
	private View.OnClickListener pnlStorageParamsOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mCamera == null)
				return;
			
			Bundle mBundle = new Bundle();
			mBundle.putString("dev_uid", mDevice.UID);

			Intent intent = new Intent();
			intent.setClass(CfgNetworkSettingActivity.this, CfgStorageParamsActivity.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, REQUEST_CODE_STORAGE_PARAMS);
		}
	};

	/**
	 * Takes the same exit path as the hardware back key.
	 */
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			quit();
		}
	};
}
