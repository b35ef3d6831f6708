/*
 * Shows the signed-in user's favorites as rows, fetched once per library view. The user can filter
 * by library, change the sort mode, and in custom mode move items with the D-pad. onViewCreated
 * opens preferences scoped to server and user, restores the sort mode and library filter, and
 * wires the child rows fragment. It then reruns loadFavorites each time the view resumes.
 * loadFavorites fills libraries and reconciles the stored custom order, and renderRows builds the
 * groups; the menus and move keys rerender or rewrite that saved order. A move is tracked by the
 * moving id plus an enabled back callback, and finishMoving clears both.
 */
package org.daldano.androidtv.ui.favorites

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.daldano.androidtv.R
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.androidtv.data.repository.ItemRepository
import org.daldano.androidtv.data.service.BackgroundService
import org.daldano.androidtv.databinding.HorizontalGridBrowseBinding
import org.daldano.androidtv.ui.itemhandling.BaseItemDtoBaseRowItem
import org.daldano.androidtv.ui.navigation.Destinations
import org.daldano.androidtv.ui.navigation.NavigationRepository
import org.daldano.androidtv.util.InfoLayoutHelper
import org.daldano.androidtv.util.Utils
import org.daldano.androidtv.util.getLocale
import org.daldano.sdk.api.client.ApiClient
import org.daldano.sdk.api.client.extensions.itemsApi
import org.daldano.sdk.api.client.extensions.userViewsApi
import org.daldano.sdk.model.api.BaseItemDto
import org.daldano.sdk.model.api.ItemFilter
import org.daldano.sdk.model.api.ItemSortBy
import org.daldano.sdk.model.api.SortOrder
import org.json.JSONArray
import org.koin.android.ext.android.inject
import timber.log.Timber

/** Grid of the current user's favorites, grouped by library. */
class FavoritesFragment : Fragment() {
	private val api by inject<ApiClient>()
	private val sessions by inject<SessionRepository>()
	private val navigation by inject<NavigationRepository>()
	private val background by inject<BackgroundService>()
	private lateinit var preferences: SharedPreferences
	private var binding: HorizontalGridBrowseBinding? = null
	private lateinit var rows: FavoritesRowsFragment
	private lateinit var sortButton: ImageButton
	private lateinit var filterButton: ImageButton
	private lateinit var backCallback: OnBackPressedCallback
	/**
	 * Each pair is a user view and its de-duplicated favorites, newest first as fetched.
	 */
	private var libraries: List<Pair<BaseItemDto, List<BaseItemDto>>> = emptyList()
	/**
	 * Flattened items of the groups now shown; selectItem uses it for the counter and
	 * handleMoveKey for neighbours.
	 */
	private var visibleItems: List<BaseItemDto> = emptyList()
	private var selectedItem: BaseItemDto? = null
	private var selectedLibrary: UUID? = null
	/**
	 * Custom order as id strings, changed only through saveOrder so preferences stay in step.
	 */
	private var order = emptyList<String>()
	private var moving: UUID? = null
	private var sortMode = FavoritesSort.DATE_ADDED
	private val custom get() = sortMode == FavoritesSort.CUSTOM

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	) = HorizontalGridBrowseBinding.inflate(inflater, container, false).also { binding = it }.root

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Without a session this returns before preferences, rows or callbacks are set up.
		val session = sessions.currentSession.value ?: return
		preferences = requireContext().getSharedPreferences(
			"favorites_${session.serverId}_${session.userId}",
			Context.MODE_PRIVATE,
		)
		// A stored "sort" name wins; if it is absent or matches no entry, the "custom" boolean
		// picks CUSTOM, else DATE_ADDED.
		sortMode = FavoritesSort.entries.firstOrNull { it.name == preferences.getString("sort", null) } ?: if (preferences.getBoolean("custom", false)) FavoritesSort.CUSTOM else FavoritesSort.DATE_ADDED
		selectedLibrary = savedInstanceState?.getString("library")?.let { UUID.fromString(it) }
		val current = requireNotNull(binding)
		current.title.setText(R.string.lbl_favorites)
		(current.infoRow.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.START_OF, current.toolBar.id)
		// Reuses the child found by tag after recreation instead of adding a second one; commitNow
		// attaches it before the callbacks below are assigned.
		rows = childFragmentManager.findFragmentByTag("favorites-rows") as? FavoritesRowsFragment ?: FavoritesRowsFragment().also { childFragmentManager.beginTransaction().replace(current.rowsFragment.id, it, "favorites-rows").commitNow() }
		rows.onSelected = ::selectItem; rows.onClicked = { item ->
			if (moving != null) finishMoving() else navigation.navigate(Destinations.itemDetails(item.id))
		}
		// Long-click starts a move only in custom mode, and enables the back callback so Back ends
		// the move instead of leaving.
		rows.onLongClicked = { item -> if (custom) { moving = item.id; backCallback.isEnabled = true; updateStatus() } }
		rows.onMoveKey = ::handleMoveKey; rows.isCustomOrder = { custom }
		backCallback = object : OnBackPressedCallback(false) { override fun handleOnBackPressed() = finishMoving() }
		requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
		addTools()
		viewLifecycleOwner.lifecycleScope.launch {
			// awaitCancellation holds the block open while RESUMED, so favorites reload each time
			// the view resumes, for example on returning from details.
			viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { loadFavorites(); awaitCancellation() }
		}
	}

	override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("library", selectedLibrary?.toString()) }

	suspend fun loadFavorites() {
		val current = binding ?: return
		val session = sessions.currentSession.value ?: return
		current.statusText.setText(R.string.favorites_loading)
		try {
			libraries = api.userViewsApi.getUserViews(userId = session.userId).content.items.map { view ->
				// Fetch favorites in pages of 200 until a shorter page arrives
				val items = mutableListOf<BaseItemDto>()
				do {
					// startIndex is the count fetched so far. For example, 450 favorites come as
					// pages of 200, 200 and 50, and the loop stops after the 50; exactly 400 ends
					// on an empty third page.
					val page = api.itemsApi.getItems(userId = session.userId, startIndex = items.size, limit = 200, recursive = true, sortOrder = listOf(SortOrder.DESCENDING), parentId = view.id, fields = ItemRepository.browseFields, filters = listOf(ItemFilter.IS_FAVORITE), sortBy = listOf(ItemSortBy.DATE_CREATED)).content.items
					items.addAll(page)
				} while (page.size == 200)
				// distinctBy drops any item repeated across pages.
				view to items.distinctBy { it.id }
			}
			// Clears a restored library filter whose library is no longer returned.
			if (libraries.none { it.first.id == selectedLibrary }) selectedLibrary = null
			val ids = libraries.flatMap { it.second }.map { it.id.toString() }.distinct()
			// Unreadable stored JSON becomes an empty list; the reconciled order is saved back
			// before rendering.
			saveOrder(FavoritesOrder.reconcile(runCatching { JSONArray(preferences.getString("order", "[]")).let { array -> List(array.length(), array::getString) } }.getOrDefault(emptyList()), ids))
			renderRows()
		} catch (error: CancellationException) {
			throw error
		} catch (error: Exception) {
			Timber.e(error, "Unable to load favorites")
			binding?.statusText?.setText(R.string.favorites_retry)
			// The filter button acts as retry until a successful renderRows restores its menu
			// listener.
			filterButton.setOnClickListener { viewLifecycleOwner.lifecycleScope.launch { loadFavorites() } }
		}
	}

	private fun renderRows() {
		// Any move in progress ends, since the rows are rebuilt.
		finishMoving()
		val source = libraries.filter { selectedLibrary == null || it.first.id == selectedLibrary }
		// Custom mode makes one untitled group of all filtered items, de-duplicated, in saved
		// order. Other modes give one titled group per library, sorted by name or left in fetch
		// order, with empty libraries dropped.
		val groups = if (custom) listOf(null to FavoritesOrder.sorted(source.flatMap { it.second }.distinctBy { it.id }, order) { it.id.toString() }) else source.map { (library, items) -> library.name to if (sortMode == FavoritesSort.ALPHABETICAL) FavoritesOrder.alphabetical(items, requireContext().getLocale()) { it.name.orEmpty() } else items }.filter { it.second.isNotEmpty() }
		visibleItems = groups.flatMap { it.second }
		// Passes the previous selection id so it can be kept; with nothing visible the title and
		// info reset.
		rows.showRows(groups, selectedItem?.id); if (visibleItems.isEmpty()) selectItem(null)
		// Activated buttons show a library filter or a non-default sort is applied.
		filterButton.isActivated = selectedLibrary != null; sortButton.isActivated = sortMode != FavoritesSort.DATE_ADDED
		filterButton.setOnClickListener { showLibraryMenu() }; updateStatus()
	}

	/**
	 * A null item resets the title, clears the info row and empties the counter. The counter reads
	 * "3 | 12" for the third of twelve items, and "0 | 12" if the item is not in visibleItems.
	 */
	fun selectItem(item: BaseItemDto?) {
		selectedItem = item
		binding?.apply {
			title.text = item?.let { BaseItemDtoBaseRowItem(it).getFullName(requireContext()) } ?: getString(R.string.lbl_favorites)
			InfoLayoutHelper.addInfoRow(requireContext(), item, infoRow, true); item?.let(background::setBackground)
			counter.text = item?.let { "${visibleItems.indexOfFirst { visible -> visible.id == it.id } + 1} | ${visibleItems.size}" }.orEmpty()
		}
	}

	private fun addTool(icon: Int, description: Int, action: () -> Unit) =
		ImageButton(requireContext(), null, 0, R.style.Button_Icon).apply {
			// Icon height is capped at 26dp, with bounds adjusted to keep the aspect.
			setImageResource(icon); maxHeight = Utils.convertDpToPixel(requireContext(), 26); adjustViewBounds = true
			contentDescription = getString(description); setOnClickListener { action() }
		}.also { binding?.toolBar?.addView(it) }

	private fun addTools() {
		sortButton = addTool(R.drawable.ic_sort, R.string.lbl_sort_by, ::showSortMenu)
		filterButton = addTool(R.drawable.ic_filter, R.string.favorites_library_filter, ::showLibraryMenu)
	}

	fun showSortMenu() {
		finishMoving()
		PopupMenu(requireContext(), sortButton, Gravity.END).apply {
			// Menu ids are enum ordinals, so the click listener maps back through entries[itemId].
			FavoritesSort.entries.forEach { sort -> menu.add(0, sort.ordinal, sort.ordinal, sort.label).isChecked = sortMode == sort }
			menu.setGroupCheckable(0, true, true)
			setOnMenuItemClickListener {
				sortMode = FavoritesSort.entries[it.itemId]
				// The "custom" flag is written alongside the sort name.
				preferences.edit().putString("sort", sortMode.name).putBoolean("custom", custom).apply()
				renderRows(); true
			}
		}.show()
	}

	fun showLibraryMenu() {
		finishMoving()
		PopupMenu(requireContext(), filterButton, Gravity.END).apply {
			menu.add(0, 0, 0, R.string.favorites_all_libraries).isChecked = selectedLibrary == null
			// Id 0 means all libraries, and id n selects libraries[n - 1].
			libraries.forEachIndexed { index, (library, _) -> menu.add(0, index + 1, index + 1, library.name).isChecked = selectedLibrary == library.id }
			menu.setGroupCheckable(0, true, true)
			setOnMenuItemClickListener { selectedLibrary = if (it.itemId == 0) null else libraries[it.itemId - 1].first.id; renderRows(); true }
		}.show()
	}

	private fun updateStatus() {
		// Precedence: empty list, then move hint, then a filter and sort summary outside custom
		// mode, else the custom-mode hint.
		binding?.statusText?.text = when {
			visibleItems.isEmpty() -> getString(R.string.favorites_empty)
			moving != null -> getString(R.string.favorites_moving_hint)
			!custom -> "${getString(R.string.lbl_favorites)} · ${libraries.find { it.first.id == selectedLibrary }?.first?.name ?: getString(R.string.favorites_all_libraries)} · ${getString(sortMode.label)}"
			else -> getString(R.string.favorites_move_hint)
		}
	}

	/**
	 * Returns false when no move is active, so the rows handle keys normally. Left and right act
	 * on key down and consume key up; up and down are consumed so focus cannot leave the row
	 * mid-move. With visible [A, B, C] and B moving, right targets C, swaps B and C in order, and
	 * re-sorts to [A, C, B].
	 */
	fun handleMoveKey(keyCode: Int, event: KeyEvent): Boolean {
		val item = moving ?: return false
		return when (keyCode) {
			KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
				if (event.action != KeyEvent.ACTION_DOWN) return true
				val index = visibleItems.indexOfFirst { it.id == item } + if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
				// At either end there is no neighbour, so the key is consumed without change.
				val target = visibleItems.getOrNull(index) ?: return true
				saveOrder(FavoritesOrder.swap(order, item.toString(), target.id.toString()))
				visibleItems = FavoritesOrder.sorted(visibleItems, order) { it.id.toString() }
				rows.reorder(visibleItems, item)
				// Refreshes the title and counter for the moved item's new position.
				selectItem(visibleItems.first { it.id == item }); true
			}
			KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> true
			else -> false
		}
	}

	private fun saveOrder(items: List<String>) { order = items; preferences.edit().putString("order", JSONArray(items).toString()).apply() }
	/**
	 * The isInitialized check lets this run before onViewCreated creates the callback.
	 */
	private fun finishMoving() { moving = null; if (::backCallback.isInitialized) backCallback.isEnabled = false; updateStatus() }
	/**
	 * Clearing binding makes later view-bound calls find null and skip their UI updates.
	 */
	override fun onDestroyView() { super.onDestroyView(); binding = null }
}
