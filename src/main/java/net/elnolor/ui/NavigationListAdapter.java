/*
 * Adapter for a navigation list whose rows are MenuItem objects, each carrying its own look and an
 * action. The list stays empty until load() runs, which hands a fresh list to the subclass's
 * onLoanMenu to fill; each load discards the previous items. getView inflates a row layout only
 * when no view is recycled and lets the item style it. Subclasses also supply onItemSelected.
 */
package net.elnolor.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NavigationListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<MenuItem> menuItems;

    public NavigationListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuItems = Collections.<MenuItem>emptyList();
    }

    /**
     * Returns this, so construction and loading can be chained.
     */
    public NavigationListAdapter load() {
        menuItems = new ArrayList<>();
        onLoanMenu(menuItems);
        return this;
    }

    public abstract void onLoanMenu(List<MenuItem> menuItems);

    /**
     * Immutable description of one row: text style, icon, background and the Runnable that
     * onSelected runs.
     */
    public static class MenuItem {
        private final String title;
        private final Drawable icon;
        private final Drawable background;
        private final Typeface typeface;
        private final float fontSize;
        private final int color;
        private final Runnable runnable;

        public MenuItem(final String title, final Typeface typeface, final float fontSize, int color, final Drawable icon, final Drawable background, Runnable runnable) {
            this.runnable = runnable;
            this.title = title;
            this.icon = icon;
            this.typeface = typeface;
            this.fontSize = fontSize;
            this.color = color;
            this.background = background;
        }

        /**
         * Font size is in scaled pixels (sp); a null typeface leaves whatever typeface the
         * TextView already has.
         */
        public void applyTo(final View contentView) {
            contentView.findViewById(R.id.background).setBackground(background);
            ((ImageView) contentView.findViewById(R.id.image)).setImageDrawable(icon);
            final TextView titleTextView = (TextView) contentView.findViewById(R.id.title);
            titleTextView.setText(title);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            if (typeface != null)
                titleTextView.setTypeface(typeface);
            titleTextView.setTextColor(color);

        }

        /**
         * Runs the action given at construction on the calling thread.
         */
        public void onSelected() {
            runnable.run();
        }
    }


    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated without a parent, so layout params on the root of nav_view_item are
        // not applied.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nav_view_item, null);
        }
        getItem(position).applyTo(convertView);
        return convertView;
    }

    public abstract void onItemSelected(MenuItem menuItem);
}
