/*
 * Lets the user turn listening to and talking through a camera on and off; the camera is taken
 * from MainActivity.CameraList by UID, ignoring case. The camera's LastAudioMode bit mask sets
 * both toggles on entry and gains or loses one bit per change. The mask outlives this screen,
 * while the streams run only as long as the screen does.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.tutk.IOTC.Camera;

public class AudioActivity extends Activity {

	public static final int AUDIO_MODE_LISTEN = 1;
	public static final int AUDIO_MODE_TALK = 2;

	private Camera mCamera = null;

	private ToggleButton tbListen;
	private ToggleButton tbTalk;
	private Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);

		Bundle extras = getIntent().getExtras();
		String uid = extras.getString("dev_uid");
		setTitle(extras.getString("dev_nickname"));
		for (Camera camera : MainActivity.CameraList) {
			if (uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		if (mCamera == null) {
			finish();
			return;
		}

		tbListen = (ToggleButton) findViewById(R.id.tbListen);
		// The toggle is checked before its listener is attached, so restoring the state calls no
		// setAudioMode. The matching streams are started at the end of onCreate instead.
		tbListen.setChecked((mCamera.LastAudioMode & AUDIO_MODE_LISTEN) != 0);
		tbListen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				setAudioMode(AUDIO_MODE_LISTEN, isChecked);
			}
		});
		tbTalk = (ToggleButton) findViewById(R.id.tbTalk);
		tbTalk.setChecked((mCamera.LastAudioMode & AUDIO_MODE_TALK) != 0);
		tbTalk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				setAudioMode(AUDIO_MODE_TALK, isChecked);
			}
		});
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		if (tbListen.isChecked())
			mCamera.startListening();
		if (tbTalk.isChecked())
			mCamera.startSpeaking();
	}

	/**
	 * Keeps the mask and the stream in step. Turning talk on with mask 1 gives 1 | 2 = 3 and
	 * starts speaking. Turning listen off from 3 gives 3 & ~1 = 2 and stops listening.
	 */
	private void setAudioMode(int mode, boolean on) {
		if (on)
			mCamera.LastAudioMode |= mode;
		else
			mCamera.LastAudioMode &= ~mode;

		if (mode == AUDIO_MODE_LISTEN && on)
			mCamera.startListening();
		else if (mode == AUDIO_MODE_LISTEN)
			mCamera.stopListening();
		else if (on)
			mCamera.startSpeaking();
		else
			mCamera.stopSpeaking();
	}

	@Override
	protected void onDestroy() {
		if (mCamera != null) {
			// Both streams stop, but LastAudioMode keeps its bits, so reopening the screen starts
			// them again.
			mCamera.stopListening();
			mCamera.stopSpeaking();
		}
		super.onDestroy();
	}
}
