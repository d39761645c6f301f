/*
 * Starts the launcher under Robolectric and prints the titles of its options menu, inflated into a
 * PopupMenu's menu so no action bar is needed. It then renders the window's decor view at 480 by
 * 800 into an ARGB bitmap and writes it as target/start.png. The NATIVE graphics mode makes
 * drawing produce real pixels.
 */
package jp.peldero.silentcamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts SilentCamera with Robolectric as its host, prints its menu's
 * titles and writes its screen to target/start.png. Run by name: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		SilentCamera activity = Robolectric.buildActivity(SilentCamera.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The PopupMenu has no anchor; it only supplies an empty Menu for onCreateOptionsMenu to
		// fill.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		View screen = activity.getWindow().getDecorView();
		// With no display to size the window, measure and layout are called by hand, and EXACTLY
		// forces 480 by 800 to match the bitmap.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: target/start.png");
	}
}
