/*
 * Exposes one SQLite database as a ContentProvider by treating the last path segment of every URI
 * as the table name. Query, insert, delete and update pass straight to the database that
 * PublicationsDbHelper opens, with no URI matching. The static CONTENT_URI is built from the
 * package name when the provider is created. Helper code that builds URIs from it, and the URI
 * that insert returns, therefore need that step to have run first.
 */
package net.elnolor.replica.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class PublicationProvider extends ContentProvider {
	private static String TAG = PublicationProvider.class.getSimpleName();
	/**
	 * This is null until setContext runs. Being static and volatile, a value written by onCreate
	 * on one thread is visible to helpers reading it on another.
	 */
	public static volatile Uri CONTENT_URI;
	private static boolean debug = false;
	private PublicationsDbHelper dbHelper;

	public static void setContext(Context mContext) {
		CONTENT_URI =Uri
				.parse("content://" +mContext.getPackageName()+".publications");
	}
	@Override
	public boolean onCreate() {
		if (debug){
			Log.d(TAG, "onCreate");
		}
		// This must run before any insert, because insert builds the URI it returns from
		// CONTENT_URI.
		setContext(getContext());
		dbHelper = new PublicationsDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String table = getTableName(uri);

		Cursor cursor = db.query(table, projection, 
				selection, selectionArgs, null, null, 
				sortOrder);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = getTableName(uri);
		long _id = db.insert(table, null, values);
		Uri _uri = ContentUris.appendId(CONTENT_URI.buildUpon()
				.appendPath(table), _id).build();
		return _uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = getTableName(uri);
		return db.delete(table, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = getTableName(uri);
		return db.update(table, values, selection, selectionArgs);
	}

	// The table name is the last path segment of the URI.
	private String getTableName(Uri uri){
		List<String> list = uri.getPathSegments();
		// For a URI ending in /properties this yields "properties". A URI with no path segments
		// makes get(-1) throw IndexOutOfBoundsException.
		return list.get(list.size()-1);
	}
}
