/*
 * Exposes an icon's file name and a default icon resource id.
 */
package net.elnolor.replica;

public interface ReplaceableIcon {
    String getFileName();
    int getDefaultIconResource();
}
