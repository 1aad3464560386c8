/*
 * Plain holder of one classified ad: its adnumber, description and image URLs.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;

public class ClassifiedAd {
    public String adnumber;
    public String description;
    public ArrayList<String> imageUrls = new ArrayList<String>();
}
