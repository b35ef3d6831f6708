/*
 * Builds a destination as a fragment class plus an argument bundle and passes it through a shared
 * flow to MainActivity, which creates the fragment. The item id travels as a string, and
 * ItemDetailsFragment parses it back.
 */
package org.daldano.androidtv.ui.navigation

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import org.daldano.androidtv.ui.itemdetail.ItemDetailsFragment

/** A screen to show: its fragment and the arguments handed to it. */
data class Destination(val fragment: Class<out Fragment>, val arguments: Bundle)

object Destinations {
	fun itemDetails(item: UUID) = Destination(ItemDetailsFragment::class.java, bundleOf(ItemDetailsFragment.ARG_ITEM_ID to item.toString()))
}

/** Hands the destinations asked for to the activity, which shows them. */
class NavigationRepository {
	/**
	 * tryEmit never suspends: up to eight destinations can wait for a busy collector, and a
	 * destination emitted while nothing collects is not kept.
	 */
	val destinations = MutableSharedFlow<Destination>(extraBufferCapacity = 8)

	fun navigate(destination: Destination) { destinations.tryEmit(destination) }
}
