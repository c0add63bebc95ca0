/*
 * First step of adding a camera. The user picks whether the camera is already on the network or
 * needs Wi-Fi setup, and the choice goes to SetupGuideHwActivity as the setup_wifi extra. A
 * RESULT_OK from that form, with its device extras, is passed unchanged to this screen's caller
 * and closes this screen. Any other result leaves it open for another choice.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SetupGuideChoiceActivity extends Activity {

	private static final int REQUEST_CODE_SETUP_FORM = 0;

	private Button btnCameraOnNetwork;
	private Button btnSetupWifi;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtChooseYourOption));
		setContentView(R.layout.setup_guide_choice);

		btnCameraOnNetwork = (Button) findViewById(R.id.btnCameraOnNetwork);
		btnCameraOnNetwork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSetupForm(false);
			}
		});
		btnSetupWifi = (Button) findViewById(R.id.btnSetupWifi);
		btnSetupWifi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSetupForm(true);
			}
		});
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void startSetupForm(boolean setupWifi) {
		Intent intent = new Intent();
		intent.putExtra("setup_wifi", setupWifi);
		intent.setClass(this, SetupGuideHwActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SETUP_FORM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancel in the form returns RESULT_CANCELED, which brings the user back to these choices.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
