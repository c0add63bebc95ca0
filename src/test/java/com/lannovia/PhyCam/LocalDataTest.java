/*
 * Tests the data the app keeps on the phone: event and snapshot rows in the SQLite tables behind
 * DatabaseManager, and media files in a camera's snapshot folder. Each test seeds rows through db
 * and files through mediaFile, starts MainActivity through the StandInRule, and drives the screens
 * with clicks and dialog buttons. It then checks both what the views show and what count() finds
 * in the tables. Work a screen finishes in the background is polled for with StandInRule.waitFor
 * for up to five seconds.
 */
package com.lannovia.PhyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Built on the Robolectric application context; tests write rows through it before the screens
	 * start and read them back through count().
	 */
	private final DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());

	/**
	 * Returns the int in the first column of the first result row, closing cursor and database on
	 * each call. The query must yield a row: with none, moveToFirst fails and getInt throws.
	 * COUNT(*) queries always yield one, but a lookup by timestamp needs a matching event.
	 */
	private int count(String sql, String... args) {
		SQLiteDatabase d = db.getReadableDatabase();
		Cursor c = d.rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		d.close();
		return n;
	}

	private static String rowText(MainActivity main, int listId, int position, int id) {
		return ((TextView) CameraTest.row(main, listId, position).findViewById(id)).getText().toString();
	}

	@Test
	public void savedCamerasComeBackAndTheAlarmTabCountsNewEvents() {
		// Three new events for UID; the second is then marked read, so two stay new and the alarm
		// tab must show 2.
		db.addEvent(StandInRule.UID, "2026-12-01 10:00:00", "motion", 1);
		db.addEvent(StandInRule.UID, "2026-12-02 10:00:00", "motion", 1);
		db.addEvent(StandInRule.UID, "2026-12-03 10:00:00", "motion", 1);
		db.updateSingleEvent(StandInRule.UID, "2026-12-02 10:00:00", "motion");
		// One new event for UID_FW5, whose alarm row must still read OFF, not 1, once its push
		// mask is set below.
		db.addEvent(StandInRule.UID_FW5, "2026-12-03 10:00:00", "motion", 1);
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234", StandInRule.UID_FW5, "Garage", "1234");
		StandInRule.camera(StandInRule.UID_FW5).setPushMask(true);

		assertEquals("Front door", rowText(main, R.id.lstCameraList, 0, R.id.nickName));
		assertEquals("Garage", rowText(main, R.id.lstCameraList, 1, R.id.nickName));
		main.findViewById(R.id.menuAlarm).performClick();
		assertEquals("2", rowText(main, R.id.lstAlarmList, 0, R.id.txtAlarmCnt));
		assertEquals("OFF", rowText(main, R.id.lstAlarmList, 1, R.id.txtAlarmCnt));
	}

	/**
	 * Robolectric only records the intent the tapped alarm row starts, so the event list is built
	 * from that recorded intent and set up here.
	 */
	private static EventListActivity openEvents(MainActivity main) {
		main.findViewById(R.id.menuAlarm).performClick();
		CameraTest.tap(main, R.id.lstAlarmList, 0);
		return Robolectric.buildActivity(EventListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String eventAt(EventListActivity events, int position) {
		ListView list = (ListView) events.findViewById(R.id.lstEventList);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.timestamp)).getText().toString();
	}

	private static void clickEvent(EventListActivity events, int position, int button) {
		ListView list = (ListView) events.findViewById(R.id.lstEventList);
		// Clicks with no row view; the dialog this click opens is then taken as the latest dialog.
		list.performItemClick(null, position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work the button posted to the main looper, so the list and the table have
		// changed before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eventListShowsNewestFirstMarksReadAndDeletes() {
		// Added out of timestamp order, so the first asserts show the list sorts newest first:
		// latest timestamp at position 0, the middle one at 1.
		db.addEvent(StandInRule.UID, "2026-12-01 10:00:00", "motion", 1);
		db.addEvent(StandInRule.UID, "2026-12-03 10:00:00", "motion", 1);
		db.addEvent(StandInRule.UID, "2026-12-02 10:00:00", "offline", 0);
		EventListActivity events = openEvents(standIn.startMain(StandInRule.UID, "Front door", "1234"));
		assertEquals("2026-12-03 10:00:00", eventAt(events, 0));
		assertEquals("2026-12-02 10:00:00", eventAt(events, 1));

		// The positive button on the newest event clears its isnew value in the table.
		clickEvent(events, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("SELECT isnew FROM event WHERE timestamp = ?", "2026-12-03 10:00:00"));
		// The negative button deletes the event at position 1, leaving two rows for UID, and the
		// oldest event moves up into that position.
		clickEvent(events, 1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, count("SELECT COUNT(*) FROM event WHERE dev_uid = ?", StandInRule.UID));
		assertEquals("2026-12-01 10:00:00", eventAt(events, 1));

		// Once confirmed, the delete button removes every event of this camera from both the table
		// and the adapter.
		events.findViewById(R.id.btnDelete).performClick();
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("SELECT COUNT(*) FROM event WHERE dev_uid = ?", StandInRule.UID));
		assertEquals(0, ((ListView) events.findViewById(R.id.lstEventList)).getAdapter().getCount());
	}

	@Test
	public void alarmViewListsSelectsAndDeletesEvents() throws Exception {
		db.addEvent(StandInRule.UID, "2026-12-01 10:00:00", "motion", 1);
		db.addEvent(StandInRule.UID, "2026-12-02 10:00:00", "door", 2);
		standIn.startMain(StandInRule.UID, "Front door", "1234");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmViewActivity.class);
		intent.putExtra("dev_uid", StandInRule.UID);
		intent.putExtra("dev_nickname", "Front door");
		ActivityController<AlarmViewActivity> controller = Robolectric.buildActivity(AlarmViewActivity.class, intent).setup();
		// Window focus is reported as well, as a shown activity would receive it, before the test
		// waits for the list to fill.
		controller.windowFocusChanged(true);
		final AlarmViewActivity alarms = controller.get();
		final ListView list = (ListView) alarms.findViewById(R.id.lstAlarmList);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 2;
			}
		}, 5000));
		assertEquals("(2)", ((TextView) alarms.findViewById(R.id.txtTag)).getText().toString());

		// Selection mode; row 0 holds the newest event, the door one, whose box is checked next.
		alarms.findViewById(R.id.btnSelect).performClick();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2026-12-02 10:00:00", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
		((CheckBox) row.findViewById(R.id.cbSelectStat)).performClick();
		assertEquals("(1)", ((TextView) alarms.findViewById(R.id.selectedNum)).getText().toString());

		// Called directly with an ActionBarSherlock MenuBuilder; the delete entry is then reached
		// through mPopupWindow's content view.
		alarms.onCreateOptionsMenu(new com.actionbarsherlock.internal.view.menu.MenuBuilder(alarms));
		alarms.mPopupWindow.getContentView().findViewById(R.id.tvDelete).performClick();
		confirmDelete(list);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return list.getAdapter().getCount() == 1;
			}
		}, 5000));
		assertEquals(0, count("SELECT COUNT(*) FROM event WHERE msg = 'door'"));
		assertEquals(1, count("SELECT COUNT(*) FROM event WHERE msg = 'motion'"));
	}

	/* Confirms a delete; while the list reloads in the background, its adapter must not change behind the view's back. */
	private static void confirmDelete(AbsListView list) throws Exception {
		// Idles first so the confirm dialog is showing before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs one queued main-looper task, not all of them, then sleeps so the background reload
		// can run while later main-thread work is still pending.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Thread.sleep(1000);
		// ListView keeps its own item count, which changes only when the adapter reports a change.
		// If the reload had changed the adapter's data from the background, the two counts would
		// differ here.
		assertEquals(list.getCount(), list.getAdapter().getCount());
	}

	/**
	 * Needs MainActivity.DeviceList filled, so it can only run after startMain. Files go in the
	 * first device's snapshot folder, created if absent, and hold their own name as bytes.
	 */
	private File mediaFile(String name) throws Exception {
		File dir = new File(MainActivity.DeviceList.get(0).getSnapshotFolder());
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	@Test
	public void localGalleryListsSelectsAndDeletesPhotosAndVideos() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234");
		File photo = mediaFile("a.jpg");
		// gone gets a snapshot row, but its file is deleted below, leaving a row whose file is
		// missing.
		File gone = mediaFile("gone.jpg");
		File clip = mediaFile("clip.mov");
		// Named after the clip plus .jpg and given no row of its own; deleting the video must
		// still remove it.
		File thumb = mediaFile("clip.mov.jpg");
		db.addSnapshot(StandInRule.UID, photo.getAbsolutePath(), 1, 0);
		db.addSnapshot(StandInRule.UID, gone.getAbsolutePath(), 2, 0);
		// Only the clip gets 1 as last argument, and the gallery must list it as its one video.
		db.addSnapshot(StandInRule.UID, clip.getAbsolutePath(), 3, 1);
		gone.delete();

		main.findViewById(R.id.menuVideoAndPhoto).performClick();
		// Three rows are counted here, including the one whose file is missing.
		assertEquals("3", rowText(main, R.id.lstVideoAndPhotoList, 0, R.id.txtLocalCnt));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAndVideoViewActivity.class);
		intent.putExtra("dev_uid", StandInRule.UID);
		intent.putExtra("dev_nickname", "Front door");
		intent.putExtra("default_view", "photo");
		ActivityController<PhotoAndVideoViewActivity> controller = Robolectric.buildActivity(PhotoAndVideoViewActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		final PhotoAndVideoViewActivity gallery = controller.get();
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return gallery.photoInfoAdapter.getCount() == 1 && gallery.videoInfoAdapter.getCount() == 1;
			}
		}, 5000));
		// Once the gallery has loaded, only two rows are left: the row of the deleted file is gone
		// from the table.
		assertEquals(2, count("SELECT COUNT(*) FROM snapshot"));

		// Switches to videos, enters selection mode, selects all and asks to delete; the photo
		// must not be touched.
		gallery.findViewById(R.id.btnVideo).performClick();
		gallery.findViewById(R.id.btnSelect).performClick();
		gallery.findViewById(R.id.btnSelectAll).performClick();
		gallery.findViewById(R.id.btnDelete).performClick();
		confirmDelete((AbsListView) gallery.findViewById(R.id.gvVideoList));
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return gallery.videoInfoAdapter.getCount() == 0;
			}
		}, 5000));
		assertFalse(clip.exists());
		assertFalse(thumb.exists());
		assertTrue(photo.exists());
		assertEquals(1, count("SELECT COUNT(*) FROM snapshot"));
	}

	@Test
	public void removeTakesAwayTheCameraWithItsRowsAndFiles() throws Exception {
		db.addEvent(StandInRule.UID, "2026-12-01 10:00:00", "motion", 1);
		final MainActivity main = standIn.startMain(StandInRule.UID, "Front door", "1234", StandInRule.UID_FW5, "Garage", "1234");
		File photo = mediaFile("a.jpg");
		// A file named after the UID itself, which removing the camera must also delete.
		File thumbnail = mediaFile(StandInRule.UID + ".jpg");
		db.addSnapshot(StandInRule.UID, photo.getAbsolutePath(), 1, 0);

		CameraTest.menu(main, R.id.lstCameraList, 0, R.id.menuRemove);
		// After the confirm, removal ends in the background, so the test polls until only one
		// device row is left and the event table is empty.
		CameraTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(StandInRule.waitFor(new StandInRule.Condition() {
			public boolean met() {
				return count("SELECT COUNT(*) FROM device") == 1 && count("SELECT COUNT(*) FROM event") == 0;
			}
		}, 5000));
		assertEquals(1, MainActivity.CameraList.size());
		assertEquals(StandInRule.UID_FW5, MainActivity.DeviceList.get(0).UID);
		assertEquals(0, count("SELECT COUNT(*) FROM snapshot"));
		assertFalse(photo.exists());
		assertFalse(thumbnail.exists());
	}
}
