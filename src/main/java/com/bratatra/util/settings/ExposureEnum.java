/*
 * Each mode carries the drawable id of its button. Settings stores a mode by its name, so renaming
 * a constant loses the saved choice.
 */
package com.bratatra.util.settings;

import com.bratatra.library.R;

/**
 * The exposure modes of the shooter, each with the image its button shows.
 */
public enum ExposureEnum {
	AUTO(R.drawable.exposure_auto), LOCKED(R.drawable.exposure_locked), LOCKED_ON_FIRST(R.drawable.exposure_locked_on_first);

	public final int resource;

	ExposureEnum(int resource) {
		this.resource = resource;
	}
}
