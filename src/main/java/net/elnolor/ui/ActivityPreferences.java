package net.elnolor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import net.elnolor.ui.fragment.SettingsFragment;
import net.elnolor.utils.U;

/**
 * Settings screen. It hosts SettingsFragment and shows a progress dialog while a zone change
 * downloads the new zone's RSS; a failed download is reported in a message box.
 */
public class ActivityPreferences extends Activity implements SettingsFragment.SettingsFragmentListener {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.preferences);
        // After recreation the framework restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onStartZoneChanging() {
        progressDialog = ProgressDialog.show(this, getString(R.string.please_wait_titl),
                getString(R.string.please_wait_text), true, false);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStopZoneChanging(boolean success, String error) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (!success) {
            U.msgBox(this, R.string.error, R.string.empty_error, error);
        }
    }
}
