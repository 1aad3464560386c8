/*
 * Works out which entity positions get an interstitial ad, using the same interval walk as
 * InterstitialModel, but records only the positions; ads are drawn later through nextAd. It also
 * remembers ready screens and the one-page and two-page screen models. This lets reorderAds swap
 * ads on screens whose entity is missing from a given map. Instances come only from create, which
 * fills the position set and then attaches the ad list.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class InterstitialModel2 {

    /**
     * Null on a model made from a null source, so nextAd must only be called on models built from
     * real ad data.
     */
    private List<SInterstitialAds.Ad> ads;

    /**
     * Numbers of layouts in list before which ads must be placed. E.g. 1, 2, ...
     */
    private Set<Integer> numbers = new HashSet<>();

    /**
     * Map entity_id to entity. If map contains one of ids, then this entity on the screen and no need to show
     * interstitial ad on it.
     */
    private Map<String, Entity> entityMap = new HashMap<>();

    private ScreenModel onePageOnScreen;

    private ScreenModel twoPageOnScreen;

    private Iterator<SInterstitialAds.Ad> adIterator;

    /**
     * Used only to pick uniformly among the ads whose exists() is true.
     */
    Random random = new Random();

    protected InterstitialModel2() {
    }

    private void add(List<SInterstitialAds.Ad> ads) {
        this.ads = ads;
        adIterator = ads.iterator();
    }

    /**
     * Filters the list again on every call, so ads whose exists() changes are picked up. Returns
     * null when none exist.
     */
    private SInterstitialAds.Ad nextExistedRandomAd() {
        List<SInterstitialAds.Ad> existedAds = new ArrayList<>();
        for (SInterstitialAds.Ad ad : ads) {
            if (ad.exists()) {
                existedAds.add(ad);
            }
        }

        if (existedAds.size() == 0) return null;

        return existedAds.get(random.nextInt(existedAds.size()));
    }


    /**
     * Round-robin: after the last ad it restarts from the first. An empty list makes next throw
     * NoSuchElementException.
     */
    public SInterstitialAds.Ad nextAd() {
        if (adIterator.hasNext()) {
            return adIterator.next();
        } else {
            adIterator = ads.iterator();
            return adIterator.next();
        }
    }

    public boolean hasAd(int number) {
        return numbers.contains(number);
    }

    public boolean hasAds() {
        return numbers.size() > 0;
    }

    protected void addNumber(int number) {
        // numbers is a set, so the extra additions made for zero intervals collapse. With [2,0,3],
        // position 2 is stored once, unlike the ad list kept by InterstitialModel.
        numbers.add(number);
    }

    /**
     * If screen is ready then add its first entity to the map {@link #entityMap}.
     */
    public void addScreen(Screen screen) {
        // Screens that are not ready are skipped. The map is keyed by the left entity's id, so a
        // later screen with the same left id replaces the earlier entry.
        if (screen.isReady()) {
            entityMap.put(screen.getLeft().id, screen.getLeft());
        }
    }

    /**
     * Exactly one model is kept for each layout; setting the same layout again overwrites the
     * previous model.
     */
    public void set(ScreenModel screenModel, boolean two) {
        if (two) {
            twoPageOnScreen = screenModel;
        } else {
            onePageOnScreen = screenModel;
        }
    }

    public static enum Type {
        Page,
        Story
    }

    public static InterstitialModel2 create(SInterstitialAds sInterstitialAds, int numberOfEntity, Type type) {
        // With no ad data, the model has an empty position set, so hasAds is false.
        if (sInterstitialAds == null) {
            return new InterstitialModel2();
        }
        LinkedList<Integer> intervals = new LinkedList<>();
        if (type.equals(Type.Page)) {
            intervals.addAll(sInterstitialAds.pagesIntervals);
        } else if (type.equals(Type.Story)) {
            intervals.addAll(sInterstitialAds.storyIntervals);
        } else {
            throw new RuntimeException();
        }

        return create(sInterstitialAds, intervals, numberOfEntity);
    }

    private static InterstitialModel2 create(SInterstitialAds sInterstitialAds, LinkedList<Integer> intervals, int numberOfEntity) {
        InterstitialModel2 model = new InterstitialModel2();
        int count = 1;
        int limit = -1;
        // An empty interval list gives last = 0. Because count starts at 1, it never equals a
        // limit of 0, so no positions are recorded. For [3,2], positions 3, 5, 7 and so on up to
        // numberOfEntity-2 are recorded.
        int last = intervals.isEmpty() ? 0 : intervals.getLast();

        for (int i = 1; i < numberOfEntity - 1; i++) {

            if (intervals.isEmpty()) {
                limit = last;
            } else if (count == 1) {
                limit = intervals.pop();
            }

            if (count == limit) {
                model.addNumber(i);
                // A 0 interval marks the same position again, and that is absorbed by the set. A
                // trailing 0 is left to become the next limit, after which no more positions
                // match.
                while (intervals.size() >= 2 && intervals.peek() == 0) {
                    model.addNumber(i);
                    intervals.pop();
                }
                count = 1;
            } else {
                count++;
            }
        }
        // The ads are attached after the walk; add also starts the iterator that nextAd relies on.
        model.add(sInterstitialAds.ads);
        return model;
    }

    /**
     * Entities whose id is in existing stay in entityMap untouched. Each other entity gets a
     * random existing ad on whichever screen models are set, and is then removed, so it is not
     * replaced again on a later call. If no ad exists, the entity stays in the map and a later
     * call retries it.
     */
    public void reorderAds(Map<String, Entity> existing) {
        //Remove all entities that are exist and replace all others
        Iterator<Map.Entry<String, Entity>> iterator = entityMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Entity> entry = iterator.next();
            if (existing.containsKey(entry.getKey())) {
                continue;
            }

            SInterstitialAds.Ad ad = nextExistedRandomAd();
            if (ad == null) {
                continue;
            }

            if (twoPageOnScreen != null) {
                twoPageOnScreen.replaceAd(entry.getValue().id, ad);
            }
            if (onePageOnScreen != null) {
                onePageOnScreen.replaceAd(entry.getValue().id, ad);
            }

            // Removing through the iterator avoids ConcurrentModificationException while walking
            // entityMap.
            iterator.remove();
        }
    }
}
