package net.elnolor.replica.model;

/**
 * A classifieds category: its name (the key of its ads), the local path of its picture and its
 * number of ads.
 */
public class ClassifiedAdCategory {
    public String name;
    public String imageUrl;
    public int count;
}
