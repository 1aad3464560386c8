/*
 * One item in an issue's reading order (a page, an HTML insert or an interstitial ad), with its
 * position indexes, file paths, a ready flag and optional string attributes. Static helpers build
 * ad ids with a fixed prefix and recognise them by that prefix. The instance checks compare the
 * type field exactly.
 */
package net.elnolor.replica.model;

import java.util.HashMap;

public class Entity {

    private static final String SYMBOL_UNDERSCORE = "_";

    public int index;
    public int typeIndex;
    public String id;
    public String path;
    public String previewPath;
    public boolean ready;
    public String type;
    public String subType;
    public String chunk;
    /**
     * Created on the first setAttr call. getAttr returns null both when the map does not exist yet
     * and when the key is absent.
     */
    private HashMap<String, String> attributes;

    public Entity(String id, String type, String subType) {
        this.id = id;
        this.type = type;
        this.subType = subType;
    }

    public String getAttr(String key) {
        if (attributes == null) return null;
        return attributes.get(key);
    }

    public void setAttr(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(key, value);
    }

    /**
     * Works on an id string by prefix, whereas the instance isItAd compares the type field
     * exactly. An id built by either create method below passes this check.
     */
    public static boolean isItAd(String id) {
        return id != null && (id.startsWith("htmlInsert") || id.startsWith("interstitialAds"));
    }

    public static String createHtmlInsertId(SPage page, String spotId) {
        // For spotId "s3" and a page id "p12" this gives "htmlInsert_s3_p12".
        return "htmlInsert" + SYMBOL_UNDERSCORE + spotId + SYMBOL_UNDERSCORE + page.id;
    }

    public static String createInterstitialAdId(SPage sPage) {
        // For a page id "p12" this gives "interstitialAds_p12".
        return "interstitialAds" + SYMBOL_UNDERSCORE + sPage.id;
    }

    public boolean isItHTMLInsert() {
        return "htmlInsert".equals(type);
    }

    public boolean isItPage() {
        return "page".equals(type);
    }

    public boolean isItInterstitialAd() {
        return "interstitialAds".equals(type);
    }

    public boolean isItAd() {
        return "interstitialAds".equals(type) || "htmlInsert".equals(type);
    }

    @Override
    public String toString() {
        return "Entity{" +
                "index=" + index +
                ", typeIndex=" + typeIndex +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", subType='" + subType + '\'' +
                ", path='" + path + '\'' +
                ", previewPath='" + previewPath + '\'' +
                ", ready=" + ready +
                ", attributes=" + attributes +
                '}';
    }
}
