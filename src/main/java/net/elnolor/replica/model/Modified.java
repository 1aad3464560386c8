/*
 * Holds the attributes and the timestamp text of one XML element that names a server resource by
 * method, file, url and product. getValueAsLong turns that text into epoch milliseconds. Key
 * groups entries by method, file and product, so they can be matched in hash maps regardless of
 * url or timestamp.
 */
package net.elnolor.replica.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

public class Modified {
    public static final String EMPTY_STR = "";
    public static final String STYLESHEETS_ZIP = "stylesheets.zip";
    public static final String TOOLBAR_ZIP = "toolbar.zip";
    public static final String SELECTION_DIALOG_ZIP = "selectionDialog.zip";
    public static final String SUBSCRIPTION_AMAZON = "subscriptionAmazon.zip";
    public static final String SUBSCRIPTION_GOOGLE = "subscriptionGoogle.zip";
    public static final String GET_INTERSTITIAL_ADS = "getInterstitialAds";
    public static final String GET_NOTIFICATION_IMAGE = "getNotificationImage";
    public static final String GET_ABOUT_IMAGE = "getAboutImage";
    public static final String GET_ABOUT_STORY_IMAGE = "getAboutStoryImage";
    public static final String GET_STYLE_SHEET_ARCHIVE = "getStylesheetArchive";
    public String attrMethod;
    public String attrFile;
    public String attrUrl;
    public String attrProduct;
    public String value;


    /**
     * SimpleDateFormat keeps parse state and is not thread-safe, so each thread gets its own
     * instance. The pattern expects a date, a literal T, a time and a numeric offset such as
     * +0100.
     */
    private static final ThreadLocal<SimpleDateFormat> localDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }
    };

    public Modified(Element fileEl) {
        // getAttribute returns an empty string, not null, for a missing attribute, so the isEmpty
        // checks below cannot throw.
        attrMethod = fileEl.getAttribute("method");
        attrFile = fileEl.getAttribute("file");
        attrUrl = fileEl.getAttribute("url");
        attrProduct = fileEl.getAttribute("product");
        value = fileEl.getTextContent();
        // A stylesheet archive entry with neither product nor file defaults its file to
        // stylesheets.zip. Its Key then equals one built with that file name explicitly.
        if (GET_STYLE_SHEET_ARCHIVE.equals(attrMethod) && attrProduct.isEmpty() && attrFile.isEmpty()) {
            attrFile = STYLESHEETS_ZIP;
        }
    }

    public long getValueAsLong() throws ParseException {
        // Throws ParseException when the element text does not start with the pattern above.
        return localDateFormat.get().parse(value).getTime();
    }

    public boolean hasUrl() {
        // True for any non-empty url attribute; a missing attribute reads as "" and gives false.
        return attrUrl.length() > 0;
    }

    public static class Key {
        public String attrMethod;
        public String attrFile;
        public String attrProduct;

        /**
         * A null file or product becomes "", so Key(m, null, null) equals Key(m, "", ""). The
         * method is not normalised: a null method makes equals and hashCode throw
         * NullPointerException.
         */
        public Key(String method, String file, String product) {
            this.attrMethod = method;
            this.attrFile = (file == null) ? EMPTY_STR : file;
            this.attrProduct = (product == null) ? EMPTY_STR : product;
        }

        public Key(Modified modified) {
            this(modified.attrMethod, modified.attrFile, modified.attrProduct);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            if (attrFile != null ? !attrFile.equals(key.attrFile) : key.attrFile != null) return false;
            if (!attrMethod.equals(key.attrMethod)) return false;
            if (attrProduct != null ? !attrProduct.equals(key.attrProduct) : key.attrProduct != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields that equals compares, so keys that are equal hash
            // alike.
            int result = attrMethod.hashCode();
            result = 31 * result + (attrFile != null ? attrFile.hashCode() : 0);
            result = 31 * result + (attrProduct != null ? attrProduct.hashCode() : 0);
            return result;
        }
    }
}
