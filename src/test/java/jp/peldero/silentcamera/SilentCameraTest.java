/*
 * Checks the launcher in three areas: the camera parameters it hands to the settings screen, the
 * URL it loads after a bookmark is picked, and the crash reporter it installs. The reporter saves
 * a trace to the private file BugReportSilentCamera, offers it by mail on the next start, and
 * hands the exception on. Before each test a recording handler is made the default, so handedOn
 * shows whether a crash reached the handler that was in place before the app's.
 */
package jp.peldero.silentcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SilentCameraTest {
	/** The handler that was there before the app's: on a device the one that ends the process. */
	static final List<Throwable> handedOn = new ArrayList<>();

	@Before
	public void previousHandler() {
		// Installed before any launcher starts, so it is the default when onCreate replaces it,
		// and the last test expects crashes to arrive here.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
	}

	/**
	 * Writes one line of a trace into the private file that the reporter looks for at start, and
	 * returns its path so tests can check that it gets deleted.
	 */
	private static File savedTrace() throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("BugReportSilentCamera", 0);
		out.write("java.lang.IllegalStateException: boom\n".getBytes());
		out.close();
		return RuntimeEnvironment.getApplication().getFileStreamPath("BugReportSilentCamera");
	}

	/**
	 * Registers the given number of cameras with ShadowCamera so getNumberOfCameras reports them.
	 * It then opens the settings from menu1, confirms TabConfig was started and returns its
	 * CAMERAPARAMS extra.
	 */
	private static String settingsParams(int cameras) {
		for (int i = 0; i < cameras; i++) {
			ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
		}
		Activity launcher = Robolectric.buildActivity(SilentCamera.class).setup().get();
		shadowOf(launcher).clickMenuItem(R.id.menu1);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(TabConfig.class.getName(), started.getComponent().getClassName());
		return started.getStringExtra("CAMERAPARAMS");
	}

	@Test
	public void settingsGetTheCameraParametersAndTheInCameraToken() {
		// The expected string is the shadow camera's own flattened parameters. With two cameras
		// the in-camera token is appended; with one it is not.
		Camera camera = Camera.open();
		String flattened = camera.getParameters().flatten();
		camera.release();
		assertEquals(flattened + ";INCAMERA_TRUE;", settingsParams(2));
		// Drops the two cameras registered above, so the next call counts only one.
		ShadowCamera.clearCameraInfo();
		assertEquals(flattened, settingsParams(1));
	}

	@Test
	public void aPickedBookmarkIsLoadedAndTheCrashReporterIsInstalled() {
		SilentCamera launcher = Robolectric.buildActivity(SilentCamera.class).setup().get();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CsUncaughtExceptionHandler);
		shadowOf(launcher).clickMenuItem(R.id.menu2);
		// menu2 starts BookmarkList for a result. Returning RESULT_OK with a URL extra must load
		// that URL in the WebView, the content frame's first child.
		Intent bookmarks = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkList.class.getName(), bookmarks.getComponent().getClassName());
		shadowOf(launcher).receiveResult(bookmarks, Activity.RESULT_OK, new Intent().putExtra("URL", "http://example.com/"));
		WebView webView = (WebView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://example.com/", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aSavedTraceIsOfferedOnStartAndPostedByMail() throws Exception {
		File trace = savedTrace();
		// A saved trace makes the launcher prompt at start. The positive button sends a SENDTO
		// mailto intent whose text holds the version, the device and the trace, and the file is
		// then removed.
		Activity launcher = Robolectric.buildActivity(SilentCamera.class).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("VERSION=1.6.6") && text.contains("DEVICE=" + Build.DEVICE)
				&& text.contains("IllegalStateException: boom"));
		assertFalse(trace.exists());
	}

	@Test
	public void cancelDeletesTheTraceAndNoTraceShowsNothing() throws Exception {
		File trace = savedTrace();
		Activity launcher = Robolectric.buildActivity(SilentCamera.class).setup().get();
		// The negative button also deletes the trace. After reset clears the last dialog, a second
		// SendBugReport call finds no file and shows nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(trace.exists());
		ShadowAlertDialog.reset();
		CsUncaughtExceptionHandler.SendBugReport(launcher);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anUncaughtExceptionIsSavedAndHandedOn() throws Exception {
		Activity launcher = Robolectric.buildActivity(SilentCamera.class).setup().get();
		// from Android 7 on, a world-readable file mode throws and the report would be lost
		launcher.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		RuntimeException crash = new IllegalStateException("boom");
		// The installed handler is called directly with a made-up crash. The exception must reach
		// the earlier handler, and the trace file must now exist.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertTrue(handedOn.contains(crash));
		assertTrue(launcher.getFileStreamPath("BugReportSilentCamera").exists());
	}
}
