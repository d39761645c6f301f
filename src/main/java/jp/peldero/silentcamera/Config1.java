/*
 * Builds the camera settings screen at runtime from the camera parameter string passed in the
 * launching intent's "CAMERAPARAMS" extra. A background task reads the semicolon-separated
 * "key=value" pairs to fill the preview-size list and the zoom-ratio count, and it creates the
 * other preferences. onPostExecute then adds them in a fixed order to the screen made in onCreate
 * and installs that screen. Tapping the save-folder item opens a storage chooser and then a folder
 * browser. Both dialogs share one builder, and the browser builds the chosen path step by step in
 * grandPath before saving it under "savefolder_pre".
 */
package jp.peldero.silentcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Config1 extends PreferenceActivity {
	private PreferenceScreen screen;
	/**
	 * Raw parameter string from the intent, in the form "key=value;key=value". It is parsed in
	 * doInBackground and checked again in onPostExecute for the in-camera flag.
	 */
	private String strParams;
	private ListPreference sizePre;
	private CheckBoxPreference aspectPre;
	private CheckBoxPreference autoFocusPre;
	private CheckBoxPreference zoomPre;
	private ListPreference shutterPre;
	private CheckBoxPreference incameraPre;
	private CheckBoxPreference volumePre;
	private CheckBoxPreference longPre;
	private CheckBoxPreference taskPre;
	private CheckBoxPreference galleryPre;
	private CheckBoxPreference normalKeepPre;
	private Preference saveFolderPre;

	private String storagePath;
	/**
	 * Path being browsed. Each way it is built ends it with "/", so a folder name can be appended
	 * or the parent cut off at the last slash.
	 */
	private String grandPath;
	/**
	 * One builder serves the storage dialog and every folder dialog. Each step resets its title
	 * and items and shows it again.
	 */
	private AlertDialog.Builder adb;

	/**
	 * Storage roots offered by selectStorage. The dialog's click listener reads them by position.
	 */
	private String[] items;
	private int osVersion;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screen = getPreferenceManager().createPreferenceScreen(Config1.this);
		PreferenceCategory mCategory = new PreferenceCategory(this);
		mCategory.setTitle(R.string.config1title);

		screen.addPreference(mCategory);

		// Compared below against API levels to decide which preferences are created and added.
		osVersion = Build.VERSION.SDK_INT;

		Config1Task c1Task = new Config1Task();
		c1Task.execute();
	}

	private class Config1Task extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				Intent intent = getIntent();
				strParams = intent.getStringExtra("CAMERAPARAMS");
				String preStr = "preview-size-values=";

				// Example: "preview-size-values=640x480,320x240;" gives sizeStart just after "="
				// and sizeEnd at ";", so the entries are "640x480" and "320x240".
				if (strParams.indexOf(preStr) != -1) {
					String sizeStr = "";
					int sizeStart = strParams.indexOf(preStr)
							+ preStr.length();
					int sizeEnd = strParams.indexOf(";",
							sizeStart);
					// If no ";" follows the key, sizeEnd is -1 and substring throws, so the catch
					// takes the rest of the string instead.
					try {
						sizeStr = strParams.substring(sizeStart, sizeEnd);
					} catch (StringIndexOutOfBoundsException e) {
						sizeStr = strParams.substring(sizeStart);
					}
					String[] sizeValues = sizeStr.split(",");

					String[] entry = new String[sizeValues.length];
					String[] enValue = new String[sizeValues.length];
					for (int i = 0; i < sizeValues.length; i++) {
						entry[i] = sizeValues[i];
						// The stored value is the list position ("0", "1", …), not the size text.
						// "save_size" therefore refers to an index into the camera's preview-size
						// list.
						enValue[i] = Integer.toString(i);
					}
					sizePre = new ListPreference(Config1.this);
					sizePre.setKey("save_size");
					sizePre.setTitle(R.string.save_size);
					sizePre.setSummary(R.string.save_size_summary);
					sizePre.setDialogTitle(R.string.save_size);
					sizePre.setEntries(entry);
					sizePre.setEntryValues(enValue);

				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			saveFolderPre = new Preference(Config1.this);
			saveFolderPre.setTitle(R.string.savefolder_title);

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(Config1.this);
			// When nothing is saved yet, the default folder comes from getExternalStoragePath.
			String saveFolder = prefs.getString("savefolder_pre",getExternalStoragePath());
			saveFolderPre.setSummary(getString(R.string.savefolder_summary)+ saveFolder);
			saveFolderPre
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							selectStorage();
							return false;
						}
					});

			autoFocusPre = new CheckBoxPreference(Config1.this);
			autoFocusPre.setKey("autofocus_check");
			autoFocusPre.setTitle(R.string.autofocus_check);
			autoFocusPre.setSummary(R.string.autofocus_check_summary);

			// Zoom is offered only above ECLAIR_MR1. The summary shows how many ratios the camera
			// lists, e.g. "zoom-ratios=100,150,200;" gives "3", and a missing key gives "0".
			if (osVersion > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
				String zoomStr = "";
				String zoomLength;
				String preStr2 = "zoom-ratios=";
				if (strParams.indexOf(preStr2) != -1) {
					int zoomStart = strParams.indexOf(preStr2)
							+ preStr2.length();
					int zoomEnd = strParams.indexOf(";", zoomStart);
					try {
						zoomStr = strParams.substring(zoomStart, zoomEnd);
					} catch (StringIndexOutOfBoundsException e) {
						zoomStr = strParams.substring(zoomStart);
					}
					String[] zoomValues = zoomStr.split(",");
					zoomLength = Integer.toString(zoomValues.length);

				} else {
					zoomLength = "0";
				}
				zoomPre = new CheckBoxPreference(Config1.this);
				zoomPre.setKey("zoomhidden_check");
				zoomPre.setTitle(R.string.zoomhidden_check);
				zoomPre.setSummary(getString(R.string.zoomhidden_check_summary)
						+ " " + zoomLength + " "
						+ getString(R.string.zoomhidden_check_summary2));
			}

			String[] entry2 = { getString(R.string.action_preview0),
					getString(R.string.action_preview1),
					getString(R.string.action_preview2) };
			// The three values match the three action strings by position. "0" is the default.
			String[] enValue2 = { "0", "1", "2" };

			shutterPre = new ListPreference(Config1.this);
			shutterPre.setKey("shutter_action");
			shutterPre.setTitle(R.string.shutter_action);
			shutterPre.setSummary(R.string.shutter_action_summary);
			shutterPre.setDialogTitle(R.string.shutter_action);
			shutterPre.setEntries(entry2);
			shutterPre.setEntryValues(enValue2);
			shutterPre.setDefaultValue("0");

			// incameraPre exists only when the API level is above GINGERBREAD and the parameters
			// contain "INCAMERA_TRUE;". onPostExecute repeats the same test, so it only adds the
			// preference when it was created.
			if (osVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
				if (strParams.indexOf("INCAMERA_TRUE;") != -1) {
					incameraPre = new CheckBoxPreference(Config1.this);
					incameraPre.setKey("incamera_check");
					incameraPre.setTitle(R.string.incamera_check);
					incameraPre.setSummary(R.string.incamera_check_summary);
				}
			}

			volumePre = new CheckBoxPreference(Config1.this);
			volumePre.setKey("volumebutton_check");
			volumePre.setTitle(R.string.volumebutton_check);
			volumePre.setSummary(R.string.volumebutton_check_summary);
			
			aspectPre = new CheckBoxPreference(Config1.this);
			aspectPre.setKey("aspect_check");
			aspectPre.setTitle(R.string.aspect_check);
			aspectPre.setSummary(R.string.aspect_check_summary);

			longPre = new CheckBoxPreference(Config1.this);
			longPre.setKey("long_check");
			longPre.setTitle(R.string.long_check);
			longPre.setSummary(R.string.long_check_summary);

			galleryPre = new CheckBoxPreference(Config1.this);
			galleryPre.setKey("gallery_check");
			galleryPre.setTitle(R.string.gallery_check);
			galleryPre.setSummary(R.string.gallery_check_summary);

			taskPre = new CheckBoxPreference(Config1.this);
			taskPre.setKey("task_check");
			taskPre.setTitle(R.string.task_check);
			taskPre.setSummary(R.string.task_check_summary);

			normalKeepPre = new CheckBoxPreference(Config1.this);
			normalKeepPre.setKey("normal_keep_check");
			normalKeepPre.setTitle(R.string.normal_keepscreen_check);
			normalKeepPre.setSummary(R.string.normal_keepscreen_check_summary);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// sizePre is null when no preview sizes were parsed.
				screen.addPreference(sizePre);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			screen.addPreference(saveFolderPre);
			screen.addPreference(shutterPre);
			screen.addPreference(autoFocusPre);
			if (osVersion > android.os.Build.VERSION_CODES.GINGERBREAD) {
				if (strParams.indexOf("INCAMERA_TRUE;") != -1)
					screen.addPreference(incameraPre);
			}
			if (osVersion > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
				try {
					screen.addPreference(zoomPre);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			screen.addPreference(volumePre);
			screen.addPreference(aspectPre);
			screen.addPreference(longPre);
			screen.addPreference(galleryPre);
			screen.addPreference(taskPre);
			screen.addPreference(normalKeepPre);
			setPreferenceScreen(screen);
		}

		/**
		 * items starts as the primary storage alone; a block that finds a writable second storage
		 * sets items to the primary storage and that one.
		 */
		public void selectStorage() {

			adb = new AlertDialog.Builder(Config1.this);
			adb.setTitle(R.string.savefolder_storage);
			items = new String[1];
			items[0] = System.getenv("EXTERNAL_STORAGE");

			String ex_storage2 = System.getenv("EXTERNAL_STORAGE2");
			if (ex_storage2 != null) {
				File file = new File(ex_storage2);
				if (file.canWrite()) {
					items = new String[2];
					items[0] = System.getenv("EXTERNAL_STORAGE");
					items[1] = System.getenv("EXTERNAL_STORAGE2");
				}
			}

			String ex_alt = System.getenv("EXTERNAL_ALT_STORAGE");
			if (ex_alt != null) {
				File file = new File(ex_alt);
				if (file.canWrite()) {
					items = new String[2];
					items[0] = System.getenv("EXTERNAL_STORAGE");
					items[1] = System.getenv("EXTERNAL_ALT_STORAGE");
				}
			}

			String ex_all = System.getenv("EXTERNAL_STORAGE_ALL");
			if (ex_all != null) {
				// The two model checks use fixed mount paths instead of the environment value.
				// They apply only when EXTERNAL_STORAGE_ALL is set and the model name contains the
				// given string.
				if (Build.MODEL.indexOf("IS12S") != -1) {
					File file = new File("/mnt/ext_card");
					if (file.canWrite()) {
						items = new String[2];
						items[0] = System.getenv("EXTERNAL_STORAGE");
						items[1] = "/mnt/ext_card";
					}
				} else if (Build.MODEL.indexOf("SO-03D") != -1) {
					File file = new File("/mnt/sdcard/external_sd");
					if (file.canWrite()) {
						items = new String[2];
						items[0] = System.getenv("EXTERNAL_STORAGE");
						items[1] = "/mnt/sdcard/external_sd";
					}
				}
			}

			adb.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// grandPath is cleared first because selectFolder is called with reFlag false
					// and appends to it. Example: choosing "/mnt/sdcard" makes grandPath
					// "/mnt/sdcard/".
					grandPath = "";
					storagePath = "";

					switch (which) {
					case 0:
						storagePath = items[0];
						break;
					case 1:
						storagePath = items[1];
						break;
					default:
						break;
					}

					selectFolder(storagePath + "/", false);
				}
			});
			adb.show();
		}

		/**
		 * reFlag true replaces grandPath with folderPath, which is used when going up to a parent.
		 * reFlag false appends a folder name ending in "/", which is used when going down.
		 */
		public void selectFolder(String folderPath, boolean reFlag) {

			if (reFlag) {
				grandPath = folderPath;
			} else {
				grandPath += folderPath;
			}

			ArrayList<String> mFolderList = new ArrayList<String>();
			String[] items;
			try {
				// If the path cannot be listed, listFiles returns null, the loop throws, the catch
				// below handles it, and no dialog is shown.
				File[] files = new File(grandPath).listFiles();
				for (File file : files) {
					if (file.isDirectory()) {

						mFolderList.add(file.getName() + "/");
					}
				}
				Collections.sort(mFolderList);
				// Rows 0 and 1 are fixed actions, save here and go up. The sorted subfolders start
				// at index 2, which matches the click positions below.
				mFolderList.add(0, getString(R.string.savefolder_sp));
				mFolderList.add(1, getString(R.string.savefolder_re));
				items = mFolderList.toArray(new String[0]);

				adb.setTitle(grandPath);
				final String[] sItems = items;
				adb.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Saves the current grandPath and updates the summary right away. The
							// dialog is not shown again, so browsing ends here.
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(Config1.this);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("savefolder_pre", grandPath);
							editor.commit();

							saveFolderPre.setSummary(getString(R.string.savefolder_summary)
									+ grandPath);

							break;
						case 1:
							// Example: "/mnt/sdcard/DCIM/" loses its trailing slash to give
							// "/mnt/sdcard/DCIM", then is cut after the last "/" to give
							// "/mnt/sdcard/". That result replaces grandPath.
							String parentPath = grandPath.substring(0,
									grandPath.length() - 1);
							parentPath = parentPath.substring(0,
									parentPath.lastIndexOf("/") + 1);
							selectFolder(parentPath, true);
							break;
						default:
							// sItems holds the folder name with its trailing "/", so appending it
							// gives the child path.
							selectFolder(sItems[which], false);
							break;
						}
					}
				});
				adb.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Checks the same candidates in the same order as selectStorage, and the first writable
		 * one wins. Otherwise it falls back to EXTERNAL_STORAGE. The result always ends in
		 * "/SILENT_CAMERA/".
		 */
		public String getExternalStoragePath() {

			String ex_storage2 = System.getenv("EXTERNAL_STORAGE2");
			if (ex_storage2 != null) {
				File file = new File(ex_storage2);
				if (file.canWrite()) {
					return ex_storage2 + "/SILENT_CAMERA/";
				}
			}
			String ex_alt = System.getenv("EXTERNAL_ALT_STORAGE");
			if (ex_alt != null) {
				File file = new File(ex_alt);
				if (file.canWrite()) {
					return ex_alt + "/SILENT_CAMERA/";
				}
			}
			String ex_all = System.getenv("EXTERNAL_STORAGE_ALL");
			if (ex_all != null) {
				if (Build.MODEL.indexOf("IS12S") != -1) {
					File file = new File("/mnt/ext_card");
					if (file.canWrite()) {
						return "/mnt/ext_card/SILENT_CAMERA/";
					}
				} else if (Build.MODEL.indexOf("SO-03D") != -1) {
					File file = new File("/mnt/sdcard/external_sd");
					if (file.canWrite()) {
						return "/mnt/sdcard/external_sd/SILENT_CAMERA/";
					}
				}
			}
			return System.getenv("EXTERNAL_STORAGE") + "/SILENT_CAMERA/";
		}
	}
}
