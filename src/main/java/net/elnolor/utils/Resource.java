package net.elnolor.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;

/**
 * Enumerated application resources
 *
 */
public enum Resource {

    /**
     * The third argument marks a resource as required. Looking up a missing required resource
     * throws.
     */
    SPLASH("drawable", "splash", true),
    ZONES("raw", "zones", false),
    RANDOM("raw", "random", false);

    /**
     * The type of resource this item represents from {@link android.R} (e.g. "layout" for
     * {@link android.R.layout}).
     */
    private final String defType;

    /**
     * The name of this resource.
     */
    private final String name;

    /**
     * Whether or not this resource is required for the application.
     */
    private final boolean required;

    /**
     * An internal cache of values discovered at runtime.
     */
    private final HashMap<Resource, Integer> values = new HashMap<>(4);

    private Resource(String defType, String name, boolean required) {
        this.defType = defType;
        this.name = name;
        this.required = required;
    }

    /**
     * Retrieves the identifier for this resource.
     *
     * @param context the system {@link Context}.
     * @return the integer value for this resource, or <code>null</code> if no such resource is found.
     * @throws RuntimeException if this resource is {@link Resource#required} and is missing.
     */
    public Integer getIdentifier(Context context) {
        // when the resource is known, return it
        if (values.containsKey(this))
            return values.get(this);

        final Resources res = context.getResources();
        // Resources.getIdentifier returns 0 when no resource matches.
        final int id = res.getIdentifier(name, defType, context.getPackageName());
        // The throw comes before caching, so every later lookup of a missing required resource
        // throws again.
        if (required && id == 0)
            throw new RuntimeException(toString() + " resource is required");

        // A missing resource is cached as null. The containsKey check above lets that cached null
        // skip the lookup next time.
        final Integer i = (id == 0 ? null : id);
        values.put(this, i);
        return i;
    }

    /**
     * Check whether or not this resource exists.
     *
     * @param context the system {@link Context}.
     * @return <code>true</code> when this resource exists, <code>false</code> if not.
     */
    public boolean resExists(Context context) {
        // For a missing required resource this throws instead of returning false.
        return (getIdentifier(context) != null);
    }
}
