/*
 * Reads an XML playlist with a pull parser and reports each complete audio-stream element to an
 * AudioItemVisitor as one track. A stack of open tag names lets the parser tell a playlist title
 * or image from a track title by looking at the parent tag. Track fields are gathered from start
 * tags and text events and are sent when the audio-stream end tag arrives. The File overload opens
 * the stream, and the stream overload closes it.
 */
package net.elnolor.replica.parser;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.ListIterator;

import net.elnolor.replica.services.audio.AudioItemVisitor;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MusicPlayListParser {

    private static Logger logger = LoggerFactory.getLogger(S.log.parser);

    public static void parsePlayListXML(Uri filePath, AudioItemVisitor visitor) {
        if (FileHelpers.exists(filePath)) {
        }
    }

    /**
     * A null or missing file only logs a warning, and any parse or IO error is logged instead of
     * thrown.
     */
    public static void parsePlayListXML(Context context, File filePath, AudioItemVisitor visitor) {
        if (filePath != null && filePath.exists()) {
            try {
                parsePlayListXML(context, new FileInputStream(filePath), visitor);
            }catch (Exception ex) {
                logger.warn("Can't parse " + filePath, ex);
            }
        } else {
            logger.warn("File {} does't exist", filePath);
        }
    }

    /**
     * A track is reported only if the playlist title was already read when its audio-stream
     * closes, so playlist-level title and img must come before the tracks. The stream is closed on
     * every path, including errors.
     */
    public static void parsePlayListXML(Context context, InputStream inputStream, AudioItemVisitor visitor) throws XmlPullParserException, IOException {
        String trackALlArtistName = null;
        String trackName = null;
        String trackDescription = null;
        String trackCoverUrl = null;
        String trackAudioStreamUrl = null;
        String trackPlaylistName = null;
        // Holds the names of the currently open elements, root first; a name is pushed on each
        // start tag and popped on each end tag.
        LinkedList<String> tagsStack = new LinkedList<>();

        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(inputStream, null);

            int eventType = xpp.getEventType();
            String tag;
            String prevTag;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                    tagsStack.add(tag);
                    if ("audio-stream".equals(tag)) {
                        trackAudioStreamUrl = xpp.getAttributeValue(null, "src");
                    } else if ("img".equals(tag)) {
                        // The iterator starts just before the last entry, which is the img itself,
                        // so previous() yields its parent; src counts as the cover only when that
                        // parent is playlist.
                        ListIterator<String> listIterator = tagsStack.listIterator(tagsStack.size() - 1);
                        if (listIterator.hasPrevious() && "playlist".equals(listIterator.previous())) {
                            trackCoverUrl = xpp.getAttributeValue(null, "src");
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text, including whitespace between elements, is attributed to the innermost
                    // open tag.
                    tag = tagsStack.getLast();
                    if ("sub-title".equals(tag)) {
                        trackDescription = xpp.getText();
                    } else if ("title".equals(tag)) {
                        // The parent of title decides whether the text names the track or the
                        // playlist.
                        ListIterator<String> listIterator = tagsStack.listIterator(tagsStack.size() - 1);
                        if (listIterator.hasPrevious()) {
                            prevTag = listIterator.previous();
                            if ("audio-stream".equals(prevTag)) {
                                trackName = xpp.getText();
                            } else if ("playlist".equals(prevTag)) {
                                trackPlaylistName = xpp.getText();
                            }
                        }
                    } else if ("artist".equals(tag)) {
                        trackALlArtistName = xpp.getText();
                    }
                } else if (eventType == XmlPullParser.END_TAG && "audio-stream".equals(tagsStack.removeLast())) {
                    // Tracks missing a title, a src or a playlist name are dropped without a log
                    // entry.
                    if (trackName != null && trackAudioStreamUrl != null && trackPlaylistName != null) {
                        // The id is the stream URL's hashCode, so two tracks with the same URL
                        // share an id; the displayed title is formatted from the resource string
                        // with track name and artist.
                        visitor.visit(trackAudioStreamUrl.hashCode(), null, trackPlaylistName
                                , context.getString(R.string.media_player_title, trackName, trackALlArtistName),
                                trackCoverUrl, trackAudioStreamUrl, null, null, -1, null, null, trackDescription);

                        // Only name, URL and artist are cleared; description, cover and playlist
                        // name carry over to later tracks unless those tracks set them again.
                        trackName = null;
                        trackAudioStreamUrl = null;
                        trackALlArtistName = null;
                    }
                }
                eventType = xpp.next();
            }
        } finally {
            inputStream.close();
        }
    }
}
