/*
 * Builds the media player's PlayList on an AsyncTask background thread. With a connection in
 * DOWNLOAD_PLAY_LIST_ONLY mode, doInBackground only refreshes the local playlist XML and returns
 * an empty PlayList. Otherwise it fills four collections, first from the local playlist XML, whose
 * parser calls visit, then from the audio rows of the publication content provider. visit turns
 * each entry into a playable MediaItem whose extras describe its source, readiness and issue.
 */
package net.elnolor.replica.services.audio;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.parser.MusicPlayListParser;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadAudio
        extends AsyncTask<Void, Void, MediaPlayerService.PlayList>
        implements AudioItemVisitor {
    private Logger logger = LoggerFactory.getLogger(S.log.mediaPlayerService);

    public enum Mode {
        DOWNLOAD_PLAY_LIST_ONLY,
        DEFAULT
    }

    private Context context;
    private Mode mode;
    private FileStructure fileStructure;
    /**
     * These four collections are created at the start of doInBackground, so visit must not run
     * before that. They are then wrapped into the PlayList: the list in visit order, the map by
     * media id, the groups by chunk, and the online items.
     */
    private List<MediaBrowserCompat.MediaItem> mediaItems;
    private Map<String, MediaBrowserCompat.MediaItem> indexById;
    private Map<MediaPlayerService.ChunkKey, Collection<MediaBrowserCompat.MediaItem>> indexByChunk;
    private Collection<MediaBrowserCompat.MediaItem> indexByOnline;

    /**
     * Set once per run. visit uses it as the READY flag for online items.
     */
    private boolean isConnectionAvailable;

    public LoadAudio(Context context) {
        this.context = context;
        this.mode = Mode.DEFAULT;
        this.fileStructure = FileStructure.getInstance(context);
    }

    public LoadAudio(Context context, Mode mode) {
        this.context = context;
        this.mode = mode;
        this.fileStructure = FileStructure.getInstance(context);
    }

    @Override
    public void visit(long id, String issueSectionName, String logicalSectionName,
                      String title, String image, String fileName, String summary, IssueKey issueKey, int issuePageNumber, String storyId, String chunk, String issueDateText) {
        Bundle extras = new Bundle();
        // A file name beginning with "http" counts as online. Any other name is resolved as a
        // local file under fileStructure.audioFile for the issue and section.
        boolean onlineSource = (fileName != null)
                && (fileName.startsWith("https") || fileName.startsWith("http"));
        Uri mediaUri;
        if (onlineSource) {
            // Online items are READY when a connection was available at load time. Local items are
            // READY when the file exists at the moment of the visit.
            extras.putBoolean("READY", isConnectionAvailable);
            extras.putBoolean("ONLINE", true);
            mediaUri = Uri.parse(fileName);
        } else {
            File file = new File(fileStructure.audioFile(issueKey, issueSectionName, fileName));
            extras.putBoolean("READY", file.exists());
            mediaUri = Uri.fromFile(file);
            extras.putBoolean("ONLINE", false);
        }
        extras.putString("LEVEL_ONE", issueDateText);
        // The pub name and date are added only when there is an issue key. These keys, along with
        // SECTION_NAME, ISSUE_PAGE_NUMBER, STORY_ID and SRC, are the ones StatisticsService reads
        // for PLAY_AUDIO.
        if(issueKey != null){
            extras.putString("ISSUE_KEY_PUB_NAME", issueKey.getPubName());
            extras.putLong("ISSUE_KEY_PUB_DATE", issueKey.getIssDate().getTime());
        }
        extras.putString("LOGICAL_SECTION_NAME", logicalSectionName);
        extras.putString("SECTION_NAME", issueSectionName);
        extras.putInt("ISSUE_PAGE_NUMBER", issuePageNumber);
        extras.putString("STORY_ID", storyId);
        extras.putString("SRC", fileName);
        extras.putString("CHUNK", chunk);
        // The media id is the numeric id in decimal. Two entries with the same id both stay in
        // mediaItems, but indexById keeps only the later one.
        MediaDescriptionCompat.Builder mediaDescription =
                new MediaDescriptionCompat.Builder()
                        .setMediaId(Long.toString(id))
                        .setTitle(title)
                        .setMediaUri(mediaUri)
                        .setExtras(extras);
        // An online icon is parsed as a URI. A local icon is a file in the same audio folder as
        // the track.
        if (onlineSource) {
            if (image != null && image.length() != 0) {
                mediaDescription.setIconUri(Uri.parse(image));
            }
        } else {
            if (image != null && image.length() != 0) {
                mediaDescription.setIconUri(Uri.fromFile(new File(fileStructure.audioFile(issueKey, issueSectionName, image))));
            }
        }
        MediaBrowserCompat.MediaItem mediaItem =
                new MediaBrowserCompat.MediaItem(
                        mediaDescription.build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        mediaItems.add(mediaItem);
        indexById.put(mediaItem.getMediaId(), mediaItem);
        if (onlineSource) {
            indexByOnline.add(mediaItem);
        }
        // Items with a chunk are grouped under a ChunkKey of issue key and chunk. The first item
        // for a key creates the group list, and later ones append in visit order.
        if (chunk != null) {
            MediaPlayerService.ChunkKey chunkKey = new MediaPlayerService.ChunkKey(issueKey, chunk);
            Collection<MediaBrowserCompat.MediaItem> collection = indexByChunk.get(chunkKey);
            if (collection == null) {
                collection = new ArrayList<MediaBrowserCompat.MediaItem>();
                collection.add(mediaItem);
                indexByChunk.put(chunkKey, collection);
            } else {
                collection.add(mediaItem);
            }
        }
    }

    /**
     * Downloads the remote playlist synchronously into the local path
     * fileStructure.musicPlayList(). It does nothing when the MUSIC_PLAYLIST property is empty,
     * and onComplete only logs the result.
     */
    private void loadPlayListXML() {
        String remotePath = PROPERTY.MUSIC_PLAYLIST.get(context);
        if(TextUtils.isEmpty(remotePath)) {
            return;
        }
        HttpConnection httpConnection = new HttpConnection(context, remotePath, fileStructure.musicPlayList()) {
            @Override
            public void onComplete(CallbackParam param) {
                logger.info("Download an audio play list complete. Result is {} the code is {}",
                        param.success ? "success" : "failed", param.code);
                if (param.success) {
                    switch (param.code) {
                        case HttpURLConnection.HTTP_OK:
                            break;
                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            break;
                    }
                }
            }
        };
        httpConnection.setReuse(true);
        httpConnection.setCheckIfModifiedSince();
        // Sync download
        httpConnection.run();
    }

    @Override
    protected MediaPlayerService.PlayList doInBackground(Void... params) {
        isConnectionAvailable = MediaPlayerService.isConnectionAvailable(context);
        // Without a connection, DOWNLOAD_PLAY_LIST_ONLY mode does not return early. It builds the
        // full list from the existing local file instead.
        if (isConnectionAvailable && Mode.DOWNLOAD_PLAY_LIST_ONLY.equals(mode)) {
            loadPlayListXML();
            return MediaPlayerService.PlayList.create(Collections.emptyList(),
                    Collections.emptyMap(),
                    Collections.emptyMap(),
                    Collections.emptyList());
        }
        mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
        indexById = new HashMap<String, MediaBrowserCompat.MediaItem>();
        indexByChunk = new HashMap<MediaPlayerService.ChunkKey, Collection<MediaBrowserCompat.MediaItem>>();
        indexByOnline = new LinkedList<MediaBrowserCompat.MediaItem>();
        // XML entries are visited before the database rows, so they come first in mediaItems.
        MusicPlayListParser.parsePlayListXML(context, new File(fileStructure.musicPlayList()), this);
        // Rows are sorted newest issue first, then by publication name descending, and by
        // sort_order within an issue. For example, two issues of one date from publications "B"
        // and "A" list all of B's items before A's.
        Cursor c = context.getContentResolver().query(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "audio"),
                new String[]{
                        "_id",
                        "issue_date",
                        "pub_name",
                        "section",
                        "logical_section",
                        "file_title",
                        "image",
                        "file_name",
                        "sort_order",
                        "page_number",
                        "story_id",
                        "chunk"
                },
                null,
                null,
                "issue_date DESC"
                        + ", " + "pub_name DESC"
                        + ", " + "sort_order ASC"
        );
        // A null cursor leaves only the XML entries. The cursor is closed after the last row.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    IssueKey issueKey = new IssueKey(c.getString(c.getColumnIndex("pub_name")),
                            new Date(c.getLong(c.getColumnIndex("issue_date"))));
                    // Database rows pass a null summary. Their issue date text uses the full month
                    // name, a two-digit day and a four-digit year, and visit stores it as
                    // LEVEL_ONE.
                    visit(c.getLong(c.getColumnIndex("_id")),
                            c.getString(c.getColumnIndex("section")),
                            c.getString(c.getColumnIndex("logical_section")),
                            c.getString(c.getColumnIndex("file_title")),
                            c.getString(c.getColumnIndex("image")),
                            c.getString(c.getColumnIndex("file_name")),
                            null,
                            issueKey,
                            c.getInt(c.getColumnIndex("page_number")),
                            c.getString(c.getColumnIndex("story_id")),
                            c.getString(c.getColumnIndex("chunk")),
                            DateFormat.format("MMMM dd, yyyy", issueKey.getIssDate()).toString()
                    );
                } while (c.moveToNext());
            }
            c.close();
        }
        return MediaPlayerService.PlayList.create(mediaItems, indexById, indexByChunk, indexByOnline);
    }

    @Override
    protected void onPostExecute(MediaPlayerService.PlayList playList) {
    }
}
