/*
 * Table and column name constants for the app's local publication database, one nested class per
 * table, plus a helper that builds a child content URI. Each nested class extends BaseColumns, so
 * its COLUMN_ID is the standard "_id" column that Android cursor adapters look for. The code here
 * only names tables and columns and builds URIs; it declares no schema.
 */
package net.elnolor.replica.content.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class PublicationContract {
    /**
     * The trailing space lets this be prefixed straight onto a column name in a projection:
     * DISTINCT + "pub_name" gives "DISTINCT pub_name".
     */
    public static final String DISTINCT = "DISTINCT ";

    public abstract static class CommandStack implements BaseColumns {
        public static final String TABLE_NAME = "command_stack";
        public static final String COLUMN_ID = _ID;
        public static final String COLUMN_PUB_NAME = "pub_name";
        public static final String COLUMN_ISSUE_DATE = "issue_date";
        public static final String COLUMN_COMMAND = "command";
    }

    public abstract static class Properties implements BaseColumns {
        public static final String TABLE_NAME = "properties";
        public static final String COLUMN_ID = _ID;
        public static final String COLUMN_KEY = "key";
        /**
         * The stored column name is the literal "value_srt", so queries should use this constant
         * rather than retyping the name.
         */
        public static final String COLUMN_VALUE_STR = "value_srt";
        public static final String COLUMN_VALUE_INT = "value_int";
    }

    /**
     * appendPath encodes ext as a single segment and adds it to a copy of base, so a base ending
     * in /issues with ext "audio" gives a URI ending in /issues/audio. A slash inside ext is
     * encoded as %2F rather than starting a new segment.
     */
    public static Uri getURI(Uri base, String ext) {
        return base.buildUpon().appendPath(ext).build();
    }

    public abstract static class DownloadIssueProgress implements BaseColumns {
        public static final String TABLE_NAME = "download_issue_progress";
        public static final String COLUMN_ID = _ID;
        public static final String COLUMN_PUB_NAME = "pub_name";
        public static final String COLUMN_ISSUE_DATE = "issue_date";
        public static final String COLUMN_CHUNK_PERCENT = "chunk_percent";
        public static final String COLUMN_ISSUE_PERCENT = "issue_percent";
        public static final String COLUMN_START_DATE = "start_date";
        public static final String COLUMN_END_DATE = "end_date";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_SUCCESS = "success";
        public static final String COLUMN_CODE = "code";
    }

    public abstract static class Audio implements BaseColumns {

        public static final String TABLE_NAME = "audio";

        public static final String COLUMN_ID = _ID;
        public static final String COLUMN_PUB_NAME = "pub_name";
        public static final String COLUMN_ISSUE_DATE = "issue_date";
        /**
         * The column is named "sort_order" because ORDER is a reserved SQL word and would need
         * quoting in every statement.
         */
        public static final String COLUMN_ORDER = "sort_order";
        public static final String COLUMN_FILE_NAME = "file_name";
        public static final String COLUMN_TITLE = "file_title";
        public static final String COLUMN_SECTION = "section";
        public static final String COLUMN_LOGICAL_SECTION = "logical_section";
        public static final String COLUMN_PAGE_NUMBER = "page_number";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_CHUNK = "chunk";
        public static final String COLUMN_STORY_ID = "story_id";
    }
}
