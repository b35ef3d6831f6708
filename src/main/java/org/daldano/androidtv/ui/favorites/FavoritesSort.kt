package org.daldano.androidtv.ui.favorites

import androidx.annotation.StringRes
import org.daldano.androidtv.R

/** How a single favorites section is ordered. */
enum class FavoritesSort(@StringRes val label: Int) {
	/** A→Z by display name. */
	ALPHABETICAL(R.string.favorites_alphabetical),

	/** By date added. */
	DATE_ADDED(R.string.favorites_date_added),

	/** Arranged by the user; follows the saved order. */
	CUSTOM(R.string.favorites_custom_order),
}
