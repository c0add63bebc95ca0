/*
 * Edits a device's nickname, view account and password. The dev_uid extra is used to find both the
 * live Camera and the DeviceInfo in MainActivity's lists; either may be absent, and every use
 * checks for null. OK writes the database row, copies the values into the DeviceInfo and
 * reconnects the camera only when the credentials changed, then returns RESULT_OK. Cancel returns
 * RESULT_CANCELED.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

public class EditDeviceActivity extends Activity {

	private static final int REQUEST_CODE_ADVANCED_SETTING = 0;

	private String mDevUID;
	private Camera mCamera = null;
	private DeviceInfo mDevice = null;

	private TextView txtUID;
	private EditText edtNickName;
	private EditText edtAccount;
	private EditText edtPassword;
	private Button btnAdvanced;
	private Button btnOK;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_device);

		Bundle extras = getIntent().getExtras();
		setTitle(extras.getString("dev_nickname"));
		mDevUID = extras.getString("dev_uid");
		for (Camera camera : MainActivity.CameraList) {
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		for (DeviceInfo device : MainActivity.DeviceList) {
			if (mDevUID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		txtUID = (TextView) findViewById(R.id.txtUID);
		txtUID.setText(mDevUID);
		edtNickName = (EditText) findViewById(R.id.edtNickName);
		// The form is filled from the intent extras, not from mDevice, so the caller has to pass
		// dev_nickname, view_acc and view_pwd.
		edtNickName.setText(extras.getString("dev_nickname"));
		edtAccount = (EditText) findViewById(R.id.edtAccount);
		edtAccount.setText(extras.getString("view_acc"));
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPassword.setText(extras.getString("view_pwd"));

		btnAdvanced = (Button) findViewById(R.id.btnAdvanced);
		btnAdvanced.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", mDevUID);
				Intent intent = new Intent();
				intent.setClass(EditDeviceActivity.this, CfgAdvancedSettingActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CODE_ADVANCED_SETTING);
			}
		});
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Whatever result CfgAdvancedSettingActivity returns, the password box is reloaded from
	 * mDevice.View_Password, so a password set there shows up here. Other unsaved edits in the
	 * form are kept.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ADVANCED_SETTING && mDevice != null)
			edtPassword.setText(mDevice.View_Password);
	}

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String nickname = edtNickName.getText().toString();
			String acc = edtAccount.getText().toString();
			String pwd = edtPassword.getText().toString();

			DatabaseManager manager = new DatabaseManager(EditDeviceActivity.this);
			manager.updateDeviceBasicByUID(mDevUID, nickname, acc, pwd);

			if (mDevice != null) {
				mDevice.NickName = nickname;
				mDevice.View_Account = acc;
				mDevice.View_Password = pwd;
			}
			// If only the nickname changed, the account and password still equal the camera's, so
			// there is no reconnect. With a new password the camera disconnects and connects again
			// using it. The database has already been written either way.
			if (mCamera != null && !(acc.equals(mCamera.getAcc()) && pwd.equals(mCamera.getPwd()))) {
				mCamera.disconnect();
				mCamera.connect(mDevUID, acc, pwd);
			}
			setResult(RESULT_OK, new Intent());
			finish();
		}
	};
}
