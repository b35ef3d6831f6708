/*
 * Small conversions: dp to whole pixels using the display's density, and the first locale of the
 * resource configuration.
 */
package org.daldano.androidtv.util

import android.content.Context
import android.util.TypedValue
import java.util.Locale
import kotlin.math.roundToInt

object Utils {
	/**
	 * Rounds to the nearest pixel: at density 1.5, 16 dp is 24 px, and 15 dp is 22.5, which rounds
	 * up to 23.
	 */
	fun convertDpToPixel(context: Context, dp: Int) =
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).roundToInt()
}

/** The locale that the app's resources are shown in. */
fun Context.getLocale(): Locale = resources.configuration.locales[0]
