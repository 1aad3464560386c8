/*
 * A tappable hotspot on a replica page: its rectangle, its type, its target and its media data.
 * getIcon picks the overlay icon from the type and, for videos, from the URL scheme.
 */
package net.elnolor.replica.model;

import android.graphics.RectF;
import android.text.TextUtils;

import java.util.ArrayList;

import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.utils.SCHEME;

public class Container {
    public final RectF rect = new RectF();

    public static enum TYPE {
        story(), video(), ad(), jumpline(), gallery, html, crossword, mail;

        /**
         * Returns null instead of throwing for an unknown name. valueOf is case-sensitive, so
         * "Story" yields null. A null name still throws NullPointerException, because only
         * IllegalArgumentException is caught.
         */
        public static TYPE valueOfByName(String name) {
            try {
                return valueOf(name);
            } catch (java.lang.IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * The checks run in order and the first match wins. A gallery shows GALLERY only with two or
     * more images; with zero or one image it falls through to null. Ads and crosswords show PLUS,
     * mail shows MAIL, and jumplines show JUMP. Story, html and a null type get no icon.
     * isUrlValid is consulted only for video.
     */
    public ReplaceableIconManager.ICON getIcon(boolean isUrlValid) {
        if (type == TYPE.gallery && images.size() > 1) {
            return ReplaceableIconManager.ICON.GALLERY;
        } else if (type == TYPE.ad || type == TYPE.crossword) {
            return ReplaceableIconManager.ICON.PLUS;
        } else if (type == TYPE.mail) {
            return ReplaceableIconManager.ICON.MAIL;
        } else if (type == TYPE.video && !TextUtils.isEmpty(url)) {
            // Any scheme not listed leaves the switch and returns null, so such a video shows no
            // icon. A video with an empty URL also never reaches this switch.
            switch (SCHEME.valueOfByUrl(url)) {
                case BRIGHTCOVE:
                case YOUTUBE:
                case WIBBITZ:
                case VIMEO:
                case HTTP:
                case HTTPS:
                    return isUrlValid ? ReplaceableIconManager.ICON.PLAY : ReplaceableIconManager.ICON.CAN_NOT_PLAY;
                default:
                    // do nothing
            }
        } else if (type == TYPE.jumpline) {
            return ReplaceableIconManager.ICON.JUMP;
        }
        return null;
    }

    /**
     * Stays null until the parser sets it; getIcon then returns null.
     */
    public TYPE type = null;
    public String subType = "";
    public String id = "";
    public ArrayList<SImage> images = new ArrayList<>();
    public String targetSection = "";
    public String targetPage;
    public String url;
    public String firstParagraph;
    public String title;
    public String anchor = null;

    @Override
    public String toString() {
        return "SHotSpot{" +
                "type=" + type +
                " id=" + id +
                " rect=" + rect +
                ", url=" + url +
                '}';
    }


}
