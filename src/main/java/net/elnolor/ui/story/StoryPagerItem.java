/*
 * Describes one story page: where its body, breakout or ad HTML lives, whether it can be shown
 * yet, and which story, issue and section it belongs to. create turns a StoryCursorItem into such
 * an item, running XSL transforms through U.MakeXHtml to produce the .xhtml files the pager loads.
 * StoryPagerAdapter then fills in position and view while the page is live. Only id and
 * galleryPosition travel through a Parcel.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.File;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SStory;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoryPagerItem implements Parcelable {
    private static Logger logger = LoggerFactory.getLogger(S.log.storyPager);
    /**
     * position and view are set by StoryPagerAdapter while the page is live; destroyItem resets
     * them to POSITION_NONE and null.
     */
    public int position;
    public String bodyPath;
    public View view;
    public String breakoutPath;
    public String adPath;
    /**
     * Set when the item has no stylesheet path or its source file is missing. Such items have no
     * story, and the adapter shows a placeholder layout.
     */
    public boolean notReady;
    public SStory story;

    public IssueKey issueKey;
    public String sectionName;
    public String id;
    /**
     * -1 means there is no gallery index to restore.
     */
    public int galleryPosition = -1;

    public static final String XLS_INDEX = "index.xsl";
    public static final String XLS_TO_BODY = "to-body.xsl";
    public static final String XLS_TO_BREAKOUT = "to-breakout.xsl";
    public static final String XLS_TO_PORTRAIT = "to-portrait.xsl";

    public static final Parcelable.Creator<StoryPagerItem> CREATOR =
            new Parcelable.Creator<StoryPagerItem>() {
                @Override
                public StoryPagerItem createFromParcel(Parcel sourceParcel) {
                    return new StoryPagerItem(sourceParcel);
                }

                @Override
                public StoryPagerItem[] newArray(int size) {
                    return new StoryPagerItem[size];
                }
            };

    public StoryPagerItem() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them. Every other field keeps its
     * field default, so a restored item has no paths, story or view.
     */
    public StoryPagerItem(Parcel sourceParcel) {
        this.id = sourceParcel.readString();
        this.galleryPosition = sourceParcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destParcel, int flags) {
        destParcel.writeString(id);
        destParcel.writeInt(galleryPosition);
    }

    @Override
    public String toString() {
        return "StoryPagerItem{" +
                "id=" + id +
                ", bodyPath='" + bodyPath + '\'' +
                ", breakoutPath='" + breakoutPath + '\'' +
                ", adPath='" + adPath + '\'' +
                ", notReady=" + notReady +
                ", issueKey=" + issueKey +
                '}';
    }

    public static StoryPagerItem create(Context context,
                                        FileStructure fs,
                                        StoryCursorItem sci,
                                        boolean isForRss) {
        StoryPagerItem spi = new StoryPagerItem();
        spi.id = sci.id;
        // Ads are checked first. An ad item gets only an id and adPath, with no story or issue
        // key.
        if ("interstitialAds".equals(sci.type)) {
            spi.adPath = "file://" + sci.path;
            logger.debug("Create " + spi.toString());
            return spi;
        }
        // A missing stylesheet path or a missing source both end here, before story is assigned.
        if (sci.xslRelativePath == null) {
            spi.notReady = true;
            logger.debug("Create " + spi.toString());
            return spi;
        }
        if (!FileHelpers.exists(sci.path)) {
            spi.notReady = true;
            logger.debug("Create " + spi.toString());
            return spi;
        }

        spi.issueKey = sci.pageKey.getIssueKey();
        spi.sectionName = sci.pageKey.getSectionName();

        //****************
        //BODY
        //****************
        if (isForRss) {
            // RSS items load the source HTML directly and skip the breakout step, so breakoutPath
            // stays null.
            spi.bodyPath = "file://" + sci.path;
        } else {
            // For example, "x/story.html" becomes "x/story.xhtml"; String.replace changes every
            // occurrence of ".html" in the path.
            spi.bodyPath = sci.path.replace(".html", ".xhtml");
            String pubStyleIndex = fs.getStylesheetFolder(sci.pageKey.getIssueKey().getPubName(),
                    sci.pageKey.getSectionName()) + File.separator + XLS_INDEX;

            // With a publication index.xsl, the body is generated once and reused. Otherwise it is
            // regenerated on every call, using the landscape or portrait sheet that matches the
            // current orientation.
            if (FileHelpers.exists(pubStyleIndex)) {
                if (!FileHelpers.exists(spi.bodyPath)) {
                    U.MakeXHtml(sci.path, spi.bodyPath,
                            sci.xslRelativePath + File.separator + XLS_INDEX);
                }
            } else {
                String toBody;
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toBody = sci.xslRelativePath + File.separator + XLS_TO_BODY;
                } else {
                    toBody = sci.xslRelativePath + File.separator + XLS_TO_PORTRAIT;
                }
                U.MakeXHtml(sci.path, spi.bodyPath, toBody);
            }
            spi.bodyPath = "file://" + spi.bodyPath;

            //****************
            //BREAKOUT
            //****************
            String breakoutPath = sci.path.replace(".html", "_breakout.xhtml");
            // "x/story.html" gives "x/story_breakout.xhtml". It is generated only if the file is
            // not already there.
            if (!FileHelpers.exists(breakoutPath)) {
                U.MakeXHtml(sci.path, breakoutPath,
                        sci.xslRelativePath + File.separator + XLS_TO_BREAKOUT);
            }

            // The breakout is kept only if the generated file contains the word breakout in double
            // quotes, such as an attribute value; otherwise the page is treated as having no
            // breakout.
            if (hasBreakout(breakoutPath)) {
                spi.breakoutPath = "file://" + breakoutPath;
            } else {
                spi.breakoutPath = null;
            }
        }
        spi.story = sci.story;
        logger.debug("Create " + spi.toString());
        return spi;
    }

    private static boolean hasBreakout(String htmlFile) {
        String html = FileHelpers.readUtf8(htmlFile);
        // Reads the whole file as UTF-8 and looks for the quoted text.
        return html.contains("\"breakout\"");
    }


}
