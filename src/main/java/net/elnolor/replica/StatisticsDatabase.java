/*
 * Keeps analytics events and a record of already-viewed content ids in a local SQLite file. The
 * constructor opens the file and compares its stored schema version with DB_VERSION; on a mismatch
 * it deletes the file and recreates the tables, which discards all stored rows. Events are written
 * from a map of upper-case keys and read back as maps with the same keys plus "id", which
 * deleteEvents takes to remove rows once they are handled. updateContentViewed turns the
 * viewed-content table into a first-time flag.
 */
package net.elnolor.replica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsDatabase {
    /**
     * Changing this value makes every existing database fail the version check, so it is deleted
     * and rebuilt empty.
     */
    private static final int DB_VERSION = 3;
    private SQLiteDatabase db = null;
    private Logger logger;

    StatisticsDatabase(Context context) {
        logger = LoggerFactory.getLogger(S.log.statistic);
        String sqliteDataBasePath = FileStructure.getInstance(context).fileStatisticDatabase();

        // Checked before opening because CREATE_IF_NECESSARY creates the file, after which its
        // existence would always be true.
        boolean exists = FileHelpers.exists(sqliteDataBasePath);
        db = SQLiteDatabase.openDatabase(sqliteDataBasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        if (exists) {
            int dbVersion = 0;
            // The named parameter is bound from the argument array by position. If no row is
            // found, dbVersion stays 0, does not match, and the database is rebuilt.
            Cursor cursor = db.rawQuery("SELECT version FROM Master WHERE id = :id", new String[]{"1"});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                dbVersion = Integer.parseInt(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();

            if (dbVersion != DB_VERSION) {
                db.close();
                FileHelpers.delete(sqliteDataBasePath);
                db = SQLiteDatabase.openDatabase(sqliteDataBasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                createDatabase();
            }
        } else {
            createDatabase();
        }
    }

    /**
     * The tables and the Master row are created in one transaction, so either all of them exist
     * afterwards or none do.
     */
    void createDatabase() {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE Statistics\n" +
                    "(\n" +
                    "id                       INTEGER PRIMARY KEY,\n" +
                    "event_date_time          TEXT    NOT NULL,\n" +
                    "content_type             TEXT    NOT NULL,\n" +
                    "publication_name         TEXT    NOT NULL,\n" +
                    "issue_date               TEXT    NOT NULL,\n" +
                    "is_first_time            INTEGER NOT NULL,\n" +
                    "section_name             TEXT    NOT NULL,\n" +
                    "section_description      TEXT    NOT NULL,\n" +
                    "section                  TEXT    NOT NULL,\n" +
                    "page_number              INTEGER NOT NULL,\n" +
                    "story_id                 TEXT    NOT NULL,\n" +
                    "ad_id                    TEXT    NOT NULL,\n" +
                    "external_url             TEXT    NOT NULL,\n" +
                    "duration                 INTEGER NOT NULL,\n" +
                    "interstitial_folder_name TEXT    NOT NULL,\n" +
                    "online                   INTEGER NOT NULL,\n" +
                    "zoom                     TEXT    NOT NULL,\n" +
                    "appversion               TEXT    NOT NULL\n" +
                    ")");

            db.execSQL("CREATE TABLE Viewed_content (id INTEGER PRIMARY KEY, content_id TEXT UNIQUE NOT NULL)");

            db.execSQL("CREATE TABLE Zoomed_content (id INTEGER PRIMARY KEY, content_id TEXT UNIQUE NOT NULL)");

            db.execSQL("CREATE TABLE Master (id INTEGER PRIMARY KEY, version INT NOT NULL)");
            ContentValues masterValues = new ContentValues();
            // Master holds a single row with id 1, which the constructor reads to find the schema
            // version.
            masterValues.put("id", 1);
            masterValues.put("version", DB_VERSION);
            db.insert("Master", null, masterValues);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps each upper-case event key to its column. readEvents aliases the columns back to the
     * same keys, so a written map reads back with identical keys plus "id".
     */
    void writeEvent(Map<String, String> event) {
        ContentValues values = new ContentValues();
        values.put("event_date_time", event.get("EVENTTIME"));
        values.put("content_type", event.get("CONTENTTYPE"));
        values.put("publication_name", event.get("PUBLICATION"));
        values.put("issue_date", event.get("ISSUEDATE_MS"));
        values.put("is_first_time", event.get("FIRSTTIME"));
        values.put("section_name", event.get("SECTIONNAME"));
        values.put("section_description", event.get("SECTIONDESC"));
        values.put("section", event.get("SECTION"));
        values.put("page_number", event.get("PAGENUMBER"));
        values.put("story_id", event.get("STORYID"));
        values.put("ad_id", event.get("ADID"));
        values.put("external_url", event.get("EXTERNALURL"));
        values.put("duration", event.get("DURATION"));
        values.put("interstitial_folder_name", event.get("INTERSTITIALNAME"));
        values.put("online", event.get("ISONLINE"));
        values.put("zoom", event.get("ZOOMRECT"));
        values.put("appversion", event.get("APPVERSION"));

        // Every column is NOT NULL, so keys missing from the event are stored as empty strings
        // instead of making the insert fail. INTEGER columns store numeric text such as "12" as
        // integers by SQLite type affinity.
        for (String v : values.keySet()) {
            if (values.getAsString(v) == null) {
                values.put(v, "");
            }
        }

        db.insert("Statistics", null, values);
        logger.info("Event saved");
        logger.trace("event={}", event);
    }

    /**
     * Returns every stored row in no guaranteed order. Each value is read with getString, so
     * numbers come back as text and empty strings stay empty.
     */
    List< Map< String, String > > readEvents() {
        Cursor cursor = db.rawQuery(
                "SELECT " +
                        "id, " +
                        "event_date_time as EVENTTIME, " +
                        "content_type as CONTENTTYPE, " +
                        "publication_name as PUBLICATION, " +
                        "issue_date as ISSUEDATE_MS, " +
                        "is_first_time as FIRSTTIME, " +
                        "section_name as SECTIONNAME, " +
                        "section_description as SECTIONDESC, " +
                        "page_number as PAGENUMBER, " +
                        "story_id as STORYID, " +
                        "ad_id as ADID, " +
                        "external_url as EXTERNALURL, " +
                        "duration as DURATION, " +
                        "interstitial_folder_name as INTERSTITIALNAME, " +
                        "online as ISONLINE, " +
                        "zoom as ZOOMRECT, " +
                        "appversion as APPVERSION, " +
                        "section as SECTION " +

                        "FROM Statistics", null);

        List< Map< String, String > > result = new ArrayList< Map< String, String > >(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Map< String, String > event = new HashMap<String, String>();

            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                String columnName = cursor.getColumnName(i);
                String columnValue = cursor.getString(i);
                event.put(columnName, columnValue);
            }

            result.add(event);

            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Deletes one row per id in separate statements; ids that match no row delete nothing.
     */
    void deleteEvents(List<String> eventIds) {
        for (String eventId : eventIds) {
            db.delete("Statistics", "id = :id", new String[] {eventId});
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    int getEventsCount() {
        // count() always yields exactly one row, so the result is 0 for an empty table.
        Cursor cursor = db.rawQuery("SELECT count(id) FROM Statistics", null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            return 0;
        }
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    private boolean isContentViewed(String contentUid) {
        // content_id is UNIQUE, so at most one row matches and any row at all means the content
        // was seen.
        Cursor cursor = db.rawQuery("SELECT id FROM Viewed_content WHERE content_id = :content_id", new String[] {contentUid});
        boolean result = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = true;
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    private void setContentViewed(String contentUid) {
        ContentValues values = new ContentValues();
        values.put("content_id", contentUid);
        db.insert("Viewed_content", null, values);
    }

    /**
     * Returns "1" the first time an id is seen and records it; later calls return "0". Example:
     * "abc" yields "1", then "0" on every call after that.
     */
    String updateContentViewed(String contentUid) {
        boolean contentViewed = isContentViewed(contentUid);

        if (!contentViewed) {
            setContentViewed(contentUid);
        }

        return contentViewed ? "0" : "1";
    }
}
