package net.elnolor.replica.model;

/**
 * The custom section link: menu title, URL of the page to download and the local file it is
 * saved to.
 */
public class CustomLink {
    public String name = "";
    public String url = "";
    public String path = "";
}
