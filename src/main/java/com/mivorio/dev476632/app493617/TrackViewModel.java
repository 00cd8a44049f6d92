/*
 * Bindable model of a list row. Title and subtitle are fixed at construction. The icon sits in an
 * ObservableField, so setting it notifies observers, and the click listeners are plain fields.
 * setIcon applies a spec to an ImageView.
 */
package com.mivorio.dev476632.app493617;

import android.databinding.BaseObservable;
import android.databinding.ObservableField;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

/**
 * View model of one track row: its texts, icon and row listeners.
 */
public class TrackViewModel extends BaseObservable {

	public interface ItemClickListener {
		void onItemClick(View view, TrackData trackData);
	}

	public interface ItemLongClickListener {
		boolean onItemLongClick();
	}

	public static final class Icon {
		public static final class Spec {
			public final int resId;
			/**
			 * 0 means no tint, so fully transparent black cannot serve as a tint.
			 */
			public int tint;

			public Spec(int resId) {
				this.resId = resId;
			}
		}
	}

	private final CharSequence title;
	private final CharSequence subtitle;
	public int tint;
	public final ObservableField<Icon.Spec> iconSource = new ObservableField<>();
	public ItemClickListener itemClickListener;
	public ItemLongClickListener itemLongClickListener;

	public TrackViewModel(CharSequence title, CharSequence subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getSubtitle() {
		return subtitle;
	}

	public Icon.Spec getIcon() {
		return iconSource.get();
	}

	// Shows the icon, tinted with its spec's colour when it has one; no spec clears the image.
	public static void setIcon(ImageView imageView, Icon.Spec spec) {
		if (spec == null) {
			imageView.setImageDrawable(null);
			return;
		}
		imageView.setImageResource(spec.resId);
		// SRC_IN recolours every opaque pixel. A spec without a tint clears any filter left from
		// an earlier binding, which matters when the ImageView is reused.
		if (spec.tint != 0) {
			imageView.setColorFilter(spec.tint, PorterDuff.Mode.SRC_IN);
		} else {
			imageView.clearColorFilter();
		}
	}
}
