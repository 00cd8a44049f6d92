/*
 * For every activity the package manager resolves for this package's launcher intent, builds it
 * through Robolectric's full setup, calls drive on one AppHarness shared by all screens, then
 * forces a layout of the content view. It then walks that view tree for output and draws the
 * window's decor view into a PNG. drive runs after setup and before measuring, so whatever it does
 * happens before anything is printed or drawn.
 */
package com.mivorio.dev476632.app493617;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts each launcher screen of the manifest in
 * Robolectric, with its services run by AppHarness, prints its title and what it shows, and saves a
 * screenshot under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppHarness harness = new AppHarness();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setPackage limits the query to this app, so output follows the order of the app's own
		// launcher activities.
		for (ResolveInfo launcher : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			String name = launcher.activityInfo.name;
			// asSubclass throws ClassCastException if a manifest entry is not an Activity; the
			// copied intent names the class, so getIntent sees the launcher action and category.
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
					new Intent(main).setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
			harness.drive();
			View content = activity.findViewById(android.R.id.content);
			// 720 x 1280 px is the configured w360dp-h640dp at xhdpi, density 2: 360 x 2 = 720 and
			// 640 x 2 = 1280.
			content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			content.layout(0, 0, 720, 1280);
			// An AppCompat screen with a support action bar reports that bar's title; any other
			// screen falls back to the Activity title.
			CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
					? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
			System.out.println("== " + title + " (" + name + ")");
			print(content);
			System.out.println("   screenshot: " + screenshot(activity));
		}
	}

	// The texts and web pages the screen shows, in layout order.
	private static void print(View view) {
		// INVISIBLE and GONE views are skipped with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView extends ViewGroup, so it is tested first; it prints its last loaded URL rather
		// than descending into children.
		if (view instanceof WebView) {
			System.out.println("   page: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static File screenshot(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Size comes from the decor view's own layout, not from the 720 x 1280 pass; createBitmap
		// throws if either side is 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Named by simple class name, relative to the working directory, so two screens with the
		// same simple name overwrite one file.
		File file = new File("target/screenshots", activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
