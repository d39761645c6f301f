/*
 * Builds a settings screen of nine on/off checkbox preferences. onCreate makes a screen holding
 * only a titled category, then starts Config5Task. The task's background step creates the checkbox
 * objects into the activity's fields. Its onPostExecute then runs on the UI thread, adds them to
 * the shared screen and only then installs the screen with setPreferenceScreen, so nothing is
 * shown before that step. Each checkbox stores its state as a boolean under its key in the
 * preference manager's default shared preferences.
 */
package jp.peldero.silentcamera;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Config5 extends PreferenceActivity{
	
	private PreferenceScreen screen;
	/**
	 * Written by the task's background step and read by its onPostExecute; AsyncTask runs those
	 * two steps in that order, so every field is set before it is added.
	 */
	private CheckBoxPreference stopButtonPre,resetButtonPre,autoFocusButtonPre,autoShutterButtonPre,shutterButtonPre,zoomInButtonPre,zoomOutButtonPre,backButtonPre,openButtonPre;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		screen = getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory title = new PreferenceCategory(this);
		title.setTitle(R.string.config5title);
		screen.addPreference(title);
		
		Config5Task config5Task = new Config5Task();
		config5Task.execute();
	}
	
	private class Config5Task extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {

			stopButtonPre = new CheckBoxPreference(Config5.this);
			// The key is the name the checked state is saved under, so code reading these settings
			// must use the same strings; changing one drops the value already saved.
			stopButtonPre.setKey("stopbutton_check");
			stopButtonPre.setTitle(R.string.stopbutton_check);
			resetButtonPre = new CheckBoxPreference(Config5.this);
			resetButtonPre.setKey("resetbutton_check");
			resetButtonPre.setTitle(R.string.resetbutton_check);
			autoFocusButtonPre = new CheckBoxPreference(Config5.this);
			autoFocusButtonPre.setKey("autofocusbutton_check");
			autoFocusButtonPre.setTitle(R.string.autofocusbutton_check);
			autoShutterButtonPre = new CheckBoxPreference(Config5.this);
			autoShutterButtonPre.setKey("autoshutterbutton_check");
			autoShutterButtonPre.setTitle(R.string.autoshutterbutton_check);
			shutterButtonPre = new CheckBoxPreference(Config5.this);
			shutterButtonPre.setKey("shutterbutton_check");
			shutterButtonPre.setTitle(R.string.shutterbutton_check);
			zoomInButtonPre = new CheckBoxPreference(Config5.this);
			zoomInButtonPre.setKey("zoominbutton_check");
			zoomInButtonPre.setTitle(R.string.zoominbutton_check);
			zoomOutButtonPre = new CheckBoxPreference(Config5.this);
			zoomOutButtonPre.setKey("zoomoutbutton_check");
			zoomOutButtonPre.setTitle(R.string.zoomoutbutton_check);
			backButtonPre = new CheckBoxPreference(Config5.this);
			backButtonPre.setKey("backbutton_check");
			backButtonPre.setTitle(R.string.backbutton_check);
			openButtonPre = new CheckBoxPreference(Config5.this);
			openButtonPre.setKey("openbutton_check");
			openButtonPre.setTitle(R.string.openbutton_check);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The order of these calls is the order the rows appear below the category title.
			screen.addPreference(stopButtonPre);
			screen.addPreference(resetButtonPre);
			screen.addPreference(autoFocusButtonPre);
			screen.addPreference(autoShutterButtonPre);
			screen.addPreference(shutterButtonPre);
			screen.addPreference(zoomInButtonPre);
			screen.addPreference(zoomOutButtonPre);
			screen.addPreference(backButtonPre);
			screen.addPreference(openButtonPre);
			setPreferenceScreen(screen);
		}
	}


}
