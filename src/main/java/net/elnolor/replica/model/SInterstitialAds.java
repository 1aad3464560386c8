/*
 * Holds interstitial ads together with lists of page and story intervals, which start empty. Each
 * Ad resolves its file path under the ads folder of a base URL and can check that the file exists.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;

import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.utils.FileHelpers;

import org.w3c.dom.Element;

@SuppressWarnings("ALL")
public class SInterstitialAds {
    public static final String TAG_NAME = "interstitialAds";

    public ArrayList<Ad> ads = new ArrayList<>();
    public ArrayList<Integer> pagesIntervals = new ArrayList<>();
    public ArrayList<Integer> storyIntervals = new ArrayList<>();

    public static class Ad {
        public String path;
        public String chunk;
        public String text;

        public Ad(String slicesUrl, Element e) {
            // The path joins slicesUrl, "/ads/" and the element text, so base "slices" with text
            // "a.png" gives "slices/ads/a.png".
            path = slicesUrl + "/ads/" + XmlHelpers.ElementText(e);
            chunk = e.getAttribute("chunk");
            text = XmlHelpers.ElementText(e);
        }

        /**
         * Delegates to FileHelpers.exists on the built path.
         */
        public boolean exists() {
            return FileHelpers.exists(path);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Ad)) return false;

            Ad other = (Ad) o;
            // Ads are equal when their paths match, whatever their chunk or text. hashCode uses
            // the same path, so duplicates collapse in hash-based collections.
            return path.equals(other.path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }
}
