package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.LoggerFactory;

/**
 * A helper class that contains functions necessary for adding voice recognition functionality to the app
 *
 *
 */
public class CVoiceRecognition {
    /**
     * Request code for the recognizer; the result comes back to the calling activity's
     * onActivityResult with this code, and its data is meant for SetVoiceRecognitionResult.
     */
    public static final int REQUEST_RETURN_CODE_VR = 41;

	/**
	 * Creates an instance of the voice recognition dialog and starts it based on the caller
	 * 
	 * @param inActivity The activity that the voice recognition request is coming from
	 */
	public static void StartActivity(Activity inActivity, boolean longPrompt)
	{
        // For example, a long prompt asks for at least 10 * 1000 = 10000 ms of speech and a short
        // one for 4000 ms.
        StartActivity(inActivity, (longPrompt?10:4)*1000);
	}

    public static void StartActivity(Activity inActivity, long milliSeconds)
    {
        final Intent lIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        lIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The value is passed as a long, in milliseconds.
        lIntent.putExtra( RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, milliSeconds);
        lIntent.putExtra( RecognizerIntent.EXTRA_PROMPT,inActivity.getString(R.string.msg_speak_now));
        try {
            inActivity.startActivityForResult(lIntent, REQUEST_RETURN_CODE_VR);
        } catch(ActivityNotFoundException a) {
            // This is thrown when no installed app handles ACTION_RECOGNIZE_SPEECH. The error is
            // logged and the user is told, and nothing is started.
            LoggerFactory.getLogger(S.log.activityMain).error("Voice recognition error", a);
            U.msgBox(inActivity, R.string.msg_feature_unavailable, R.string.msg_vr_not_installed);
        }
    }
	
    /**
     * Displays a list of possible words the user said and will set the user response into a component
     * 
     * @param ctx The activity showing the dialog
     * @param inEd Edit text field where the chosen words go
     * @param matches The words the user said
     */
	protected static void ShowVRResultsDialog(Activity ctx, final EditText inEd, final ArrayList<String> matches)
	{
		AlertDialog.Builder lAlert = new AlertDialog.Builder(ctx);
	    lAlert.setTitle( ctx.getString(R.string.msg_search_did_you_mean));
	    lAlert.setIcon(R.drawable.ic_btn_speak_now);
	 
	    // The first match is preselected. Tapping any item closes the dialog and writes that match
	    // into the field.
	    lAlert.setSingleChoiceItems( matches.toArray(new String[0]), 0, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            dialog.cancel();
	            inEd.setText(matches.get(item));
	        }
	    });
	 
	    lAlert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	            // Cancel clears the field, so any text it held before is lost.
	            inEd.setText("");
	        }
	    });
	 
	    // Back or an outside tap closes the dialog without touching the field; only the Cancel
	    // button clears it.
	    lAlert.setCancelable(true);
	    AlertDialog lDlgSuggest = lAlert.create();
	    lDlgSuggest.show();
	    
	}
	/**
	 * Applies the recognition results: a single match goes straight into the field,
	 * several matches open a dialog presenting the user with a list of possible options
	 * @param inActivity The activity context the user is in
	 * @param inData Results of intent
	 * @param inEd Edit text field where user input would go
	 */
	public static void SetVoiceRecognitionResult(Activity inActivity, Intent inData, final EditText inEd)
	{
		ArrayList<String> lMatches = null;
		// Null data, a missing results extra and an empty list all end in the "not recognized"
		// toast.
		if (inData != null)
		{
			lMatches = inData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		}
		if ( lMatches!=null && lMatches.size()!=0)
		{
			// A single match goes straight into the field without a dialog.
			if(lMatches.size()>1)
			{
				ShowVRResultsDialog(inActivity,inEd,lMatches);				
			}
			else
			{
				inEd.setText(lMatches.get(0));
			}
		}
		else
		{
			Toast.makeText(inActivity, inActivity.getString(R.string.msg_speech_not_recognized_repeat), Toast.LENGTH_SHORT).show();
		}
	}
	
}
