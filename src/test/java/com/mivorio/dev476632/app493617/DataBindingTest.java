/*
 * Inflates generated data-binding classes under Robolectric. It checks that the track row shows
 * its view model, hides a blank title and passes clicks on with the bound TrackData. It also
 * checks that the player layout's binding exposes each mapped view and wraps its two view stubs.
 */
package com.mivorio.dev476632.app493617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;

import com.mivorio.dev476632.app493617.databinding.MusicControlsBinding;
import com.mivorio.dev476632.app493617.databinding.PlayerActivityBinding;
import com.mivorio.dev476632.app493617.databinding.TrackItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

	private final LayoutInflater inflater =
			LayoutInflater.from(Robolectric.buildActivity(Activity.class).setup().get());

	/**
	 * Sets the two variables by their generated ids, then runs the pending bindings so the views
	 * hold the bound values now rather than on a later frame.
	 */
	private TrackItemBinding bindTrack(TrackViewModel viewModel, TrackData data) {
		TrackItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.track_item, null, false);
		binding.setVariable(9, viewModel);
		binding.setVariable(49, data);
		binding.executePendingBindings();
		return binding;
	}

	@Test
	public void trackItemShowsTheViewModelAndPassesClicksOn() {
		TrackViewModel viewModel = new TrackViewModel("Episode one", "12 May");
		TrackData data = new TrackData();
		// A one-slot array lets the lambda store the TrackData it is called with.
		TrackData[] clicked = new TrackData[1];
		viewModel.itemClickListener = (view, trackData) -> clicked[0] = trackData;
		TrackItemBinding binding = bindTrack(viewModel, data);

		assertEquals("Episode one", binding.titleView.getText().toString());
		assertEquals(View.VISIBLE, binding.titleView.getVisibility());
		assertEquals("12 May", binding.subtitleView.getText().toString());
		// A click on the row's root must reach the listener with the very object that was bound,
		// which assertSame checks.
		binding.getRoot().performClick();
		assertSame(data, clicked[0]);
	}

	@Test
	public void trackItemHidesABlankTitle() {
		TrackItemBinding binding = bindTrack(new TrackViewModel("", "subtitle"), new TrackData());
		assertEquals(View.GONE, binding.titleView.getVisibility());
	}

	@Test
	public void playerLayoutMapsEveryViewAndWrapsBothStubs() {
		PlayerActivityBinding binding = DataBindingUtil.inflate(inflater, R.layout.player_activity, null, false);
		assertNotNull(binding.drawerLayout);
		assertNotNull(binding.coordinatorLayout);
		assertEquals(R.id.background_image, binding.backgroundImage.getId());
		assertEquals(R.id.bannerScrimStart, binding.bannerScrimStart.getId());
		assertEquals(R.id.bannerScrim, binding.bannerScrim.getId());
		assertEquals(R.id.bannerDivider, binding.bannerDivider.getId());
		// Here the field name and the view id differ: bannerAdContainer is bound to the view with
		// id bannerAdStaticContainer.
		assertEquals(R.id.bannerAdStaticContainer, binding.bannerAdContainer.getId());
		assertEquals(R.id.contentAdLayout, binding.contentAdLayout.getId());
		// appBar is a stub proxy, so its id is read from the wrapped ViewStub.
		assertEquals(R.id.app_bar, binding.appBar.getViewStub().getId());

		// The stub proxy gets its binding when the stub inflates, and it must then be the
		// MusicControlsBinding.
		binding.musicControlsStub.getViewStub().inflate();
		assertTrue(binding.musicControlsStub.getBinding() instanceof MusicControlsBinding);
	}
}
