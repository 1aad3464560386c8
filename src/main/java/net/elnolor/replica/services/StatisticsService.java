/*
 * Forwards statistics events to StatisticsManager on the IntentService worker thread. Static
 * builders create Intents that carry a COMMAND code plus that command's extras, and the caller
 * must start them. onHandleIntent switches on the code, reads the same keys back, and calls the
 * manager obtained in onCreate. INIT_MIXPANEL also sets the analytics id and records a sign-in
 * flag in shared preferences.
 */
package net.elnolor.replica.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.U;

public class StatisticsService extends IntentService {
	private static boolean debug ;
	/**
	 * Values stored under the COMMAND extra key.
	 */
	public interface Command {
		int ISSUE_DOWNLOAD = 1 ;
		int RECEIVE_DOWNLOAD = 2 ;
		int SEND_TO_MIXPANEL = 3;
		int PLAY_AUDIO = 4;
		int INIT_MIXPANEL = 5;
		
	}
	
	/**
	 * Extra keys. DURATION_TAG and DURATION_EVENT carry the event tag and its JSON text for
	 * SEND_TO_MIXPANEL.
	 */
	public static final String ISSUE_KEY_PARAM = "ISSUE_KEY_PARAM" ;
	public static final String DURATION_PARAM = "DURATION_PARAM" ;
	public static final String COMMAND = "COMMAND" ;
	public static final String DURATION_TAG = "DURATION_TAG" ;
	public static final String DURATION_EVENT = "DURATION_EVENT" ;
	public static final String LOGIN_STATUS = "LOGIN_STATUS";
	public static final String ANALYTICS_ID = "ANALYTICS_ID";
	
	public StatisticsService ( ) {
		super( StatisticsService.class.getName() ) ;
	}
	
	StatisticsManager statMng ;
	
	@Override
	public void onCreate ( ) {
		super.onCreate();
		statMng = StatisticsManager.getInstance(this) ;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Read for every command. It is null when the extra is absent, for example in the
		// PLAY_AUDIO and INIT_MIXPANEL intents.
		final IssueKey issKey = intent.getParcelableExtra(ISSUE_KEY_PARAM) ;
    	// A missing COMMAND gives -1 and falls through to the empty default branch.
    	final int command = intent.getIntExtra(COMMAND, -1) ;
    	
		switch( command ){
		case Command.ISSUE_DOWNLOAD:
			// A missing duration is passed as 0.
			statMng.issueDownload( 
					issKey,
					intent.getLongExtra(DURATION_PARAM, 0)
					) ;
			break ;
		case Command.RECEIVE_DOWNLOAD:
			statMng.receiveDownloadMsg( issKey ) ;
			break ;
		case Command.SEND_TO_MIXPANEL:
			statMng.sendToMixpanel(intent.getStringExtra(DURATION_TAG),
					U.jsonToMap(intent.getStringExtra(DURATION_EVENT)));
			break;
		case Command.PLAY_AUDIO:
			// These keys match the extras that LoadAudio.visit puts in each media item's Bundle,
			// which writePlayAudio copies. "DURATION" is not among those extras, so its caller
			// must add it. Missing numbers default to -1.
			statMng.playAudio(intent.getStringExtra("ISSUE_KEY_PUB_NAME"), intent.getLongExtra("ISSUE_KEY_PUB_DATE", -1), intent.getStringExtra("SECTION_NAME")
					, intent.getIntExtra("ISSUE_PAGE_NUMBER", -1), intent.getStringExtra("STORY_ID")
							, intent.getStringExtra("SRC"), intent.getLongExtra("DURATION", -1));
			break;
		case Command.INIT_MIXPANEL:
			// An empty or null id skips the call, leaving any previously set analytics id in
			// place.
			if(!TextUtils.isEmpty(intent.getStringExtra(ANALYTICS_ID))) {
				StatisticsManager.setMixpanel(this, intent.getStringExtra(ANALYTICS_ID));
			}
			// Only the exact string "logged-in" sets the flag. apply writes asynchronously, and
			// nothing here ever clears the flag.
			if("logged-in".equals(intent.getStringExtra(LOGIN_STATUS)))
				getSharedPreferences("iReplica_prefs", Context.MODE_MULTI_PROCESS).edit().putString("ONE_ACCOUNT_SIGN_IN", "1").apply();
				
			break;
		default:
		}
	}
	
	/**
	 * Builders only create the Intent, and the caller must pass it to startService.
	 */
	public static Intent writeIssueDownload ( Context context, IssueKey key, long duration ) {
		Intent intent = new Intent( context, StatisticsService.class ) ;
		intent.putExtra( COMMAND, Command.ISSUE_DOWNLOAD ) ;
		intent.putExtra( ISSUE_KEY_PARAM, key ) ;
		intent.putExtra( DURATION_PARAM, duration ) ;
		return intent ;
	}
	
	public static Intent writePlayAudio ( Context context, Bundle bundle ) {
		Intent intent = new Intent( context, StatisticsService.class ) ;
		// The bundle is copied first and COMMAND afterwards, so a COMMAND key inside the bundle is
		// overwritten.
		intent.putExtras(bundle);
		intent.putExtra( COMMAND, Command.PLAY_AUDIO ) ;
		return intent ;
	}
	
	public static Intent writeReceiveDownload ( Context context, IssueKey key ) {
		Intent intent = new Intent( context, StatisticsService.class ) ;
		intent.putExtra( COMMAND, Command.RECEIVE_DOWNLOAD ) ;
		intent.putExtra( ISSUE_KEY_PARAM, key ) ;
		return intent ;
	}
	
	public static Intent sendToMixpanel ( Context context, String tagName, String json ) {
		Intent intent = new Intent( context, StatisticsService.class ) ;
		intent.putExtra(COMMAND, Command.SEND_TO_MIXPANEL);
		intent.putExtra(DURATION_TAG, tagName);
		intent.putExtra(DURATION_EVENT, json);
		return intent ;
	}
	
	public static Intent initMixpanel(Context context, String analyticsId, String loginStatus) {
		Intent intent = new Intent( context, StatisticsService.class ) ;
		intent.putExtra(COMMAND, Command.INIT_MIXPANEL);
		intent.putExtra(ANALYTICS_ID, analyticsId);
		intent.putExtra(LOGIN_STATUS, loginStatus);
		return intent;
	}
}
