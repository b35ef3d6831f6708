/*
 * Fills a layout with one padded TextView per piece of item info: the year first, then the
 * runtime.
 */
package org.daldano.androidtv.util

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import org.daldano.sdk.model.api.BaseItemDto

object InfoLayoutHelper {
	/** Fills [layout] with the item's year and, when [includeRuntime], its length in minutes; no item leaves it empty. */
	fun addInfoRow(context: Context, item: BaseItemDto?, layout: LinearLayout, includeRuntime: Boolean) {
		// Clearing first lets the same row be filled again for each newly selected item without
		// views piling up.
		layout.removeAllViews()
		// At 600,000,000 ticks per minute, a runtime of 72,000,000,000 ticks gives "120 min"; the
		// division truncates, so anything under one minute shows "0 min".
		val parts = listOfNotNull(
			item?.productionYear?.toString(),
			item?.runTimeTicks?.takeIf { includeRuntime }?.let { "${it / 600_000_000} min" },
		)
		parts.forEach { part ->
			layout.addView(TextView(context).apply { text = part; setPadding(0, 0, Utils.convertDpToPixel(context, 16), 0) })
		}
	}
}
