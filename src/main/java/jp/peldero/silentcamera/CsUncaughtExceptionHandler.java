/*
 * Saves the stack trace of a crash to a private app file and later offers to mail it.
 * uncaughtException writes the trace, then passes the crash on to the handler that was the default
 * when this class was loaded. SendBugReport checks for that file and, if it exists, asks the user
 * what to do. Post builds a report of device details plus the trace and opens a mail app; Cancel
 * deletes the file. Both choices remove the file, so the prompt appears once per saved crash.
 */
package jp.peldero.silentcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;

import org.apache.http.message.BasicNameValuePair;

//エラー時データ送信

@SuppressWarnings("deprecation")
public class CsUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {
	private final static String BUG_FILE = "BugReportSilentCamera";
	/**
	 * Read at class load, before any instance exists to be installed, so it holds the earlier
	 * default handler rather than this one.
	 */
	private final static Thread.UncaughtExceptionHandler sDefaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();
	private static Context sContext = null;
	private static String version = "1.6.6"+"\n";

	public CsUncaughtExceptionHandler(final Context context) {
		sContext = context;
	}

	public void uncaughtException(final Thread thread, final Throwable ex) {
		PrintWriter writer = null;
		try {
			// MODE_PRIVATE replaces any earlier report, so only the latest crash is kept.
			writer = new PrintWriter(sContext.openFileOutput(BUG_FILE,
					Context.MODE_PRIVATE));
			ex.printStackTrace(writer);
		} catch (final FileNotFoundException fe) {
			fe.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		// Passing the crash on after the trace is written keeps the platform's usual crash
		// handling.
		sDefaultHandler.uncaughtException(thread, ex);
	}

	public static void SendBugReport(final Activity activity) {
		final File bugfile = activity.getFileStreamPath(BUG_FILE);
		if (bugfile.exists()) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("ERROR");
			alert.setMessage(R.string.error);
			alert.setPositiveButton("Post",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {

							SendMail(activity, bugfile);
						}
					});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							bugfile.delete();
						}
					});
			alert.show();
		}
	}

	private static void SendMail(final Activity activity, final File bugfile) {
		final StringBuilder sb = new StringBuilder();
		try (final BufferedReader br = new BufferedReader(new FileReader(bugfile))) {
			String str;
			// Each pair prints as name=value. The version string already ends in a newline, so
			// only the later pairs add one.
			sb.append(new BasicNameValuePair("VERSION",version));
			sb.append(new BasicNameValuePair("DEVICE", Build.DEVICE) + "\n");
			sb.append(new BasicNameValuePair("MODEL", Build.MODEL) + "\n");
			sb.append(new BasicNameValuePair("SDK", Build.VERSION.SDK) + "\n");
			sb.append(new BasicNameValuePair("ARCHITECTURE", System
					.getProperty("os.arch")) + "\n");
			while ((str = br.readLine()) != null) {
				sb.append(str + "\n");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:bugreport@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "BugReport");
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		activity.startActivity(intent);
		// Deleted once the mail app is started, even if reading the file failed above.
		bugfile.delete();
	}
}
