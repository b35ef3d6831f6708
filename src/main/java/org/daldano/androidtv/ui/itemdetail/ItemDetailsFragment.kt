/*
 * Shows one item's name in a large, padded TextView. The item id comes from the fragment's
 * arguments. A coroutine asks the server for that single item as the current user and sets the
 * text when the answer arrives.
 */
package org.daldano.androidtv.ui.itemdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.launch
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.sdk.api.client.ApiClient
import org.daldano.sdk.api.client.extensions.itemsApi
import org.koin.android.ext.android.inject

/** The details of one item: its name, loaded from the server. */
class ItemDetailsFragment : Fragment() {
	private val api by inject<ApiClient>()
	private val sessions by inject<SessionRepository>()

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
		TextView(requireContext()).apply {
			textSize = 32f
			setPadding(48, 48, 48, 48)
			// Arguments must be present and must hold a UUID string, as Destinations.itemDetails
			// writes it; otherwise creating the view throws.
			val id = UUID.fromString(requireArguments().getString(ARG_ITEM_ID))
			lifecycleScope.launch {
				// An empty answer leaves the text null, so the view stays blank; with no session
				// the user id is sent as null.
				text = api.itemsApi.getItems(userId = sessions.currentSession.value?.userId, ids = listOf(id)).content.items.firstOrNull()?.name
			}
		}

	companion object {
		const val ARG_ITEM_ID = "item_id"
	}
}
