/*
 * Builds a settings screen of browsing options. onCreate creates the screen with a title category
 * and an EditTextPreference for a start URL, then runs Config4Task. Its doInBackground configures
 * that URL field and builds a "fake size" list. That list offers 1/8 only when the intent's
 * "CAMERAPARAMS" text lists a preview size starting "1280x". It also creates five checkboxes.
 * onPostExecute adds them all in a fixed order and shows the screen.
 */
package jp.peldero.silentcamera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

public class Config4 extends PreferenceActivity {
	private PreferenceScreen pref;
	/**
	 * Created on the UI thread in onCreate so the task only has to configure it; every other
	 * preference is created inside the task.
	 */
	private EditTextPreference urlPre;
	private ListPreference fakeSizePre;
	private CheckBoxPreference verticalPre,historyPre,cachePre,backkeyPre,browsingKeepPre;
	
	/**
	 * onPostExecute runs only after doInBackground returns, so every preference field it adds has
	 * already been assigned, except fakeSizePre when parsing failed.
	 */
	private class Config4Task extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			//初期URLの設定
			urlPre.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			urlPre.setDefaultValue("http://");
			urlPre.setKey("url_set");
			urlPre.setTitle(R.string.url_set);
			urlPre.setSummary(R.string.url_set_summary);
			urlPre.setDialogTitle(R.string.url_set);
			
			//擬似解像度の設定
			try{
				// With no extra, strParams is null and the indexOf below throws; the catch leaves
				// fakeSizePre null, and onPostExecute guards for that.
				Intent intent = getIntent();
				String strParams = intent.getStringExtra("CAMERAPARAMS");
				String[] entries,entryValues;
			
				if(strParams.indexOf("preview-size-values=") != -1){
					int start = strParams.indexOf("preview-size-values=") + "preview-size-values=".length();
					// When the preview list is the last pair, end is -1 and substring throws; the
					// catch then takes the rest of the string.
					int end = strParams.indexOf(";",start);
					String str;
					try{
						str = strParams.substring(start,end);
					}catch(StringIndexOutOfBoundsException e){
						str = strParams.substring(start);
					}
					
					// Substring test on the whole preview list, so "1280x720" anywhere in it
					// selects the eight-entry list.
					if(str.indexOf("1280x") != -1){
						//幅1280のプレビューサイズがあるので1/8まで選択できる
						entries = new String[8];
						entryValues = new String[8];
						
						entries[0] = getString(R.string.fake_entry);
						entries[1] = "1/8(" + getString(R.string.deprecated) + ")";
						entries[2] = "1/7";
						entries[3] = "1/6";
						entries[4] = "1/5";
						entries[5] = "1/4";
						entries[6] = "1/3";
						entries[7] = "1/2";
						
						// The first entry stores "0" and each fraction stores its denominator, so
						// "1/4" saves "4".
						entryValues[0] = "0";
						entryValues[1] = "8";
						entryValues[2] = "7";
						entryValues[3] = "6";
						entryValues[4] = "5";
						entryValues[5] = "4";						
						entryValues[6] = "3";
						entryValues[7] = "2";
					}else{
						//幅1280のプレビューサイズが無いので1/7までの選択にする
						entries = new String[7];
						entryValues = new String[7];
						
						entries[0] = getString(R.string.fake_entry);
						entries[1] = "1/7";
						entries[2] = "1/6";
						entries[3] = "1/5";
						entries[4] = "1/4";
						entries[5] = "1/3";
						entries[6] = "1/2";
						
						entryValues[0] = "0";
						entryValues[1] = "7";
						entryValues[2] = "6";
						entryValues[3] = "5";
						entryValues[4] = "4";
						entryValues[5] = "3";
						entryValues[6] = "2";
					}
				}else{
					//該当しない場合も1/7までの選択にする
					entries = new String[7];
					entryValues = new String[7];
					
					entries[0] = getString(R.string.fake_entry);
					entries[1] = "1/7";
					entries[2] = "1/6";
					entries[3] = "1/5";
					entries[4] = "1/4";
					entries[5] = "1/3";
					entries[6] = "1/2";
					
					entryValues[0] = "0";
					entryValues[1] = "7";
					entryValues[2] = "6";
					entryValues[3] = "5";
					entryValues[4] = "4";
					entryValues[5] = "3";
					entryValues[6] = "2";
				}

				// Built only when the string was present, whichever list was chosen; both lists
				// contain "4", so the default below is valid for either.
				fakeSizePre = new ListPreference(Config4.this);
				fakeSizePre.setKey("fake_size");
				fakeSizePre.setTitle(R.string.fake_size);
				fakeSizePre.setSummary(R.string.fake_size_summary);
				fakeSizePre.setDialogTitle(R.string.fake_size);
				fakeSizePre.setEntries(entries);
				fakeSizePre.setEntryValues(entryValues);
				fakeSizePre.setDefaultValue("4");
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			
			//ブラウジング時の縦設定
			verticalPre = new CheckBoxPreference(Config4.this);
			verticalPre.setKey("browsing_vertical_check");
			verticalPre.setTitle(R.string.browsing_vertical_check);
			verticalPre.setSummary(R.string.browsing_vertical_summary);
			verticalPre.setDefaultValue(true);

			//戻るキーの動作設定
			backkeyPre = new CheckBoxPreference(Config4.this);
			backkeyPre.setKey("backkey_check");
			backkeyPre.setTitle(R.string.backkey_check);
			backkeyPre.setSummary(R.string.backkey_check_summary);
			backkeyPre.setDefaultValue(true);
			
			//履歴保持設定
			historyPre = new CheckBoxPreference(Config4.this);
			historyPre.setKey("history_check");
			historyPre.setTitle(R.string.history_check);
			
			//キャッシュ保持設定
			cachePre = new CheckBoxPreference(Config4.this);
			cachePre.setKey("cache_check");
			cachePre.setTitle(R.string.cache_check);
			cachePre.setSummary(R.string.cache_check_summary);
			cachePre.setDefaultValue(true);

			//スクリーン点灯保持設定
			browsingKeepPre = new CheckBoxPreference(Config4.this);
			browsingKeepPre.setKey("browsing_keep_check");
			browsingKeepPre.setTitle(R.string.browsing_keepscreen_check);
			browsingKeepPre.setSummary(R.string.browsing_keepscreen_check_summary);
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {		
			// The URL field is added without a guard because onCreate always creates it.
			pref.addPreference(urlPre);

			// Guarded because fakeSizePre stays null when the parameter extra was missing.
			try{
				pref.addPreference(fakeSizePre);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			pref.addPreference(verticalPre);
			pref.addPreference(backkeyPre);
			pref.addPreference(historyPre);
			pref.addPreference(cachePre);
			pref.addPreference(browsingKeepPre);
			
			setPreferenceScreen(pref);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = this.getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory title = new PreferenceCategory(this);
        title.setTitle(R.string.config4title);
        pref.addPreference(title);
        
		// Must exist before the task runs, since doInBackground calls methods on it directly.
		urlPre = new EditTextPreference(this);

		// The screen stays blank until onPostExecute calls setPreferenceScreen.
		Config4Task task =	new Config4Task();
		task.execute();
	}

}
