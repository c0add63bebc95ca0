/*
 * Form that adds a camera. It checks the input, inserts a device row, and returns the entered
 * values as extras along with the setup_wifi flag it was started with.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SetupGuideHwActivity extends Activity {

	private EditText edtNickName;
	private EditText edtUID;
	private EditText edtAccount;
	private EditText edtPassword;
	private Button btnOK;
	private Button btnCancel;

	private Toast mToast = null;

	/**
	 * Reuses a single Toast, so repeated taps replace the shown text instead of queueing more
	 * toasts.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null)
			mToast.setText(msg);
		else
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtMyCamera));
		setContentView(R.layout.setup_guide_hw);

		edtNickName = (EditText) findViewById(R.id.edtNickName);
		edtUID = (EditText) findViewById(R.id.edtUID);
		edtAccount = (EditText) findViewById(R.id.edtAccount);
		edtPassword = (EditText) findViewById(R.id.edtPassword);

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

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String nickname = edtNickName.getText().toString().trim();
			String uid = edtUID.getText().toString().trim();
			String acc = edtAccount.getText().toString().trim();
			// Unlike the other fields, the password is not trimmed, so leading or trailing spaces
			// stay part of it.
			String pwd = edtPassword.getText().toString();

			// UID and password are required; the account may be empty. A blank nickname falls back
			// to the UID, so a UID of ABC123 with no nickname is listed as ABC123.
			if (uid.length() == 0 || pwd.length() == 0) {
				toastMsg(getText(R.string.tips_all_field_can_not_empty));
				return;
			}
			if (nickname.length() == 0)
				nickname = uid;

			// The row is written before returning, so the caller gets extras for a device that is
			// already stored. Nothing here checks whether the UID already exists.
			DatabaseManager manager = new DatabaseManager(SetupGuideHwActivity.this);
			manager.addDevice(nickname, uid, acc, pwd);

			Bundle extras = new Bundle();
			extras.putString("dev_nickname", nickname);
			extras.putString("dev_uid", uid);
			extras.putString("view_acc", acc);
			extras.putString("view_pwd", pwd);
			extras.putBoolean("setup_wifi", getIntent().getBooleanExtra("setup_wifi", false));
			Intent intent = new Intent();
			intent.putExtras(extras);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
