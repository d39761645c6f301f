/*
 * Exercises the bookmark and history lists against list files written straight into the data
 * folder under the path BookmarkList reports, serialized as ArrayList<PageData>. pickAndDelete is
 * shared by both lists. It checks the row order, the URL returned on a tap, and the delete flow,
 * holding its background task back so the screen can be checked before and after it runs. Each
 * test then writes an empty or unreadable file and expects an empty list.
 */
package jp.peldero.silentcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static File save(String name, Object list) throws Exception {
		// A BookmarkList made with new and never started is used only for its storage path.
		File file = new File(new BookmarkList().getExternalStoragePath() + "/data/" + name);
		file.getParentFile().mkdirs();
		// Any earlier file is removed first. A null list stops here, so the activity starts with
		// no file at all.
		file.delete();
		if (list != null) {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(list);
			out.close();
		}
		return file;
	}

	private static ListView listOf(Activity activity) {
		// The list is taken as the first child of the content frame, so each activity is expected
		// to show a ListView as its whole content.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static List<String> urls(ListView list) {
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			urls.add(((PageData) list.getAdapter().getItem(i)).getUrl());
		}
		return urls;
	}

	/** Rows newest first, a tap returns the URL, delete mode removes a checked row from the file. */
	private static void pickAndDelete(Class<? extends Activity> cls, String name) throws Exception {
		// Saved oldest first (a, b, c), while the screen is expected to show c, b, a.
		ArrayList<PageData> saved = new ArrayList<>();
		for (String url : new String[] {"http://a/", "http://b/", "http://c/"}) {
			saved.add(new PageData(null, url, url));
		}
		File file = save(name, saved);
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		ListView list = listOf(activity);
		assertEquals(Arrays.asList("http://c/", "http://b/", "http://a/"), urls(list));
		// Position 1 of the reversed rows is b, so b must be the returned URL.
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("http://b/", shadowOf(activity).getResultIntent().getStringExtra("URL"));

		activity = Robolectric.buildActivity(cls).setup().get();
		list = listOf(activity);
		// menu1 switches the list into delete mode before a row is checked, and deletemenu4 then
		// brings up the confirmation dialog.
		shadowOf(activity).clickMenuItem(R.id.menu1);
		list.setItemChecked(1, true);
		shadowOf(activity).clickMenuItem(R.id.deletemenu4);
		List<Runnable> background = new ArrayList<>();
		// From here on, tasks are queued instead of run, so the background step can be run by hand
		// between the two looper drains.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		background.get(0).run();
		// the delete has run off the UI thread: the rows on screen are untouched until it is done
		assertEquals(Arrays.asList("http://c/", "http://b/", "http://a/"), urls(list));
		// The second drain delivers the task's result to the UI thread, and only then does row b
		// disappear.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("http://c/", "http://a/"), urls(listOf(activity)));
		// The file keeps the oldest-first order: with b gone, a then c remain.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		List<PageData> rewritten = (List<PageData>) in.readObject();
		in.close();
		assertEquals(2, rewritten.size());
		assertEquals("http://a/", rewritten.get(0).getUrl());
		assertEquals("http://c/", rewritten.get(1).getUrl());
	}

	@Test
	public void bookmarksArePickedAndDeleted() throws Exception {
		pickAndDelete(BookmarkList.class, "bookmark");
		// With no bookmark file, the list is expected to come up empty.
		save("bookmark", null);
		assertEquals(0, listOf(Robolectric.buildActivity(BookmarkList.class).setup().get()).getCount());
	}

	@Test
	public void historyIsPickedAndDeletedAndRefusesOtherClasses() throws Exception {
		pickAndDelete(HistoryList.class, "history");
		// A saved list holding a StringBuilder instead of PageData must be refused, leaving the
		// history screen empty.
		save("history", new ArrayList<>(Arrays.asList(new StringBuilder("x"))));
		assertEquals(0, listOf(Robolectric.buildActivity(HistoryList.class).setup().get()).getCount());
	}
}
