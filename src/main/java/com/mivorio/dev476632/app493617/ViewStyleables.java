package com.mivorio.dev476632.app493617;

public final class ViewStyleables {

	public static final class ScrimStyleables {
		// Index 0 is the scrim drawable (insetForeground).
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
