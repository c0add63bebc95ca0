/*
 * Shows one image file fetched from a connected camera. The path is the store_directory extra
 * joined directly to file_name, with no separator added in between. A background thread downloads
 * and decodes the bytes, then passes the bitmap, or null on failure, to the handler. The handler
 * shows the image or a toast naming the path.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class RemoteSnapshotActivity extends Activity {

	private static final int HANDLE_MESSAGE_PHOTO = 1;

	private Camera mCamera = null;
	private String mFilePath;

	private ImageView ivPhoto;
	private Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_snapshot);

		Bundle extras = getIntent().getExtras();
		String uid = extras.getString("dev_uid");
		String fileName = extras.getString("file_name");
		mFilePath = extras.getString("store_directory") + fileName;
		setTitle(fileName);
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

		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// getRemoteFile may block, so it runs off the main thread; the views are touched only in
		// the handler.
		new Thread(new Runnable() {
			public void run() {
				byte[] data = mCamera.getRemoteFile(mFilePath);
				Bitmap bmp = (data == null) ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				handler.sendMessage(handler.obtainMessage(HANDLE_MESSAGE_PHOTO, bmp));
			}
		}).start();
	}

	/**
	 * Created during construction on the main thread with no Looper argument, so its messages run
	 * on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == HANDLE_MESSAGE_PHOTO) {
				if (msg.obj != null)
					ivPhoto.setImageBitmap((Bitmap) msg.obj);
				else
					Toast.makeText(RemoteSnapshotActivity.this, getText(R.string.txtQueryFailed) + ": " + mFilePath, Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
}
