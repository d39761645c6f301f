/*
 * Checks TabConfig, the tabbed host of the five settings screens, with the tab classes running as
 * the framework's own under HostShadows. start passes the params as CAMERAPARAMS and drains the
 * looper. tab switches to a given tab and returns the screen it hosts, and ConfigTest reuses it.
 * The tests cover the tab count, remembering the chosen tab across starts, and moving the tab
 * strip to the side in landscape, both through a configuration change and through the path taken
 * below API 11.
 */
package jp.peldero.silentcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.TabHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabConfigTest {
	/**
	 * Two preview sizes, one of them 1280 wide, plus two flash modes and two zoom ratios.
	 * ConfigTest shares this string.
	 */
	static final String PARAMS = "preview-size-values=1280x720,640x480;flash-mode-values=off,on;zoom-ratios=100,200";

	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static ActivityController<TabConfig> start(String params) {
		ActivityController<TabConfig> controller = Robolectric.buildActivity(TabConfig.class,
				new Intent().putExtra("CAMERAPARAMS", params)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The settings screen of the given tab, as TabConfig hosts it. */
	static PreferenceActivity tab(int index, String params) {
		// Each call builds a new TabConfig. setCurrentTab starts the tab's screen through the
		// local activity manager, and the idle runs its posted work.
		TabConfig config = start(params).get();
		config.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceActivity) config.getCurrentActivity();
	}

	@Test
	public void fiveTabsHostTheConfigScreensAndTheChosenTabIsKept() throws Exception {
		TabConfig config = start(PARAMS).get();
		TabHost tabHost = config.getTabHost();
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		// Right after start, the first tab is current and hosts Config1.
		assertTrue(config.getCurrentActivity() instanceof Config1);

		tabHost.setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceActivity config3 = (PreferenceActivity) config.getCurrentActivity();
		assertTrue(config3 instanceof Config3);
		assertNotNull(config3.findPreference("flashmode_list"));

		// Switching tabs writes the tag to TABHISTORY.txt, and a fresh TabConfig reopens on Tab3.
		BufferedReader reader = new BufferedReader(new InputStreamReader(config.openFileInput("TABHISTORY.txt")));
		assertEquals("Tab3", reader.readLine());
		reader.close();
		assertEquals("Tab3", start(PARAMS).get().getTabHost().getCurrentTabTag());
	}

	@Test
	public void theTabStripRunsDownTheSideInLandscape() {
		ActivityController<TabConfig> controller = start(PARAMS);
		assertFalse(controller.get().getTabHost().getTabWidget() instanceof TabConfig.SideTabWidget);
		// Adding the land qualifier and delivering a configuration change swaps in SideTabWidget.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertTrue(controller.get().getTabHost().getTabWidget() instanceof TabConfig.SideTabWidget);
	}

	@Test
	public void belowApi11RotationRebuildsTheTabsOnTheChosenOne() {
		TabConfig config = start(PARAMS).get();
		config.getTabHost().setCurrentTab(2);
		// Setting osVersion to 10 takes the below-API-11 branch, and onConfigurationChanged is
		// then called directly. The rebuilt tabs must keep tab 2 selected, with its view back
		// inside the tab content view.
		ReflectionHelpers.setField(config, "osVersion", 10); // a device below API 11
		RuntimeEnvironment.setQualifiers("+land");
		config.onConfigurationChanged(config.getResources().getConfiguration());
		TabHost tabHost = config.getTabHost();
		assertTrue(tabHost.getTabWidget() instanceof TabConfig.SideTabWidget);
		assertTrue(tabHost.getTabWidget().getChildTabViewAt(2).isSelected());
		assertEquals(tabHost.getTabContentView(), tabHost.getCurrentView().getParent());
	}
}
