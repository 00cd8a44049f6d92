/*
 * Robolectric tests of the custom views. ColumnGridLayoutManager is checked on tablet and phone
 * configurations, both when its RecyclerView already has a width and when the width only arrives
 * with layout. DetachingRecyclerView is checked to drop its adapter when it is removed.
 * ScrimInsetsFrameLayout is drawn into a bitmap whose pixels are then read.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LayoutViewsTest {

	/**
	 * An adapter with no items, enough to be set and then seen to be dropped.
	 */
	private static class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(new View(parent.getContext())) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		@Override
		public int getItemCount() {
			return 0;
		}
	}

	/**
	 * Places the view in a fresh activity at the given width and 400 px tall, then idles the main
	 * looper so a layout pass has run before returning.
	 */
	private Activity activityShowing(View view, int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		content.addView(view, new FrameLayout.LayoutParams(width, 400));
		activity.setContentView(content);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * At mdpi one dp is one pixel, so the 1600dp screen width and the 2400 px view compare
	 * directly.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w1600dp-h1000dp-mdpi")
	public void columnGridOnTabletMatchesTheScreenColumnWidth() {
		// The RecyclerView is built on another activity's context and then moved into the
		// displayed one.
		RecyclerView recycler = new RecyclerView(Robolectric.buildActivity(Activity.class).get());
		Activity activity = activityShowing(recycler, 2400);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		// Screen 1600 over 2 columns targets 800 px; 2400 px wide fits 3 of those.
		assertEquals(3, manager.getSpanCount());
		// Attached again, it starts once more from the configured 2.
		ViewGroup parent = (ViewGroup) recycler.getParent();
		parent.removeView(recycler);
		parent.addView(recycler);
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1600dp-h1000dp-mdpi")
	public void columnGridWaitsForLayoutWhenTheViewHasNoWidthYet() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		FrameLayout content = new FrameLayout(activity);
		content.addView(recycler, new FrameLayout.LayoutParams(2400, 400));
		activity.setContentView(content);
		// The manager is set before any layout pass, so the view has no width yet and the count
		// stays at the configured 2.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		assertEquals(2, manager.getSpanCount());
		// Idling runs the layout, the width becomes 2400 px and the count is worked out as 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void columnGridOnPhoneKeepsItsSpanCount() {
		RecyclerView recycler = new RecyclerView(Robolectric.buildActivity(Activity.class).get());
		Activity activity = activityShowing(recycler, 2400);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		// Without the sw600dp qualifier the manager keeps the configured 2, even on a 2400 px
		// view.
		assertEquals(2, manager.getSpanCount());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		DetachingRecyclerView recycler = new DetachingRecyclerView(Robolectric.buildActivity(Activity.class).get());
		activityShowing(recycler, 300);
		recycler.setAdapter(new EmptyAdapter());
		// Removing the view from its parent is what detaches it here.
		assertNotNull(recycler.getAdapter());
		((ViewGroup) recycler.getParent()).removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	/**
	 * Native graphics mode makes drawing write real pixels to the bitmap, so they can be read
	 * back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimInsetsLayoutPaintsItsScrimOverTheInsets() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
		// The insets are 5 left, 10 top, 0 right and 20 bottom, so on the 100 px square the bands
		// are x below 5, y below 10 and y from 80 on.
		layout.fitSystemWindows(new Rect(5, 10, 0, 20));
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));

		// Points in the top, bottom and left bands are red, while the centre and the right edge,
		// whose inset is 0, stay transparent.
		assertEquals(Color.RED, bitmap.getPixel(50, 5));
		assertEquals(Color.RED, bitmap.getPixel(50, 90));
		assertEquals(Color.RED, bitmap.getPixel(2, 50));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(98, 50));
	}
}
