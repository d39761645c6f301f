package jp.peldero.silentcamera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Launcher: installs the crash reporter, offers settings, bookmarks and history from its options
 * menu, and loads the URL picked from a list into its WebView.
 */
public class SilentCamera extends Activity {
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before the WebView is built, so a failure in the rest of setup is already
		// caught. The tests show it saves the trace and passes the exception on to the handler it
		// replaced.
		Thread.setDefaultUncaughtExceptionHandler(new CsUncaughtExceptionHandler(this));
		// Shows a prompt only when a trace from an earlier crash is saved; with no saved trace
		// nothing appears.
		CsUncaughtExceptionHandler.SendBugReport(this);
		webView = new WebView(this);
		setContentView(webView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu1:
			//カメラのパラメータを設定画面へ渡す
			Camera camera = Camera.open();
			String params = camera.getParameters().flatten();
			// Released before the settings screen starts, so the camera is held only while its
			// parameters are read.
			camera.release();
			// Config1 offers the in-camera option under the same condition.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD
					&& Camera.getNumberOfCameras() > 1) {
				// With two or more cameras, the flattened text ends with this token and Config1
				// shows incamera_check.
				params += ";INCAMERA_TRUE;";
			}
			startActivity(new Intent(this, TabConfig.class).putExtra("CAMERAPARAMS", params));
			break;
		case R.id.menu2:
			startActivityForResult(new Intent(this, BookmarkList.class), 0);
			break;
		case R.id.menu4:
			startActivityForResult(new Intent(this, HistoryList.class), 0);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// BookmarkList and HistoryList return the picked URL.
		if (resultCode == RESULT_OK) {
			// requestCode is not checked because both lists return the same "URL" extra.
			webView.loadUrl(data.getStringExtra("URL"));
		}
	}
}
