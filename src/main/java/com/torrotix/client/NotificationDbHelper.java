/*
 * Opens notification.db at version 1 and creates the "notification" table on first use. _id is an
 * autoincrementing key, msg_id and notificationActionType are integers, and update_time is stored
 * as text.
 */
package com.torrotix.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of NotificationStore. Its table "notification" has the columns that
 * NotificationStore.saveNotification puts.
 */
public class NotificationDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "notification.db";
	private static final int DB_VERSION = 1;

	public NotificationDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notification ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "msg_id INTEGER, "
				+ "title TEXT, "
				+ "content TEXT, "
				+ "activity TEXT, "
				+ "notificationActionType INTEGER, "
				+ "update_time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, with every stored notification, and recreates it
		// empty, so raising DB_VERSION discards all existing rows.
		db.execSQL("DROP TABLE IF EXISTS notification");
		onCreate(db);
	}
}
