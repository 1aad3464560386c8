/*
 * Shows a list of pages in a popup next to an anchor view. setContent must be called first,
 * because it builds the popup, binds the adapter and selects a page; show and update then place
 * the popup from the anchor's size and window position. isShowing and dismiss check for a null
 * popup, so they work before setContent.
 */
package net.elnolor.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import net.elnolor.replica.model.SPage;

public class ArticleWindow {

    private AdapterView adapterView;

    private PopupWindow popupWindow;
    private android.content.Context context;
    private ArticlesAdapter adapter;
    /**
     * A reused buffer for getLocationInWindow, which avoids allocating on every show or update.
     */
    private int[] mDrawingLocation = new int[2];

    public ArticleWindow(android.content.Context context) {
        this.context = context;
    }

    public void setContent(int resource, int listViewId, ArticlesAdapter adapter, SPage page) {
        View view = ((LayoutInflater) context
                .getSystemService(android.app.Service.LAYOUT_INFLATER_SERVICE))
                .inflate(resource, null);
        adapterView = (AdapterView) view.findViewById(listViewId);
        this.adapter = adapter;
        adapterView.setAdapter(adapter);
        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(view);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // This runs last because setSelection needs both adapterView and adapter to be set.
        setSelection(page);
    }

    public void show(View anchor) {
        popupWindow.setHeight(anchor.getMeasuredHeight());
        // The popup is as tall as the anchor and 40% as wide. With an anchor 1000 px wide at
        // window x 0, it opens at x 1000 and is 400 px wide.
        popupWindow.setWidth((int) (anchor.getMeasuredWidth() * 0.4));
        anchor.getLocationInWindow(mDrawingLocation);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                anchor.getMeasuredWidth() - mDrawingLocation[0], mDrawingLocation[1]);
    }

    public void update(View anchor) {
        anchor.getLocationInWindow(mDrawingLocation);
        // Uses the same geometry as show, so a moved or resized anchor gets a popup in the
        // matching place.
        popupWindow.update(
                anchor.getMeasuredWidth() - mDrawingLocation[0],
                mDrawingLocation[1],
                (int) (anchor.getMeasuredWidth() * 0.4),
                anchor.getMeasuredHeight());
    }

    public void setSelection(SPage page) {
        // If the page is not found, getPositionByPageNumber returns 0 and the list scrolls to the
        // top.
        adapterView.setSelection(adapter.getPositionByPageNumber(page.getPageKey()));
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }
}
