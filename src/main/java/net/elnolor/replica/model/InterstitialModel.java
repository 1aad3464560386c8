/*
 * Decides before which entity positions interstitial ads are shown and which ads go there. build
 * walks positions 1 to numberOfEntity-2, counting entities against intervals taken from the page
 * or story interval list. When a count reaches its interval, it places an ad at that position,
 * taking ads round-robin from the source list. Callers construct the model, call build once, and
 * then query positions with hasInterstitialAd and get.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InterstitialModel {


    /**
     * Maps an entity position to the ads placed before it, in placement order. One position can
     * hold several ads when zero intervals follow.
     */
    Map<Integer, List<SInterstitialAds.Ad>> numberToAds = new HashMap<>();

    /**
     * Shared across getNextAd calls so ads keep rotating across positions instead of restarting at
     * the first ad for each placement.
     */
    Iterator<SInterstitialAds.Ad> iterator;

    int numberOfEntity;

    Type type;

    SInterstitialAds sInterstitialAds;

    public InterstitialModel(SInterstitialAds sInterstitialAds, int numberOfEntity, Type type) {
        this.sInterstitialAds = sInterstitialAds;
        this.type = type;
        this.numberOfEntity = numberOfEntity;
    }

    public InterstitialModel build() {

        if (sInterstitialAds == null) {
            // A null source leaves numberToAds empty, so hasInterstitialAd is false for every
            // position.
            return this;
        }
        LinkedList<Integer> intervals = new LinkedList<>();
        if (type.equals(Type.Page)) {
            intervals.addAll(sInterstitialAds.pagesIntervals);
        } else if (type.equals(Type.Story)) {
            intervals.addAll(sInterstitialAds.storyIntervals);
        } else {
            throw new RuntimeException();
        }
        build(intervals);
        return this;
    }

    /**
     * Needs at least one interval, because getLast throws NoSuchElementException on an empty list.
     * Trace for intervals [3,2]: ads land at positions 3 and 5, then every 2 after that using the
     * last interval. A last interval of 0 never matches, because count starts at 1, so no ads
     * follow once 0 becomes the limit.
     */
    private void build(LinkedList<Integer> intervals) {
        int count = 1;
        int limit = -1;
        int last = intervals.getLast();

        // Position 0 and the last entity (numberOfEntity-1) are never visited, so no ad is placed
        // before the first or last entity.
        for (int i = 1; i < numberOfEntity - 1; i++) {

            if (intervals.isEmpty()) {
                limit = last;
            } else if (count == 1) {
                limit = intervals.pop();
            }

            if (count == limit) {
                addToNumberToUrls(i, getNextAd());
                // Each 0 interval adds another ad at the same position. For intervals [2,0,3],
                // position 2 gets two ads and the next ad lands at 5. A trailing 0 is not consumed
                // here because two entries are required.
                while (intervals.size() >= 2 && intervals.peek() == 0) {
                    addToNumberToUrls(i, getNextAd());
                    intervals.pop();
                }
                count = 1;
            } else {
                count++;
            }
        }
    }

    /**
     * When the iterator runs out, a fresh one restarts from the first ad. An empty ads list makes
     * next throw NoSuchElementException.
     */
    private SInterstitialAds.Ad getNextAd() {
        if (iterator != null && iterator.hasNext()) {
            return iterator.next();
        }
        iterator = sInterstitialAds.ads.iterator();
        return iterator.next();
    }

    private void addToNumberToUrls(Integer number, SInterstitialAds.Ad ad) {
        if (numberToAds.containsKey(number)) {
            List<SInterstitialAds.Ad> adUrls = numberToAds.get(number);
            adUrls.add(ad);
        } else {
            ArrayList<SInterstitialAds.Ad> ads = new ArrayList<>();
            ads.add(ad);
            numberToAds.put(number, ads);
        }
    }

    public boolean hasInterstitialAd(int number) {
        return numberToAds.containsKey(number);
    }

    public List<SInterstitialAds.Ad> get(int number) {
        return numberToAds.get(number);
    }

    public static enum Type {
        Page,
        Story
    }

}
