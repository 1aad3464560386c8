package net.elnolor.ui.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per item, in the platform's dialog list row; used for the zone and section
 * dialogs.
 */
public class DialogListAdapter extends ArrayAdapter<String> {

    public DialogListAdapter(Context context, List<String> items) {
        super(context, android.R.layout.select_dialog_item, items);
    }
}
