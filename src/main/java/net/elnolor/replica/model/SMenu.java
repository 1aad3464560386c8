/*
 * Immutable pairing of a menu font with its set of items. Because SMenuItem equality uses only the
 * icon file name, two items with the same icon file cannot both be in the set.
 */
package net.elnolor.replica.model;

import java.util.Collection;
import java.util.Set;

public final class SMenu {

    private final SFont font;
    private final Set<SMenuItem> menuItems;

    public SMenu(final SFont font, final Set<SMenuItem> menuItems) {
        this.font = font;
        this.menuItems = menuItems;
    }

    /**
     * Returns the stored set itself, so callers share it.
     */
    public Collection<SMenuItem> getMenuItems() {
        return menuItems;
    }

    public SFont getFont() {
        return font;
    }

    @Override
    public String toString() {
        return "SMenu{" +
               "font=" + font +
               ", menuItems=" + menuItems +
               '}';
    }
}
