/*
 * Checks each settings screen built from a flattened camera parameter string, reached either
 * through TabConfig with tab() or started alone with open(). Each test then asserts which
 * preferences appear, their entries and their defaults. Background tasks run inline and the main
 * looper is drained after start, so work posted while a screen is created has finished before any
 * assertion. The save-folder test steps through the chooser's dialogs with clickItem, and each
 * click reads the newest dialog.
 */
package jp.peldero.silentcamera;

import static jp.peldero.silentcamera.TabConfigTest.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	/**
	 * Both roots are read from the environment of the test run. The chooser is expected to list
	 * them in this order, and the default save folder is expected under STORAGE2.
	 */
	static final String STORAGE = System.getenv("EXTERNAL_STORAGE");
	static final String STORAGE2 = System.getenv("EXTERNAL_STORAGE2");

	@Before
	public void runTasksAtOnce() {
		// With Runnable::run as the executor, an AsyncTask started by a screen runs its background
		// step on the calling thread. Its result is then posted before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static PreferenceActivity open(Class<? extends PreferenceActivity> cls, String params) {
		// Starts the screen outside the tab host, with params as the CAMERAPARAMS extra. setup()
		// takes it through create, start, postCreate, resume and visible, and idling the main
		// looper runs anything posted on the way.
		PreferenceActivity activity = Robolectric.buildActivity(cls,
				new Intent().putExtra("CAMERAPARAMS", params)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Finds the save-folder entry by its title, because the test looks it up without a key. Only
	 * the screen's direct children are searched, and null comes back if none has that title.
	 */
	private static Preference saveFolder(PreferenceActivity config1) {
		PreferenceScreen screen = config1.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (config1.getString(R.string.savefolder_title).equals(screen.getPreference(i).getTitle())) {
				return screen.getPreference(i);
			}
		}
		return null;
	}

	/**
	 * Rows are matched by their text, so the chooser is driven by folder names and by the labels
	 * of its up and select rows.
	 */
	private static void clickItem(String item) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
	}

	@Test
	public void config1BuildsCameraSettingsFromTheParameters() {
		// PARAMS gives two preview sizes and zoom-ratios 100,200. Expected: the sizes in the given
		// order with values "0" and "1", a zoom summary containing the count 2, and the in-camera
		// check, present only because the token is appended the same way SilentCamera appends it.
		PreferenceActivity config1 = tab(0, TabConfigTest.PARAMS + ";INCAMERA_TRUE;");
		ListPreference size = (ListPreference) config1.findPreference("save_size");
		assertArrayEquals(new CharSequence[] {"1280x720", "640x480"}, size.getEntries());
		assertArrayEquals(new CharSequence[] {"0", "1"}, size.getEntryValues());
		assertTrue(config1.findPreference("zoomhidden_check").getSummary().toString().contains(" 2 "));
		assertNotNull(config1.findPreference("incamera_check"));
		// The default folder summary is the resource prefix followed by STORAGE2 +
		// "/SILENT_CAMERA/".
		assertEquals(config1.getString(R.string.savefolder_summary) + STORAGE2 + "/SILENT_CAMERA/",
				saveFolder(config1).getSummary());
	}

	@Test
	public void config1WithoutZoomRatiosOrSecondCamera() {
		// There is no zoom-ratios key and no in-camera token. zoom-ratio-max=4 alone still yields
		// a count of 0, and incamera_check is left off the screen.
		PreferenceActivity config1 = open(Config1.class, "zoom-ratio-max=4;preview-size-values=320x240");
		assertArrayEquals(new CharSequence[] {"320x240"},
				((ListPreference) config1.findPreference("save_size")).getEntries());
		assertTrue(config1.findPreference("zoomhidden_check").getSummary().toString().contains(" 0 "));
		assertNull(config1.findPreference("incamera_check"));
	}

	@Test
	public void saveFolderChooserOffersTheSecondStorageAndWalksItsFolders() {
		// A DCIM folder on the second root gives the chooser a subfolder to enter.
		new File(STORAGE2, "DCIM").mkdirs();
		PreferenceActivity config1 = open(Config1.class, TabConfigTest.PARAMS);
		Preference saveFolder = saveFolder(config1);
		// The click listener is called directly instead of tapping the row; it opens the first
		// chooser dialog, which lists the storage roots.
		saveFolder.getOnPreferenceClickListener().onPreferenceClick(saveFolder);
		assertArrayEquals(new CharSequence[] {STORAGE, STORAGE2},
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

		// Choosing a root opens its folder list. Entering DCIM/ then titles the dialog with the
		// full path, ending in a slash.
		clickItem(STORAGE2);
		clickItem("DCIM/");
		assertEquals(STORAGE2 + "/DCIM/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The savefolder_re row goes up one level, from DCIM back to the root.
		clickItem(config1.getString(R.string.savefolder_re));
		assertEquals(STORAGE2 + "/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The savefolder_sp row stores the folder now shown under savefolder_pre, and the entry's
		// summary is updated to it.
		clickItem(config1.getString(R.string.savefolder_sp));
		assertEquals(STORAGE2 + "/", PreferenceManager.getDefaultSharedPreferences(config1)
				.getString("savefolder_pre", null));
		assertEquals(config1.getString(R.string.savefolder_summary) + STORAGE2 + "/", saveFolder.getSummary());
	}

	@Test
	public void config2OffersTimerAndContinuousShooting() {
		// tab(1, ...) reaches Config2 through the host. The text defaults are 0, 1 and 1000, both
		// checks start off, and the screen holds six entries in all.
		PreferenceActivity config2 = tab(1, TabConfigTest.PARAMS);
		assertEquals("0", ((EditTextPreference) config2.findPreference("timer_set")).getText());
		assertEquals("1", ((EditTextPreference) config2.findPreference("conti_set")).getText());
		assertEquals("1000", ((EditTextPreference) config2.findPreference("contiwait_set")).getText());
		assertFalse(((CheckBoxPreference) config2.findPreference("contifocus_check")).isChecked());
		assertFalse(((CheckBoxPreference) config2.findPreference("otherfolder_check")).isChecked());
		assertEquals(6, config2.getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void config3OffersAListPerFieldWithItsDefault() {
		// Every list key has at least two values, so every list is expected to appear. The
		// expected default is "2" for the three-value flash list and "1" for the others. A
		// non-zero max-exposure-compensation makes exposure_check appear.
		PreferenceActivity config3 = tab(2, "flash-mode-values=off,on,red-eye-on;focus-mode-values=macro,auto;"
				+ "whitebalance-values=daylight,auto;effect-values=mono,none;scene-mode-values=night,off;"
				+ "exposure-compensation=0;max-exposure-compensation=2;antibanding-values=off,auto");
		String[] keys = {"flashmode_list", "focusmode_list", "whitebalance_list", "othereffect_list",
				"scenemode_list", "antibanding_list"};
		String[] defaults = {"2", "1", "1", "1", "1", "1"};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], defaults[i], ((ListPreference) config3.findPreference(keys[i])).getValue());
		}
		assertNotNull(config3.findPreference("exposure_check"));
	}

	@Test
	public void config3LeavesOutSingleValuesAndZeroExposure() {
		// A single flash mode leaves nothing to choose, so flashmode_list is absent. A zero
		// maximum exposure compensation leaves out exposure_check.
		PreferenceActivity config3 = open(Config3.class,
				"flash-mode-values=off;exposure-compensation=0;max-exposure-compensation=0");
		assertNull(config3.findPreference("flashmode_list"));
		assertNull(config3.findPreference("exposure_check"));
	}

	@Test
	public void config4OffersOneEighthOnlyWithA1280WidePreview() {
		// With a 1280-wide preview size, the fake size list has eight entries and defaults to "4".
		// Without one (640x480,320x240) it has seven.
		PreferenceActivity config4 = tab(3, TabConfigTest.PARAMS);
		assertEquals(8, ((ListPreference) config4.findPreference("fake_size")).getEntries().length);
		assertEquals("4", ((ListPreference) config4.findPreference("fake_size")).getValue());
		config4 = open(Config4.class, "preview-size-values=640x480,320x240");
		assertEquals(7, ((ListPreference) config4.findPreference("fake_size")).getEntries().length);
	}

	@Test
	public void config5OffersACheckboxPerButton() {
		// Nine button keys are checked as checkboxes, while the screen holds ten entries, so one
		// further preference sits beside them.
		PreferenceActivity config5 = tab(4, TabConfigTest.PARAMS);
		String[] keys = {"stopbutton_check", "resetbutton_check", "autofocusbutton_check",
				"autoshutterbutton_check", "shutterbutton_check", "zoominbutton_check",
				"zoomoutbutton_check", "backbutton_check", "openbutton_check"};
		for (String key : keys) {
			assertTrue(key, config5.findPreference(key) instanceof CheckBoxPreference);
		}
		assertEquals(10, config5.getPreferenceScreen().getPreferenceCount());
	}
}
