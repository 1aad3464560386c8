/*
 * Immutable font description made of a family name, text size and color, whose family can be
 * turned into a bold Typeface.
 */
package net.elnolor.replica.model;

import android.graphics.Typeface;

public final class SFont {

    private final String name;
    private final float size;
    private final int color;

    public SFont(final String name, final float size, final int color) {
        this.name = name;
        this.size = size;
        this.color = color;
    }

    public Typeface asTypeface() {
        // The style is fixed to bold; size and color are not part of the Typeface, and callers
        // apply them through the getters.
        return Typeface.create(name, Typeface.BOLD);
    }

    public float getSize() {
        return size;
    }

    public int getColor() {
        return color;
    }
}
