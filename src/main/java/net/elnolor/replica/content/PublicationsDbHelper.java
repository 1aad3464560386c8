/*
 * Defines the schema of four tables and keeps it current across versions. It also offers static
 * helpers for the properties table, which works as a key/value store with text values in
 * value_srt. The helpers go through the ContentResolver and PublicationProvider.CONTENT_URI rather
 * than opening the database themselves, so the provider must already be created. A key counts as
 * set whenever at least one row holds it, whatever its value.
 */
package net.elnolor.replica.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;

public class PublicationsDbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, and the upgrade loop only does work for
	 * versions that have a matching branch.
	 */
	public static final int DATABASE_VERSION = 7;

	public static final String DATABASE_NAME = "publications.db";
	private static final String TEXT_TYPE = " TEXT";
	private static final String TEXT_TYPE_NOT_NULL = " TEXT NOT NULL";
	private static final String INTEGER_TYPE = " INTEGER";
	private static final String INTEGER_TYPE_NOT_NULL = " INTEGER NOT NULL";
	private static final String REAL_TYPE = " REAL";
	private static final String COMMA_SEP = ",";
	public static boolean debug = false;

	private static final String SQL_CREATE_COMMAND_STACK = "CREATE TABLE command_stack ("
			+ "_id INTEGER PRIMARY KEY" + COMMA_SEP
			+ "pub_name" + TEXT_TYPE + COMMA_SEP
			+ "issue_date" + INTEGER_TYPE + COMMA_SEP
			+ "command" + INTEGER_TYPE + " )";

	private static final String SQL_DROP_COMMAND_STACK = "DROP TABLE IF EXISTS command_stack";
	private static final String SQL_CREATE_DOWNLOAD_ISSUE_PROGRESS = "CREATE TABLE download_issue_progress ("
			+ "_id INTEGER PRIMARY KEY" + COMMA_SEP
			+ "pub_name" + TEXT_TYPE + COMMA_SEP
			+ "issue_date" + INTEGER_TYPE + COMMA_SEP
			+ "name" + TEXT_TYPE + COMMA_SEP
			+ "issue_percent" + REAL_TYPE + COMMA_SEP
			+ "chunk_percent" + REAL_TYPE + COMMA_SEP
			+ "success" + INTEGER_TYPE + COMMA_SEP
			+ "start_date" + INTEGER_TYPE + COMMA_SEP
			+ "end_date" + INTEGER_TYPE + COMMA_SEP
			+ "code" + INTEGER_TYPE + " )";

	private static final String SQL_DROP_DOWNLOAD_ISSUE_PROGRESS = "DROP TABLE IF EXISTS download_issue_progress";

	/**
	 * The schema does not make key unique; saveProperty keeps one row per key by updating when a
	 * row exists and inserting otherwise.
	 */
	private static final String SQL_CREATE_PROPERTIES = "CREATE TABLE properties ("
			+ "_id INTEGER PRIMARY KEY" + COMMA_SEP
			+ "key" + TEXT_TYPE + COMMA_SEP
			+ "value_int" + INTEGER_TYPE + COMMA_SEP
			+ "value_srt" + TEXT_TYPE + " )";

	private static final String SQL_CREATE_AUDIO = "CREATE TABLE audio ("
			+ "_id INTEGER PRIMARY KEY" + COMMA_SEP
			+ "pub_name" + TEXT_TYPE + COMMA_SEP
			+ "issue_date" + INTEGER_TYPE + COMMA_SEP
			+ "section" + TEXT_TYPE + COMMA_SEP
			+ "logical_section" + TEXT_TYPE + COMMA_SEP
			+ "page_number" + INTEGER_TYPE + COMMA_SEP 
			+ "file_name" + TEXT_TYPE + COMMA_SEP 
			+ "image" + TEXT_TYPE + COMMA_SEP 
			+ "sort_order" + INTEGER_TYPE + COMMA_SEP
			+ "story_id" + TEXT_TYPE + COMMA_SEP
			+ "chunk" + TEXT_TYPE + COMMA_SEP
			+ "file_title" + TEXT_TYPE + " )";

	public PublicationsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * On a fresh install all four tables are created, but only the analytics-id key is seeded.
	 * SYNCHRONIZE_AUDIO is inserted only by the version-6 upgrade step.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_COMMAND_STACK);
		db.execSQL(SQL_CREATE_DOWNLOAD_ISSUE_PROGRESS);
		db.execSQL(SQL_CREATE_PROPERTIES);
		db.execSQL(SQL_CREATE_AUDIO);
		ContentValues values = new ContentValues();
		values.put("key", "SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID");
		values.put("value_srt", "1");
		db.insert("properties", null, values);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade discards all rows of command_stack and download_issue_progress by
		// recreating them, while properties and audio keep their data.
		db.execSQL(SQL_DROP_COMMAND_STACK);
		db.execSQL(SQL_DROP_DOWNLOAD_ISSUE_PROGRESS);
		db.execSQL(SQL_CREATE_COMMAND_STACK);
		db.execSQL(SQL_CREATE_DOWNLOAD_ISSUE_PROGRESS);
		// Each version between the old and new one is applied in order. For example, going from 4
		// to 7 creates properties at 5, adds SYNCHRONIZE_AUDIO and creates audio at 6, and adds
		// the analytics-id key at 7; going from 6 to 7 runs only the last step.
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			if (version == 5) {
				db.execSQL(SQL_CREATE_PROPERTIES);
			}
			if (version == 6) {
				ContentValues values = new ContentValues();
				values.put("key", "SYNCHRONIZE_AUDIO");
				values.put("value_srt", "1");
				db.insert("properties", null, values);
				
				db.execSQL(SQL_CREATE_AUDIO);
			}
			if (version == 7) {
				ContentValues values = new ContentValues();
				values.put("key", "SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID");
				values.put("value_srt", "1");
				db.insert("properties", null, values);
			}			
		}

	}

	/**
	 * This removes every row with that key, so isEnableSwitchToAndroidUserId returns false
	 * afterwards.
	 */
	public static void disableSwitchToAndroidUserId(Context mContext) {
		ContentResolver contentResolver = mContext.getContentResolver();
		String where  = "key =? ";
		String[] whereParams = new String[]{"SWITCH_TO_ANDROID_USER_ID"};
		Uri url = PublicationContract.getURI(PublicationProvider.CONTENT_URI, "properties");
		contentResolver.delete(url, where, whereParams);
	}

	public static boolean isEnableSwitchToAndroidUserId(Context mContext) {
		return isPropertySet(mContext, "SWITCH_TO_ANDROID_USER_ID");
	}
	
	/**
	 * Only the presence of a row is checked, so a row holding "0" or null still counts as set. A
	 * null cursor gives false.
	 */
	public static boolean isPropertySet(Context mContext, String propertyName){
		ContentResolver contentResolver = mContext.getContentResolver();
		String where  = "key =? ";
		String[] whereParams = new String[]{propertyName};
		Uri url = PublicationContract.getURI(PublicationProvider.CONTENT_URI, "properties");
		// Only _id is projected because the row count alone decides the result.
		Cursor cursor = contentResolver.query(url, new String[]{"_id"}, where, whereParams, null);
		boolean isSet = false;
		if (cursor != null && cursor.getCount() > 0){
			isSet = true;
		}
		if (cursor != null){
			cursor.close();
		}
		return isSet;
	}	

	public static boolean isSynchronizeAudioSet(Context mContext) {
		return isPropertySet(mContext, "SYNCHRONIZE_AUDIO");
	}

	/***
	 * delete properties from database by key.
	 * @param mContext
	 * @param key
	 */
	public static void deleteProperty(Context mContext, String key){
		ContentResolver contentResolver = mContext.getContentResolver();
		String where  = "key =? ";
		Uri url = PublicationContract.getURI(PublicationProvider.CONTENT_URI, "properties");
		contentResolver.delete(url, where, new String[]{key});
	}
	
	/***
	 * saves a property value, updating the row if the key exists or inserting a new one.
	 * @param mContext
	 * @param key
	 * @param value
	 */
	public static void saveProperty(Context mContext, String key, String value){
		// A null value returns without touching the database, so this method cannot clear a
		// property; deleteProperty does that.
		if (value == null){
			return; //ignore NULLs
		}
		ContentResolver contentResolver = mContext.getContentResolver();
		String where  = "key =? ";
		String[] whereParams = new String[]{key};
		Uri url = PublicationContract.getURI(PublicationProvider.CONTENT_URI, "properties");
		Cursor cursor = contentResolver.query(url, new String[]{"_id"}, where, whereParams, null);
		boolean isSet = false;
		if (cursor != null && cursor.getCount() > 0){
			isSet = true;
		}
		if (cursor != null){
			cursor.close();
		}
		// The update matches on key alone, so it rewrites value_srt in every row that shares the
		// key.
		if (isSet){
			ContentValues values = new ContentValues();
			values.put("value_srt", value);
			contentResolver.update(url, values, where, whereParams);
		}else{
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value_srt", value);
			contentResolver.insert(url, values);
		}
	}
	/**
	 * This returns value_srt from the first matching row, or null when no row matches or the
	 * stored value is null.
	 */
	public static String getProperty(Context mContext, String key){
		ContentResolver contentResolver = mContext.getContentResolver();
		String where  = "key =? ";
		String[] whereParams = new String[]{key};
		Uri url = PublicationContract.getURI(PublicationProvider.CONTENT_URI, "properties");
		Cursor cursor = contentResolver.query(url, new String[]{"value_srt"}, where, whereParams, null);
		String value = null;
		
		if (cursor != null && cursor.getCount() > 0){
			if (cursor.moveToFirst()){
				int columnIndex = cursor.getColumnIndex("value_srt");
				value = cursor.getString(columnIndex);
			}
		}
		if (cursor != null){
			cursor.close();
		}
		return value;
	}	
	/**
	 * valueIfNull is returned both when the key is missing and when the stored value is null.
	 */
	public static String getProperty(Context mContext, String key, String valueIfNull){
		String value = getProperty(mContext, key);
		if (value != null){
			return value;
		}
		return valueIfNull;
	}

	/**
	 * An empty list is skipped. The target table is the last segment of uri, and because
	 * PublicationProvider does not override bulkInsert, the ContentProvider default inserts each
	 * ContentValues one at a time through insert.
	 */
	public static void saveBulk(Context context, Uri uri, ArrayList<ContentValues> values){
		if (!values.isEmpty()){
			ContentResolver contentResolver = context.getContentResolver();
			contentResolver.bulkInsert(uri, values.toArray(new ContentValues[values.size()]));				
		}
	}

	/**
	 * The match uses pub_name and issue_date, with the date given in epoch milliseconds as a
	 * string; for example, getTime() of 1000 is sent as "1000". The constant projection "1" is
	 * used because only the row count matters.
	 */
	public static boolean hasAudio(Context context, IssueKey key) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = PublicationContract.getURI(PublicationProvider.CONTENT_URI,
				"audio");
		String where = "pub_name"
				+ " =?  AND "
				+ "issue_date"
				+ " =? ";
		String[] whereParams = new String[] { key.getPubName(),
				String.valueOf((key.getIssDate().getTime())) };
		Cursor cursor = resolver.query(uri, new String[] { "1" }, where,
				whereParams, null);
		boolean has = false;
		if (cursor != null && cursor.getCount() > 0) {
			has = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return has;

	}
}
