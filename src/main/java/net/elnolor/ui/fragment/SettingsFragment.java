/*
 * Builds the settings screen; its main job is changing the zone. The zone list is filled from a
 * raw zones XML resource. Picking a zone does not store it right away. Instead the most recent RSS
 * for that zone is downloaded, and HandlerImpl gets the result through the issue manager service
 * connector's Messenger. On success it stores the zone, then checks every issue in the background
 * for a missing manifest or entity file and sends a purge command for those issues. The connector
 * is registered in onStart and cancelled in onStop, and the host activity is told when zone
 * changing starts and stops.
 */
package net.elnolor.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.ScreenModelFactory;
import net.elnolor.replica.parser.ZoneParser;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.Resource;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Null when the zones resource is absent; every later use checks for null first.
	 */
	ListPreference zonesPref;
	RSSManager rssMgr;
	PublicationManager pubMng;
	IssueManagerServiceConnector issueMng;
	HandlerImpl handler;
	private final Logger logger = LoggerFactory.getLogger(S.log.settingsFragment);
	/**
	 * Stays null unless the host activity implements SettingsFragmentListener.
	 */
	SettingsFragmentListener listener;
	FileStructure fileStructure;
	/**
	 * A static flag shared by all instances. When true, preview URLs of all issues are logged at
	 * creation, on zone pick and after a purge.
	 */
	public static boolean debug;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		rssMgr = RSSManager.getInstance(getActivity());
		pubMng = PublicationManager.getInstance(getActivity());
		fileStructure = FileStructure.getInstance(getActivity());
		handler = new HandlerImpl(this);
		// The Messenger wraps handler, so replies from the service arrive in
		// HandlerImpl.handleMessage on this thread.
		issueMng = new IssueManagerServiceConnector(getActivity(), new Intent(getActivity(), IssueManagerService.class), 1, new Messenger(handler));
		PreferenceManager pm = getPreferenceManager();
		// Preferences live in a named private file. onSharedPreferenceChanged writes its flag into
		// this same file.
		pm.setSharedPreferencesName("iReplica_prefs");
        pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.preferences);
		PreferenceScreen screen = this.getPreferenceScreen();
		zonesPref = (ListPreference) screen.findPreference("ZONE_NAME");
		// A null id means the zones resource does not exist, and the else branch then removes the
		// zone preference from the screen.
		Integer id = Resource.ZONES.getIdentifier(getActivity());
		if (id != null) {
			id = Resource.ZONES.getIdentifier(getActivity());
			ZoneParser parser = ZoneParser.parseZonesXml(getResources().openRawResource(id));
			String[] zones = parser.getZoneNames();
			String[] descs = parser.getZoneDescs();
			// Entries are replaced only when the parser found at least one zone. Otherwise the
			// entries from the preferences XML stay as they are.
			if (zones.length>0) {
				zonesPref.setEntries(descs);
				zonesPref.setEntryValues(zones);
			}
			zonesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (listener!=null) listener.onStartZoneChanging();
					if (debug) printIssuePreviewUrls();
					rssMgr.downloadRSSMostRecent(handler, null, newValue.toString(), true, true);					
					// Returning false leaves the stored value unchanged. The zone is saved only in
					// handleMessage, after the RSS download for it succeeds.
					return false;
				}
			});
		}
		else {
			screen.removePreference(zonesPref);
			zonesPref = null;
		}
		
		if (debug) printIssuePreviewUrls();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SettingsFragmentListener)
			this.listener = (SettingsFragmentListener) activity;
	}
	
	@Override
	public void onStart() {
		super.onStart();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        issueMng.register(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows the currently stored zone's entry in the summary each time the screen resumes.
		if (zonesPref != null)
			zonesPref.setSummary(getString(R.string.current_value_is, zonesPref.getEntry()));
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Paired with the register call in onStart, so service replies are handled only while the
		// fragment is started.
		issueMng.cancel(getActivity());
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("ZONE_NAME".equals(key)) {
			// Fires when handleMessage stores a new zone through setValue. It marks in the same
			// preferences file that the zone was changed.
			getActivity().getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit().putBoolean("WAS_ZONE_CHANGED", true).apply();
		}
	}
	
	public void printIssuePreviewUrls() {
		for (IssueKey key: pubMng.getAllIssueKeys()) {
			logger.debug(String.format("%s %s", key, pubMng.getIssuePreviewUrl(key))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Static handler that reaches the fragment only through the reference it holds.
	 */
	private static class HandlerImpl extends Handler {
		SettingsFragment fragment;
		
		public HandlerImpl(SettingsFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The message signals success by carrying 1 in arg1; any other value counts as
			// failure.
			final boolean success = msg.arg1==1;
			switch (msg.what) {
			// Sent after the purge command finishes. Offline data is reloaded, and the change is
			// reported to the listener as successful.
			case DownloaderMessage.ISSUES_WERE_PURGED:
				fragment.pubMng.loadOfflinePublicationsData();
				if (fragment.listener!=null) fragment.listener.onStopZoneChanging(true, null);
				if (debug) fragment.printIssuePreviewUrls();
				break;
			case DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG:
				Bundle bundle = msg.getData();
				if (success) {
					// The downloaded zone name comes back in the message data, and only then is it
					// applied to the RSS manager and the preference.
					String newZone = bundle.getString("ZONE_NAME");
					fragment.rssMgr.setZone(newZone);
					if (fragment.zonesPref!=null) {
						fragment.zonesPref.setValue(newZone);
						fragment.zonesPref.setSummary(fragment.getString(R.string.current_value_is, fragment.zonesPref.getEntry()));
					}
					purgeIssuesAsync();
				}
				else {
					// On a failed download the zone stays as it was, and the listener gets an
					// error text.
					if (fragment.listener!=null) fragment.listener.onStopZoneChanging(false, "Please, check your internet connection");
				}
				break;
			}
		}
		
		/**
		 * Collects a bundle for each issue whose manifest or any entity file is missing. If none
		 * are found, onPostExecute reports success at once. Otherwise a PurgeIssue command is
		 * sent, and success is reported later when the ISSUES_WERE_PURGED message arrives.
		 */
		private void purgeIssuesAsync() {
			new AsyncTask<Void, Void, Boolean>(){

				@Override
				protected Boolean doInBackground(Void... params) {
					ScreenModelFactory sModel = new ScreenModelFactory();
					ArrayList<Bundle> toPurge = new ArrayList<Bundle>();
					for (IssueKey key: fragment.pubMng.getAllIssueKeys()) {
						if (!FileHelpers.exists(fragment.fileStructure.issueManifestFile(key))) {
							// Manifest is missing. We'll clear preview.
							Bundle bundle = new Bundle(); 
							bundle.putParcelable("ISSUE_KEY", key);
							bundle.putBoolean("PARAM_PURGE_PREVIEW", true);
							toPurge.add(bundle);
							continue;
						}
						else {
							boolean isEntityMissing = false;
							// The loop stops at the first missing entity file, because one missing
							// file is enough to mark the issue for purging.
							for (Entity entity: sModel.getInstance(fragment.getActivity(), fragment.pubMng.getIssue(key)).getAllEntity()) {
								if (!FileHelpers.exists(entity.path)) {
									isEntityMissing = true;
									break;
								}
							}
							if (isEntityMissing) {
								Bundle bundle = new Bundle(); 
								bundle.putParcelable("ISSUE_KEY", key);
								bundle.putBoolean("PARAM_PURGE_PREVIEW", true);
								toPurge.add(bundle);
							}
						}
					}
					// TRUE means there is nothing to purge. FALSE means completion will come later
					// through the service message.
					if (toPurge.size()==0) return Boolean.TRUE;
					else {
						fragment.issueMng.run(PurgeIssue.purgeIssue(toPurge));
						return Boolean.FALSE;
					}
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					if (result.booleanValue()) {
						if (fragment.listener!=null) fragment.listener.onStopZoneChanging(true, null);
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Lets the host activity show progress while a zone change runs. Each onStartZoneChanging is
	 * followed by onStopZoneChanging once the download fails or the purge step ends.
	 */
	public interface SettingsFragmentListener {
		public void onStartZoneChanging();
		/**
		 * @param success false - if we are unable to download rss
		 */
		public void onStopZoneChanging(boolean success, String error);
	}
}
