/*
 * Shows a camera stream and saves snapshots from it. The screen registers itself as the camera's
 * IOTC listener. Callbacks store their data and post messages to a main-thread handler, which
 * updates the views. The newest frame is kept in mLastFrame, which the callback, the handler and
 * quit all share. Leaving saves that frame as the cover image for /live/ streams and returns the
 * UID; onDestroy unregisters and stops the stream.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoScreenActivity extends Activity implements IRegisterIOTCListener {

	private static final int HANDLE_MESSAGE_FRAME = 1;
	private static final int HANDLE_MESSAGE_FRAME_INFO = 2;
	private static final int HANDLE_MESSAGE_SNAPSHOT_SAVED = 3;

	private Camera mCamera = null;
	private DeviceInfo mDevice = null;
	private String mStreamName;
	/**
	 * Volatile, so the handler and quit read the latest bitmap reference written by the callback.
	 */
	private volatile Bitmap mLastFrame = null;

	private ImageView ivVideo;
	private TextView txtFrameRate;
	private Button btnSnapshot;
	private Button btnBack;

	private Toast mToast = null;

	private void log_err(String msg) {
		System.err.println("VideoScreenActivity[stream-" + mStreamName + "]:" + msg);
	}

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
		setContentView(R.layout.video_screen);

		Bundle extras = getIntent().getExtras();
		String uid = extras.getString("dev_uid");
		mStreamName = extras.getString("stream_name");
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
		if (mCamera == null || mDevice == null) {
			finish();
			return;
		}
		setTitle(mDevice.NickName + " " + mStreamName);

		ivVideo = (ImageView) findViewById(R.id.ivVideo);
		txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
		btnSnapshot = (Button) findViewById(R.id.btnSnapshot);
		btnSnapshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCamera.requestSnapshot();
			}
		});
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quit();
			}
		});

		// When the channel is down, the screen stays open with a toast but never registers or
		// starts the stream, so no frames arrive.
		if (!mCamera.isChannelConnected()) {
			toastMsg(getText(R.string.tip_not_connected));
			return;
		}
		mCamera.registerIOTCListener(this);
		mCamera.startShow(mStreamName);
	}

	/**
	 * Sends the back key through quit, so it saves the cover image and sets the result just like
	 * the Back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
			mCamera.stopShow();
		}
		super.onDestroy();
	}

	/**
	 * Only /live/ streams refresh <UID>.jpg, the file DeviceInfo.updSnapshot loads. A /live/
	 * stream that has shown a frame saves that frame; other streams save nothing. The result
	 * carries dev_uid in every case.
	 */
	private void quit() {
		if (mLastFrame != null && mStreamName.startsWith("/live/"))
			saveImage(mLastFrame, new File(mDevice.getSnapshotFolder(), mDevice.UID + ".jpg"));

		Intent intent = new Intent();
		intent.putExtra("dev_uid", mDevice.UID);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Creates the folder chain first, then writes a JPEG at quality 90 over any existing file.
	 * Returns false only on an IOException, which it logs to stderr.
	 */
	private boolean saveImage(Bitmap bmp, File file) {
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (IOException e) {
			log_err("saving " + file + " failed: " + e.getMessage());
			return false;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_MESSAGE_FRAME:
					ivVideo.setImageBitmap(mLastFrame);
					break;
				case HANDLE_MESSAGE_FRAME_INFO:
					// arg1 is the frame rate and arg2 the bit rate, cast to int in
					// receiveFrameInfo.
					txtFrameRate.setText(msg.arg1 + " fps, " + msg.arg2 + " kbps");
					break;
				case HANDLE_MESSAGE_SNAPSHOT_SAVED:
					toastMsg((String) msg.obj);
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		// Only the latest frame is kept. If several frames arrive before the handler runs, each
		// message shows whatever mLastFrame holds at that moment, so the frames in between are
		// skipped.
		mLastFrame = bmp;
		handler.sendEmptyMessage(HANDLE_MESSAGE_FRAME);
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int frameCount) {
		Message msg = handler.obtainMessage(HANDLE_MESSAGE_FRAME_INFO, frameRate, (int) bitRate);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp) {
		long now = System.currentTimeMillis();
		// The yyyyMMdd_HHmmss_SSS pattern names the file down to the millisecond. The database row
		// and the toast follow only a successful save.
		File file = new File(mDevice.getSnapshotFolder(), new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date(now)) + ".jpg");
		if (saveImage(bmp, file)) {
			DatabaseManager manager = new DatabaseManager(this);
			manager.addSnapshot(mDevice.UID, file.getAbsolutePath(), now, 0);
			handler.sendMessage(handler.obtainMessage(HANDLE_MESSAGE_SNAPSHOT_SAVED, file.getName()));
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
