/*
 * In-memory record of one camera: the device table's fields, runtime values, and the location of
 * its cover snapshot on external storage.
 */
package com.lannovia.PhyCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

public class DeviceInfo {

	public String UID;
	public String NickName;
	public String View_Account;
	public String View_Password;
	public String Status = "";
	public int HDview;
	public long FreshEventCnt;
	public int remoteFileCnt = -1;
	public Bitmap Snapshot = null;

	private Context mContext;

	public DeviceInfo(String uid, String nickname, String acc, String pwd, int pushMask, int hdView, int freshEventCnt, Context context) {
		UID = uid;
		NickName = nickname;
		View_Account = acc;
		View_Password = pwd;
		HDview = hdView;
		FreshEventCnt = freshEventCnt;
		mContext = context;
	}

	/**
	 * Returns <external storage>/<app name>/<UID>. The folder is not created here;
	 * VideoScreenActivity.saveImage makes it with mkdirs.
	 */
	public String getSnapshotFolder() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mContext.getText(R.string.app_name) + "/" + UID;
	}

	/**
	 * Reloads <UID>.jpg from that folder. A sampleSize of 2 decodes at half width and height.
	 * Snapshot is cleared first, so a missing or undecodable file leaves both it and the result
	 * null.
	 */
	public Bitmap updSnapshot(int sampleSize) {
		File file = new File(getSnapshotFolder(), UID + ".jpg");
		Snapshot = null;
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Snapshot = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		return Snapshot;
	}
}
