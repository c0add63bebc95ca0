/*
 * Keeps the app's SQLite store of devices, saved snapshots and received events, each row tied to a
 * camera by the dev_uid text column. onCreate builds the three tables at version 1. Each helper
 * and the count query open the database, run one statement and close it again, so every public
 * method is one self-contained call.
 */
package com.lannovia.PhyCam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "PhyCam.db";
	private static final int DB_VERSION = 1;

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// dev_uid is NOT NULL but not UNIQUE, so addDevice with an existing UID adds a second row.
		// The ByUID updates and deletes then act on every row with that UID.
		db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT NOT NULL, dev_nickname TEXT, "
				+ "view_acc TEXT, view_pwd TEXT, event_mask INTEGER DEFAULT 0, hd_viewing INTEGER DEFAULT 0, fresh_event INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE snapshot (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT NOT NULL, file_path TEXT, "
				+ "time_stamp INTEGER, is_video INTEGER DEFAULT 0)");
		// isnew starts at 1 and updateSingleEvent sets it to 0. timestamp is text, so events are
		// matched by their exact string.
		db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT NOT NULL, timestamp TEXT, msg TEXT, "
				+ "ntftype INTEGER, isnew INTEGER DEFAULT 1)");
	}

	/**
	 * Empty: if DB_VERSION were raised, SQLiteOpenHelper would call this and the existing tables
	 * would stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The row count returned by update and delete and the row id returned by insert are dropped,
	 * so callers cannot tell whether any row was affected.
	 */
	private void update(String table, ContentValues values, String where, String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		db.update(table, values, where, args);
		db.close();
	}

	private void delete(String table, String where, String[] args) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, where, args);
		db.close();
	}

	private void insert(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(table, null, values);
		db.close();
	}

	public void addDevice(String nickname, String uid, String acc, String pwd) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("dev_nickname", nickname);
		values.put("view_acc", acc);
		values.put("view_pwd", pwd);
		insert("device", values);
	}

	/**
	 * SQL '=' compares dev_uid case-sensitively, while the activities match UIDs in memory with
	 * equalsIgnoreCase. The UID passed must be spelled exactly as stored.
	 */
	public void updateDeviceBasicByUID(String uid, String nickname, String acc, String pwd) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", nickname);
		values.put("view_acc", acc);
		values.put("view_pwd", pwd);
		update("device", values, "dev_uid = ?", new String[] { uid });
	}

	public void updateDeviceEventCntByUID(String uid, int cnt) {
		ContentValues values = new ContentValues();
		values.put("fresh_event", cnt);
		update("device", values, "dev_uid = ?", new String[] { uid });
	}

	public void updatePushMaskByUID(String uid, int mask) {
		ContentValues values = new ContentValues();
		values.put("event_mask", mask);
		update("device", values, "dev_uid = ?", new String[] { uid });
	}

	public void updateHdviewingByUID(String uid, int hd) {
		ContentValues values = new ContentValues();
		values.put("hd_viewing", hd);
		update("device", values, "dev_uid = ?", new String[] { uid });
	}

	/**
	 * Removes only the device row; its snapshot and event rows remain until removeSnapshotByUID
	 * and removeAllEvents are called.
	 */
	public void removeDeviceByUID(String uid) {
		delete("device", "dev_uid = ?", new String[] { uid });
	}

	public void addSnapshot(String uid, String file, long time, int isVideo) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("file_path", file);
		values.put("time_stamp", time);
		values.put("is_video", isVideo);
		insert("snapshot", values);
	}

	public void removeSnapshotByFile(String file) {
		delete("snapshot", "file_path = ?", new String[] { file });
	}

	public void removeSnapshotByUID(String uid) {
		delete("snapshot", "dev_uid = ?", new String[] { uid });
	}

	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst succeeds and getLong(0) reads the
	 * count, which is 0 when the device has no snapshots.
	 */
	public Long CountSnapshotByUID(String uid) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM snapshot WHERE dev_uid = ?", new String[] { uid });
		cursor.moveToFirst();
		Long cnt = cursor.getLong(0);
		cursor.close();
		db.close();
		return cnt;
	}

	public void addEvent(String uid, String timestamp, String msg, int type) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("timestamp", timestamp);
		values.put("msg", msg);
		values.put("ntftype", type);
		values.put("isnew", 1);
		insert("event", values);
	}

	/**
	 * Matches on uid, timestamp and message together, so identical duplicate events are all marked
	 * read at once. removeSingleEvent deletes such duplicates the same way.
	 */
	public void updateSingleEvent(String uid, String timestamp, String msg) {
		ContentValues values = new ContentValues();
		values.put("isnew", 0);
		update("event", values, "dev_uid = ? AND timestamp = ? AND msg = ?", new String[] { uid, timestamp, msg });
	}

	public void removeSingleEvent(String uid, String timestamp, String msg) {
		delete("event", "dev_uid = ? AND timestamp = ? AND msg = ?", new String[] { uid, timestamp, msg });
	}

	public void removeAllEvents(String uid) {
		delete("event", "dev_uid = ?", new String[] { uid });
	}
}
