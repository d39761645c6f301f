/*
 * Builds the second settings screen with three number-only text fields (timer, shot count and wait
 * between shots) and two checkboxes. The text preferences are constructed in onCreate, configured
 * in a background task, and added to the screen in onPostExecute. That screen is then installed,
 * so the preferences appear only after the task finishes.
 */
package jp.peldero.silentcamera;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

public class Config2 extends PreferenceActivity {
	private PreferenceScreen screen;
	private EditTextPreference timerPre;
	private EditTextPreference contiPre;
	private EditTextPreference contiwaitPre;
	private CheckBoxPreference contiFocusPre;
	private CheckBoxPreference otherFolderFocusPre;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screen = getPreferenceManager().createPreferenceScreen(Config2.this);
		PreferenceCategory mCategory = new PreferenceCategory(this);
		mCategory.setTitle(R.string.config2title);

		screen.addPreference(mCategory);

		// Constructed here so the task can configure them. onPostExecute adds them after the
		// category made above.
		timerPre = new EditTextPreference(this);
		
		contiPre = new EditTextPreference(this);
		contiwaitPre = new EditTextPreference(Config2.this);

		Config2Task c2Task = new Config2Task();
		c2Task.execute();

	}

	private class Config2Task extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			// Restricts the dialog's editor to digits. The value is still saved as a string under
			// the key set below.
			timerPre.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			timerPre.setDefaultValue("0");
			timerPre.getEditText().setSelectAllOnFocus(true);
			timerPre.setKey("timer_set");
			timerPre.setTitle(R.string.timer_set);
			timerPre.setSummary(R.string.timer_set_summary);
			timerPre.setDialogTitle(R.string.timer_set);

			contiPre.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			// Defaults are strings because EditTextPreference stores text. "1" is the starting
			// shot count.
			contiPre.setDefaultValue("1");
			contiPre.getEditText().setSelectAllOnFocus(true);
			contiPre.setKey("conti_set");
			contiPre.setTitle(R.string.conti_set);
			contiPre.setSummary(R.string.conti_set_summary);
			contiPre.setDialogTitle(R.string.conti_set);

			contiwaitPre.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			contiwaitPre.setDefaultValue("1000");
			contiwaitPre.getEditText().setSelectAllOnFocus(true);
			contiwaitPre.setKey("contiwait_set");
			contiwaitPre.setTitle(R.string.contiwait_set);
			contiwaitPre.setSummary(R.string.contiwait_set_summary);
			contiwaitPre.setDialogTitle(R.string.contiwait_set);

			contiFocusPre = new CheckBoxPreference(Config2.this);
			contiFocusPre.setKey("contifocus_check");
			contiFocusPre.setTitle(R.string.contifocus_check);
			contiFocusPre.setSummary(R.string.contifocus_check_summary);
			
			otherFolderFocusPre = new CheckBoxPreference(Config2.this);
			otherFolderFocusPre.setKey("otherfolder_check");
			otherFolderFocusPre.setTitle(R.string.otherfolder_check);
			otherFolderFocusPre.setSummary(R.string.otherfolder_check_summary);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Called on the UI thread after doInBackground has set keys, titles and defaults. The
			// order of the adds here is the display order.
			screen.addPreference(timerPre);
			screen.addPreference(contiPre);
			screen.addPreference(contiwaitPre);
			screen.addPreference(contiFocusPre);
			screen.addPreference(otherFolderFocusPre);
			setPreferenceScreen(screen);
		}
	}
}
