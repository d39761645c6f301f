/*
 * Builds a settings screen of camera options from a parameter string passed in the launching
 * intent's "CAMERAPARAMS" extra. onCreate creates the screen with a category title, stores the
 * string and starts Config3Task. The task's doInBackground reads six "key=a,b,c" lists out of the
 * ';'-separated text into ListPreference fields. It skips any key that is absent or has only one
 * value. onPostExecute then adds whichever preferences were built, plus an exposure checkbox, to
 * the screen and shows it.
 */
package jp.peldero.silentcamera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Config3 extends PreferenceActivity {
	/**
	 * Raw parameter text from the intent; when the extra is absent it is null, and every parsing
	 * block and the exposure check then hit a NullPointerException and are skipped.
	 */
	private String strParams;
	/**
	 * Scratch index shared by all six parsing blocks; each block resets it to 0 before searching,
	 * so no value carries over from one list to the next.
	 */
	private int defaultNumber;
	/**
	 * Created in onCreate and filled in onPostExecute; it appears only once setPreferenceScreen is
	 * called at the end of the task.
	 */
	private PreferenceScreen pref;
	/**
	 * Each stays null unless its key was found with at least two values, and onPostExecute guards
	 * every add for that case.
	 */
	private ListPreference flashModePre,focusModePre,whiteBalancePre,otherEffectPre,sceneModePre,antiBandingPre;
	private CheckBoxPreference exposurePre;

	/**
	 * AsyncTask runs onPostExecute on the UI thread only after doInBackground returns, so the
	 * fields written during parsing are complete when they are added to the screen.
	 */
	private class Config3Task extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			//フラッシュモードの設定
			try{
				// Each of the six blocks follows one pattern: find "key=", take the text up to the
				// next ';', split it on commas into display entries, and build a list only when
				// there are two or more.
				if(strParams.indexOf("flash-mode-values=") != -1){
					int start = strParams.indexOf("flash-mode-values=") + "flash-mode-values=".length();
					// When the list is the last pair in the string, indexOf returns -1 and
					// substring(start, -1) throws; the catch then takes everything after the key
					// instead, so "...;flash-mode-values=off,on" gives "off,on".
					int end = strParams.indexOf(";",start);
					String str;
					try{
						str = strParams.substring(start,end);
					}catch(StringIndexOutOfBoundsException e){
						str = strParams.substring(start);
					}
					// Entries show the raw value names, but the stored values are their positions
					// as strings, so for "off,auto,on" choosing "on" saves "2".
					String[] entries = str.split(",");
					String[] entryValues = new String[entries.length];
					for (int i = 0; i < entryValues.length; i++) {
						entryValues[i] = Integer.toString(i);
					}
	
					if(entryValues.length > 1){//候補が1つしかない場合は選択肢なし
						flashModePre = new ListPreference(Config3.this);
						flashModePre.setKey("flashmode_list");
						flashModePre.setTitle(R.string.flashmode_list);
						flashModePre.setSummary(R.string.flashmode_list_summary);
						flashModePre.setDialogTitle(R.string.flashmode_list);
						flashModePre.setEntries(entries);
						flashModePre.setEntryValues(entryValues);
	
						// The loop does not stop at the first hit, so the last entry containing
						// the substring wins, and matching is by substring; for
						// "off,auto,on,red-eye" only index 2 contains "on", giving default "2",
						// and with no match the first entry is the default.
						defaultNumber = 0;
						for(int i = 0; i < entries.length; i++){
							if(entries[i].indexOf("on") != -1){
								defaultNumber = i;
							}
						}
						flashModePre.setDefaultValue(entryValues[defaultNumber]);
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
	
			//フォーカスモードの設定
			try{
				if(strParams.indexOf("focus-mode-values=") != -1){
					int start = strParams.indexOf("focus-mode-values=") + "focus-mode-values=".length();
					int end = strParams.indexOf(";",start);
					String str;
					try{
						str = strParams.substring(start,end);
					}catch(StringIndexOutOfBoundsException e){
						str = strParams.substring(start);
					}
					String[] entries = str.split(",");
					String[] entryValues = new String[entries.length];
					for (int i = 0; i < entryValues.length; i++) {
						entryValues[i] = Integer.toString(i);
					}
	
					if(entryValues.length > 1){
						focusModePre = new ListPreference(Config3.this);
						focusModePre.setKey("focusmode_list");
						focusModePre.setTitle(R.string.focusmode_list);
						focusModePre.setDialogTitle(R.string.focusmode_list);
						focusModePre.setEntries(entries);
						focusModePre.setEntryValues(entryValues);
	
	
						// The default is the last entry containing "auto"; for
						// "auto,macro,infinity" that is index 0, stored as "0".
						defaultNumber = 0;
						for(int i = 0; i < entries.length; i++){
							if(entries[i].indexOf("auto") != -1){
								defaultNumber = i;
							}
						}
						focusModePre.setDefaultValue(entryValues[defaultNumber]);
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
	
			//ホワイトバランスの設定
			try{
				if(strParams.indexOf("whitebalance-values=") != -1){
					int start = strParams.indexOf("whitebalance-values=") + "whitebalance-values=".length();
					int end = strParams.indexOf(";",start);
					String str;
					try{
						str = strParams.substring(start,end);
					}catch(StringIndexOutOfBoundsException e){
						str = strParams.substring(start);
					}
					String[] entries = str.split(",");
					String[] entryValues = new String[entries.length];
					for (int i = 0; i < entryValues.length; i++) {
						entryValues[i] = Integer.toString(i);
					}
	
					if(entryValues.length > 1){
						whiteBalancePre = new ListPreference(Config3.this);
						whiteBalancePre.setKey("whitebalance_list");
						whiteBalancePre.setTitle(R.string.whitebalance_list);
						whiteBalancePre.setDialogTitle(R.string.whitebalance_list);
						whiteBalancePre.setEntries(entries);
						whiteBalancePre.setEntryValues(entryValues);
	
	
						defaultNumber = 0;
						for(int i = 0; i < entries.length; i++){
							if(entries[i].indexOf("auto") != -1){
								defaultNumber = i;
							}
						}
						whiteBalancePre.setDefaultValue(entryValues[defaultNumber]);
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
	
			//エフェクトの種類の設定
			try{
				if(strParams.indexOf("effect-values=") != -1){
					int start = strParams.indexOf("effect-values=") + "effect-values=".length();
					int end = strParams.indexOf(";",start);
					String str;
					try{
						str = strParams.substring(start,end);
					}catch(StringIndexOutOfBoundsException e){
						str = strParams.substring(start);
					}
					String[] entries = str.split(",");
					String[] entryValues = new String[entries.length];
					for (int i = 0; i < entryValues.length; i++) {
						entryValues[i] = Integer.toString(i);
					}
	
					if(entryValues.length > 1){
						otherEffectPre = new ListPreference(Config3.this);
						otherEffectPre.setKey("othereffect_list");
						otherEffectPre.setTitle(R.string.othereffect_list);
						otherEffectPre.setDialogTitle(R.string.othereffect_list);
						otherEffectPre.setEntries(entries);
						otherEffectPre.setEntryValues(entryValues);
	
	
						// The effect default is the last entry containing "none", falling back to
						// index 0.
						defaultNumber = 0;
						for(int i = 0; i < entries.length; i++){
							if(entries[i].indexOf("none") != -1){
								defaultNumber = i;
							}
						}
						otherEffectPre.setDefaultValue(entryValues[defaultNumber]);
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
	
			//シーンモードの設定
			try{
				if(strParams.indexOf("scene-mode-values=") != -1){
					int start = strParams.indexOf("scene-mode-values=") + "scene-mode-values=".length();
					int end = strParams.indexOf(";",start);
					String str;
					try{
						str = strParams.substring(start,end);
					}catch(StringIndexOutOfBoundsException e){
						str = strParams.substring(start);
					}
					String[] entries = str.split(",");
					String[] entryValues = new String[entries.length];
					for (int i = 0; i < entryValues.length; i++) {
						entryValues[i] = Integer.toString(i);
					}
	
					if(entryValues.length > 1){
						sceneModePre = new ListPreference(Config3.this);
						sceneModePre.setKey("scenemode_list");
						sceneModePre.setTitle(R.string.scenemode_list);
						sceneModePre.setDialogTitle(R.string.scenemode_list);
						sceneModePre.setEntries(entries);
						sceneModePre.setEntryValues(entryValues);
	
						// The scene default is the last entry containing "off", falling back to
						// index 0.
						defaultNumber = 0;
						for(int i = 0; i < entries.length; i++){
							if(entries[i].indexOf("off") != -1){
								defaultNumber = i;
							}
						}
						sceneModePre.setDefaultValue(entryValues[defaultNumber]);
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
	
			//アンチバンディングの設定
			try{
				if(strParams.indexOf("antibanding-values=") != -1){
					int start = strParams.indexOf("antibanding-values=") + "antibanding-values=".length();
					int end = strParams.indexOf(";",start);
					String str;
					try{
						str = strParams.substring(start,end);
					}catch(StringIndexOutOfBoundsException e){
						str = strParams.substring(start);
					}
					String[] entries = str.split(",");
					String[] entryValues = new String[entries.length];
					for (int i = 0; i < entryValues.length; i++) {
						entryValues[i] = Integer.toString(i);
					}
	
					if(entryValues.length > 1){
						antiBandingPre = new ListPreference(Config3.this);
						antiBandingPre.setKey("antibanding_list");
						antiBandingPre.setTitle(R.string.antibanding_list);
						antiBandingPre.setDialogTitle(R.string.antibanding_list);
						antiBandingPre.setEntries(entries);
						antiBandingPre.setEntryValues(entryValues);
	
	
						defaultNumber = 0;
						for(int i = 0; i < entries.length; i++){
							if(entries[i].indexOf("auto") != -1){
								defaultNumber = i;
							}
						}
						antiBandingPre.setDefaultValue(entryValues[defaultNumber]);
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			try{
				// Each add sits in its own try so that a preference left null does not stop the
				// later ones; the order of the adds is the order shown on screen, with exposure
				// second.
				pref.addPreference(flashModePre);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
	
			//露出補正の設定
			try{
				// The checkbox appears only when the string has "exposure-compensation=" and lacks
				// the exact text "max-exposure-compensation=0". It is built here on the UI thread
				// rather than in doInBackground.
				if(strParams.indexOf("exposure-compensation=") != -1 && strParams.indexOf("max-exposure-compensation=0") == -1){
					exposurePre = new CheckBoxPreference(Config3.this);
					exposurePre.setKey("exposure_check");
					exposurePre.setTitle(R.string.exposure_check_title);
					exposurePre.setSummary(R.string.exposure_check_summary);
					pref.addPreference(exposurePre);
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			
			try{
				pref.addPreference(focusModePre);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			
			try{
				pref.addPreference(whiteBalancePre);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			
			try{
				pref.addPreference(otherEffectPre);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			
			try{
				pref.addPreference(sceneModePre);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			
			try{
				pref.addPreference(antiBandingPre);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		

			// The screen is set only after all adds, so the user never sees a partly filled list.
			setPreferenceScreen(pref);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen and its category title exist before the task starts, so onPostExecute only
		// appends to it.
		pref = this.getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory title = new PreferenceCategory(this);
        title.setTitle(R.string.config3title);
        pref.addPreference(title);
        
		Intent intent = getIntent();
		// Read before the task starts; the task reads this field rather than the intent.
		strParams = intent.getStringExtra("CAMERAPARAMS");
		
		Config3Task task = new Config3Task();
		// Parsing runs off the UI thread; the screen stays unset until onPostExecute calls
		// setPreferenceScreen.
		task.execute();
	}
}
