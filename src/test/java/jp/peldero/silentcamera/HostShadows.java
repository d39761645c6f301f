package jp.peldero.silentcamera;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-ins for the host: Robolectric's own shadows of the tab classes are fakes, so these empty
 * shadows let the framework's real TabActivity, ActivityGroup, TabHost and TabSpec run. Named in
 * robolectric.properties.
 */
public class HostShadows {

	/** Stand-in for the host: the real ActivityGroup runs. */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	/** Stand-in for the host: the real TabActivity runs. */
	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	/** Stand-in for the host: the real TabHost runs. */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/** Stand-in for the host: the real TabSpec runs. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * Stand-in for the host: the real LocalActivityManager fails inside ActivityThread, so a tab's
	 * activity is started by Robolectric, once per tab id, and its window handed back.
	 */
	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * Keyed by tab id, so going back to a tab reuses its activity and its state.
		 */
		private final Map<String, Activity> activities = new HashMap<>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Set on reuse too, so getCurrentActivity follows the last tab started.
			current = activities.get(id);
			if (current == null) {
				// Needs an explicit component in the intent; the class is loaded by that name.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				// Taken through create to resume, with no saved state, as a shown tab would be.
				current = Robolectric.buildActivity(cls, intent).create().start().postCreate(null)
						.resume().get();
				activities.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}
}
