/*
 * Robolectric tests for live video, two-way audio and the SD card browser, run against the device
 * behind StandInRule. Each screen is built from the intent that MainActivity or the SD screen
 * asked to start. Results that arrive on Camera's worker threads are polled with
 * StandInRule.waitFor. Audio goes through Robolectric's AudioTrack and AudioRecord shadows: one
 * counts the bytes played and the other feeds the microphone.
 */
package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.IOTC.Camera;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveMediaTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * The first non-null bitmap seen becomes the reference, and success needs a later, different
	 * bitmap, so a single still image is not enough within the 10 s.
	 */
	private static boolean showsFrames(final ImageView view) {
		final Object[] first = { null };
		return StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				Object frame = (view.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
				if (first[0] == null)
					first[0] = frame;
				return frame != null && frame != first[0];
			}
		}, 10000);
	}

	@Test
	public void liveViewShowsFramesTakesASnapshotAndLeavesAThumbnail() throws Exception {
		final MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		// Tapping the first camera row starts the live screen for a result, with the stream name
		// in its intent.
		CameraTest.tap(main, R.id.lstCameraList, 0);
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("/live/1/h264.sdp", started.getStringExtra("stream_name"));
		final VideoScreenActivity live = Robolectric.buildActivity(VideoScreenActivity.class, started).setup().get();
		assertTrue(showsFrames((ImageView) live.findViewById(R.id.ivVideo)));
		// The frame rate text appears only after receiveFrameInfo, which Camera sends once at
		// least a second of frames has passed.
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return ((TextView) live.findViewById(R.id.txtFrameRate)).getText().toString().contains("fps");
			}
		}, 5000));

		// The snapshot is checked through the database's count of snapshots for the UID rather
		// than through the image itself.
		live.findViewById(R.id.btnSnapshot).performClick();
		final DatabaseManager db = new DatabaseManager(main);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return db.CountSnapshotByUID(StandInRule.UID) == 1;
			}
		}, 5000));

		// Back finishes the screen with RESULT_OK and leaves UID.jpg in the snapshot folder;
		// passing that result back to MainActivity puts a bitmap in the row.
		live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
		assertTrue(new File(MainActivity.DeviceList.get(0).getSnapshotFolder(), StandInRule.UID + ".jpg").exists());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(live).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		ImageView snap = (ImageView) CameraTest.row(main, R.id.lstCameraList, 0).findViewById(R.id.snapImg);
		assertTrue(snap.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void audioPlaysTheCameraAndSendsTheMicrophone() {
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		final AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.addAndGet(data.length);
			}
		});
		// Each read sleeps 20 ms and reports a full buffer, which paces the microphone data.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				SystemClock.sleep(20);
				return size;
			}
		});
		CameraTest.menu(main, R.id.lstCameraList, 0, R.id.menuAudio);
		ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		AudioActivity audio = controller.get();
		((ToggleButton) audio.findViewById(R.id.tbListen)).performClick();
		((ToggleButton) audio.findViewById(R.id.tbTalk)).performClick();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				// 3200 bytes is 200 ms at 8000 Hz 16-bit mono, required in both directions.
				return played.get() > 3200 && standIn.device.camera(StandInRule.UID).talkBytes > 3200;
			}
		}, 10000));
		// Destroying the screen stores both mode bits in LastAudioMode; a new AudioActivity built
		// from the same intent starts with both toggles checked.
		controller.pause().stop().destroy();
		assertEquals(AudioActivity.AUDIO_MODE_LISTEN | AudioActivity.AUDIO_MODE_TALK, StandInRule.camera(StandInRule.UID).LastAudioMode);

		AudioActivity again = Robolectric.buildActivity(AudioActivity.class, audio.getIntent()).setup().get();
		assertTrue(((ToggleButton) again.findViewById(R.id.tbListen)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.tbTalk)).isChecked());
		// The shared source is cleared so it does not carry over to later tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void sdCardScreenListsDeletesOpensAPhotoAndPlaysAClip() {
		final MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		main.findViewById(R.id.menuVideoAndPhoto).performClick();
		// Waits until the first SD row shows a count of 5 files.
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return ((TextView) CameraTest.row(main, R.id.lstVideoAndPhotoList, 0).findViewById(R.id.txtSdCnt)).getText().toString().equals("5");
			}
		}, 5000));

		CameraTest.tap(main, R.id.lstVideoAndPhotoList, 0);
		ActivityController<SdPhotoAndVideoViewActivity> controller = Robolectric.buildActivity(SdPhotoAndVideoViewActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// The screen is given window focus explicitly before its lists are awaited.
		controller.windowFocusChanged(true);
		final SdPhotoAndVideoViewActivity sd = controller.get();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				// The 3 photos and 2 videos make up the 5 counted on the main screen.
				return sd.photoInfoAdapter.getCount() == 3 && sd.videoInfoAdapter.getCount() == 2 && !sd.mInProgressWindow.isShowing();
			}
		}, 5000));

		sd.findViewById(R.id.btnPhoto).performClick();
		sd.findViewById(R.id.btnSelect).performClick();
		ListView photos = (ListView) sd.findViewById(R.id.lstPhotoList);
		// The checkbox comes from a view the adapter builds for item 0, so the selection lands on
		// the first photo, whose name is kept here.
		String deleted = sd.photoInfoAdapter.mediaFileInfoList.get(0).getFileName();
		((CheckBox) sd.photoInfoAdapter.getView(0, null, photos).findViewById(R.id.cbSelectStat)).performClick();
		sd.findViewById(R.id.btnDelete).performClick();
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return sd.photoInfoAdapter.getCount() == 2 && !sd.mInProgressWindow.isShowing();
			}
		}, 5000));
		// The file is gone from the device's SD folder, and the main screen's count drops from 5
		// to 4.
		assertFalse(new File(standIn.device.camera(StandInRule.UID).sdFolder(), deleted).exists());
		assertEquals(4, MainActivity.DeviceList.get(0).remoteFileCnt);

		photos.performItemClick(null, 0, 0);
		Intent photoIntent = shadowOf(sd).getNextStartedActivity();
		assertEquals("/disk/record/", photoIntent.getStringExtra("store_directory"));
		RemoteSnapshotActivity photo = Robolectric.buildActivity(RemoteSnapshotActivity.class, photoIntent).setup().get();
		final ImageView ivPhoto = (ImageView) photo.findViewById(R.id.ivPhoto);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return ivPhoto.getDrawable() instanceof BitmapDrawable;
			}
		}, 5000));

		// The same intent naming a file that isn't there ends in a toast naming that file.
		photoIntent.putExtra("file_name", "gone.jpg");
		Robolectric.buildActivity(RemoteSnapshotActivity.class, photoIntent).setup();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("gone.jpg");
			}
		}, 5000));

		((ListView) sd.findViewById(R.id.lstVideoList)).performItemClick(null, 0, 0);
		Intent clip = shadowOf(sd).getNextStartedActivity();
		// Video items open VideoScreenActivity on an RTSP path for the clip.
		assertTrue(clip.getStringExtra("stream_name").startsWith("/disk/rtsp/clip_"));
		VideoScreenActivity player = Robolectric.buildActivity(VideoScreenActivity.class, clip).setup().get();
		assertTrue(showsFrames((ImageView) player.findViewById(R.id.ivVideo)));
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
		// Unlike live view, playing a clip leaves no UID.jpg thumbnail.
		assertFalse(new File(MainActivity.DeviceList.get(0).getSnapshotFolder(), StandInRule.UID + ".jpg").exists());
	}

	@Test
	public void aDisconnectedCameraGivesNotConnected() {
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		// After the device stops, the camera is expected to reach DISCONNECTED within 5 s.
		standIn.device.stop();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return StandInRule.camera(StandInRule.UID).getConnectStat() == Camera.CONNECTION_STATE_DISCONNECTED;
			}
		}, 5000));
		// With the camera disconnected, the video menu only shows a toast and starts nothing, and
		// the row shows the disconnected status.
		CameraTest.menu(main, R.id.lstCameraList, 0, R.id.menuVideo);
		assertEquals(main.getText(R.string.tip_not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(main.getText(R.string.connstus_disconnect),
				((TextView) CameraTest.row(main, R.id.lstCameraList, 0).findViewById(R.id.status)).getText().toString());
	}
}
