/*
 * Saves push notifications as rows of the "notification" table, opened through a
 * NotificationDbHelper. Each saveNotification call inserts one row. getInstance keeps one shared
 * store for callers such as MessageReceiver.
 */
package com.torrotix.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NotificationStore {
	
    private NotificationDbHelper dbHelper;
	private static NotificationStore instance = null;
	
	public NotificationStore(Context context) {
		dbHelper = new NotificationDbHelper(context);
	}
	
	/**
	 * Synchronized so that two threads cannot each create an instance. Only the context of the
	 * first caller builds the helper, and contexts passed later are ignored.
	 */
	public static synchronized NotificationStore getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationStore(context);
		}
		
		return instance;
	}
	
	public void saveNotification(NotificationMessage message){
		// The writable database is requested on each save. Each ContentValues key names a column,
		// and the message's fields map one-to-one onto those columns.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("msg_id",message.getMsgId());
		cv.put("title",message.getTitle());
		cv.put("content",message.getContent());
		cv.put("activity",message.getActivity());
		cv.put("notificationActionType",message.getActionType());
		cv.put("update_time",message.getUpdateTime());
		
        db.insert("notification", null, cv);
	}
 
}
