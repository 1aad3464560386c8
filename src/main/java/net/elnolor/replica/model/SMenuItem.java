/*
 * Immutable menu entry of type SELECT_ISSUES or URL, carrying text, a target URL, a toolbar flag,
 * an icon and a background. Equality and hash code use only the icon's file name, so items are
 * told apart by their icon alone.
 */
package net.elnolor.replica.model;

import net.elnolor.replica.ReplaceableIcon;

@SuppressWarnings("ALL")
public final class SMenuItem {
    public enum Type {SELECT_ISSUES, URL}

    private final String text;
    private final String url;
    private final Type type;
    private final String toolbarOn;
    private final ReplaceableIcon icon;
    private final ReplaceableIcon background;

    public SMenuItem(ReplaceableIcon icon, String text, String url, Type type, String toolbarOn, ReplaceableIcon background) {
        this.text = text;
        this.url = url;
        this.type = type;
        // toolbarOn is kept as a string, and null becomes "false".
        this.toolbarOn = toolbarOn == null ? "false" : toolbarOn;
        this.icon = icon;
        this.background = background;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getToolbarOn() {
        return toolbarOn;
    }

    public Type getType() {
        return type;
    }

    public ReplaceableIcon getIcon() {
        return icon;
    }

    public ReplaceableIcon getBackground() {
        return background;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SMenuItem)) return false;

        SMenuItem smi = (SMenuItem) o;
        // Both items need an icon. Items with the same icon file but different text or URL compare
        // equal.
        return getIcon().getFileName().equals(smi.getIcon().getFileName());
    }

    @Override
    public int hashCode() {
        return icon.getFileName().hashCode();
    }
}
