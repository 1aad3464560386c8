/*
 * Checks how the audio player's BuildPlayList groups media items, calling doInBackground directly
 * on the test thread with a created ActivityMediaPlayer. Four items spanning two LEVEL_ONE values
 * must become dividers and sections, and the playing item's group and row indexes must be found.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The audio player's list: a divider per run of LEVEL_ONE, a section per run of section names under it. */
@RunWith(RobolectricTestRunner.class)
public class PlayListGroupingTest {

    @Test
    public void runsOfLevelAndSectionMakeDividersAndSectionsAndThePlayingRowIsFound() {
        ActivityMediaPlayer player = Robolectric.buildActivity(ActivityMediaPlayer.class).create().get();
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>();
        items.add(item("1", "March 04", "Front"));
        items.add(item("2", "March 04", "Sport"));
        items.add(item("3", "March 04", "Sport"));
        items.add(item("4", "March 01", "Front"));

        // doInBackground is called on its own, with no executor, so the result can be checked at
        // once; the arguments are the list, the playing media id and the playback state.
        ActivityMediaPlayer.BuildPlayListResult result = player.new BuildPlayList()
                .doInBackground(items, "3", PlaybackStateCompat.STATE_PLAYING);

        StringBuilder groups = new StringBuilder();
        for (ActivityMediaPlayer.Group group : result.playList.getGroups()) {
            groups.append(group.type).append(' ').append(group.name).append(' ').append(group.mediaItems.size()).append('|');
        }
        // Each run of one LEVEL_ONE gives a DIVIDER with no items, and each run of one section
        // name under it gives a SECTION with its items, so the second "Front" is a separate group.
        assertEquals("DIVIDER March 04 0|SECTION Front 1|SECTION Sport 2|DIVIDER March 01 0|SECTION Front 1|", groups.toString());
        // Item "3" is in group 2 (after the first divider and Front) and is row 1 of Sport.
        assertEquals(2, result.groupPlayingIndex);
        assertEquals(1, result.childPlayingIndex);
    }

    private static MediaBrowserCompat.MediaItem item(String id, String level, String section) {
        // Builds a playable item whose extras carry the two keys the grouping reads, LEVEL_ONE and
        // LOGICAL_SECTION_NAME.
        Bundle extras = new Bundle();
        extras.putString("LEVEL_ONE", level);
        extras.putString("LOGICAL_SECTION_NAME", section);
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(id).setExtras(extras).build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
