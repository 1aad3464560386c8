/*
 * Declares what one pager position exposes about its left and optional right entity: the left
 * one's kind, whether either side is absent, their paths, chunks and attributes, the entities
 * themselves, and a setter for each side's ready flag.
 */
package net.elnolor.replica.model;

import java.util.Collection;

/**
 * One pager position: a left entity and, in spread mode, an optional right one.
 */
public interface Screen {
    int getNumber();

    boolean isLeftPage();

    boolean isLeftInterstitialAd();

    boolean isLeftHTMLInsert();

    boolean isLeftAd();

    boolean isLeftAbsent();

    boolean isRightAbsent();

    boolean isReady();

    String getLeftType();

    String getLeftPath();

    String getRightPath();

    String getLeftChunk();

    String getRightChunk();

    void setLeftIsReady(boolean ready);

    void setRightIsReady(boolean ready);

    Entity getLeft();

    Entity getRight();

    Collection<Entity> getAll();

    String getLeftAttr(String attr);

    String getRightAttr(String attr);
}
