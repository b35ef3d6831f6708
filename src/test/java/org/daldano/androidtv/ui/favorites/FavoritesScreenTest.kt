/*
 * Drives the favorites screen end to end inside MainActivity at 1280 by 720 dp, against the
 * ApiClient's data. It reads adapters and views and sends clicks, keys and popup choices. The
 * activity is built lazily on the first use of controller, so a test can change the client or its
 * data first. Each step is followed by idling the main looper, so posted work has run before each
 * assertion.
 */
package org.daldano.androidtv.ui.favorites

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import org.daldano.androidtv.MainActivity
import org.daldano.androidtv.R
import org.daldano.androidtv.auth.repository.Session
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.androidtv.data.service.BackgroundService
import org.daldano.androidtv.ui.itemhandling.BaseItemDtoBaseRowItem
import org.daldano.sdk.api.client.ApiClient
import java.time.LocalDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class FavoritesScreenTest {
	/**
	 * setup runs create, start and resume; idling afterwards lets the first load finish.
	 */
	private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() } }
	private val activity get() = controller.get()
	/**
	 * The screen is whatever fragment holds the content container, so this cast fails after
	 * navigating away.
	 */
	private val screen get() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as FavoritesFragment
	/**
	 * The rows live in the screen's child fragment manager under this tag.
	 */
	private val rows get() = screen.childFragmentManager.findFragmentByTag("favorites-rows") as FavoritesRowsFragment

	@After fun tearDown() = stopKoin()

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()
	private fun text(id: Int) = screen.requireView().findViewById<TextView>(id)!!.text.toString()
	/**
	 * Each shelf is its header name paired with its card names in adapter order; a null name means
	 * a row with no header.
	 */
	private fun shelves() = (0 until rows.adapter!!.size()).map { (rows.adapter!!.get(it) as ListRow).let { row ->
		row.headerItem?.name to (0 until row.adapter.size()).map { (row.adapter.get(it) as BaseItemDtoBaseRowItem).baseItem!!.name }
	} }
	/**
	 * Collects root and all its descendants, depth first.
	 */
	private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
	/**
	 * Returns the first shown card with this title; throws NoSuchElementException when no such
	 * card is shown.
	 */
	private fun card(name: String) = views(rows.requireView()).filterIsInstance<ImageCardView>().first { it.titleText == name }
	/**
	 * Clicks the toolbar button at index tool, then calls the newest popup's listener with the
	 * menu item whose id is item, as if the user had chosen it.
	 */
	private fun pick(tool: Int, item: Int) {
		(screen.requireView().findViewById<ViewGroup>(R.id.tool_bar)!!.getChildAt(tool)).performClick()
		val popup = ShadowPopupMenu.getLatestPopupMenu()
		// Items are found by id, not by position: sort ids equal FavoritesSort ordinals, and in
		// these tests filter id 0 means all libraries and 2 means Series.
		shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item)); idle()
	}
	/**
	 * A full press: key down, key up, then idle.
	 */
	private fun key(view: View, code: Int) { view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle() }

	@Test fun browseShowsAShelfPerLibraryAndTheSelectedCard() {
		// Touching controller launches the activity.
		controller
		// The default date-added sort gives one shelf per library, Movies before Series.
		assertEquals(listOf("Movies" to listOf("Brave Hearts", "Arrival", "The Long Voyage", "Zero Hour"), "Series" to listOf("City Blocks", "Northern Lights", "After Dark")), shelves())
		card("Arrival").requestFocus(); idle()
		assertEquals("Arrival", text(R.id.title))
		// Arrival is the second of seven cards across both shelves, which shows as 2 | 7.
		assertEquals("2 | 7", text(R.id.counter))
		assertEquals("2016", (screen.requireView().findViewById<ViewGroup>(R.id.info_row)!!.getChildAt(0) as TextView).text)
		// Focusing a card also sets the shared backdrop item.
		assertEquals("Arrival", GlobalContext.get().get<BackgroundService>().current.value?.name)
	}

	@Test fun sortIsKeptPerServerAndUser() {
		// Choosing alphabetical sorts each shelf by name.
		pick(tool = 0, item = FavoritesSort.ALPHABETICAL.ordinal)
		assertEquals(listOf("Arrival", "Brave Hearts", "The Long Voyage", "Zero Hour"), shelves()[0].second)
		assertEquals("Favorites · All libraries · Alphabetical", text(R.id.status_text))
		// A new activity, built after the old one is destroyed, shows the same sort, so the choice
		// is kept outside the activity.
		controller.pause().stop().destroy()
		val again = Robolectric.buildActivity(MainActivity::class.java).setup().get(); idle()
		assertEquals("Favorites · All libraries · Alphabetical", again.findViewById<TextView>(R.id.status_text)!!.text.toString())
	}

	@Test fun filterShowsOneLibrary() {
		// Filter item 2 keeps only the Series shelf; item 0 shows both shelves again.
		pick(tool = 1, item = 2)
		assertEquals(listOf("Series"), shelves().map { it.first })
		assertEquals("Favorites · Series · Date added", text(R.id.status_text))
		pick(tool = 1, item = 0)
		assertEquals(2, shelves().size)
	}

	@Test fun customOrderMovesACardAndKeepsTheOrder() {
		pick(tool = 0, item = FavoritesSort.CUSTOM.ordinal)
		// Custom order joins all cards in one row with no header, starting from the previous
		// date-added order.
		assertEquals(listOf(null to listOf("Brave Hearts", "Arrival", "The Long Voyage", "Zero Hour", "City Blocks", "Northern Lights", "After Dark")), shelves())
		// A long click starts moving the card.
		card("Brave Hearts").performLongClick(); idle()
		assertEquals(activity.getString(R.string.favorites_moving_hint), text(R.id.status_text))
		// Left at the first position leaves the card first.
		key(card("Brave Hearts"), KeyEvent.KEYCODE_DPAD_LEFT)
		assertEquals("Brave Hearts", shelves()[0].second[0])
		// Right swaps the card with its neighbour, and the title follows the moved card.
		key(card("Brave Hearts"), KeyEvent.KEYCODE_DPAD_RIGHT)
		assertEquals(listOf("Arrival", "Brave Hearts"), shelves()[0].second.take(2))
		assertEquals("Brave Hearts", text(R.id.title))
		// Center ends the move.
		key(card("Brave Hearts"), KeyEvent.KEYCODE_DPAD_CENTER)
		assertEquals(activity.getString(R.string.favorites_move_hint), text(R.id.status_text))
		// The new order is still there after a pause and resume.
		controller.pause().resume(); idle()
		assertEquals(listOf("Arrival", "Brave Hearts"), shelves()[0].second.take(2))
		card("After Dark").performLongClick(); idle()
		// Right at the last position leaves the card last.
		key(card("After Dark"), KeyEvent.KEYCODE_DPAD_RIGHT)
		assertEquals("After Dark", shelves()[0].second.last())
	}

	@Test fun longOkStartsTheMoveAndBackEndsIt() {
		pick(tool = 0, item = FavoritesSort.CUSTOM.ordinal)
		val card = card("Arrival")
		card.requestFocus()
		// Holding center for one second of looper time counts as a long press and starts the move.
		card.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
		card.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)); idle()
		assertEquals(activity.getString(R.string.favorites_moving_hint), text(R.id.status_text))
		// Back ends the move and stays on the favorites screen instead of leaving it.
		activity.onBackPressedDispatcher.onBackPressed()
		assertEquals(activity.getString(R.string.favorites_move_hint), text(R.id.status_text))
		assertEquals(screen, activity.supportFragmentManager.findFragmentById(android.R.id.content))
	}

	@Test fun clickOpensTheItemDetails() {
		// A click navigates to the item details, which load the item's name.
		card("Arrival").performClick(); idle()
		val details = activity.supportFragmentManager.findFragmentById(android.R.id.content)!!
		assertEquals("Arrival", (details.requireView() as TextView).text)
	}

	/**
	 * Puts a Koin ApiClient over the given JSON in place of the current one and points the session
	 * at its server and user, as the application does at start; screens created afterwards use it.
	 */
	private fun serve(data: JSONObject) = ApiClient(data).also { api ->
		loadKoinModules(module { single { api } })
		GlobalContext.get().get<SessionRepository>().currentSession.value = Session(api.serverId, api.userId)
	}

	@Test fun favoritesAreFetchedInPagesUntilAShortPage() {
		val library = UUID.randomUUID().toString()
		val ids = (1..450).map { UUID.randomUUID().toString() }
		// Here the server, the user and the library share one id, and the user's favorites hold
		// all 450 items of that one library.
		serve(JSONObject().put("serverId", library).put("users", JSONArray().put(JSONObject().put("id", library).put("favorites", JSONArray(ids))))
			.put("libraries", JSONArray().put(JSONObject().put("id", library).put("name", "Big")))
			.put("items", JSONArray(ids.mapIndexed { index, id -> JSONObject().put("id", id).put("name", "Item $index").put("parentId", library).put("dateCreated", LocalDateTime.of(2020, 1, 1, 0, 0).plusHours(index.toLong()).toString()) })))
		// single asserts that there is exactly one shelf.
		val names = shelves().single().second
		// 450 distinct names show that every page arrived once, with none repeated or lost.
		assertEquals(450, names.distinct().size)
		// The items were created an hour apart, so date-added order puts Item 449 first and Item 0
		// last.
		assertEquals(listOf("Item 449", "Item 0"), listOf(names.first(), names.last()))
	}

	@Test fun restoredLibraryFilterIsClearedWhenTheLibraryIsGone() {
		// Selects the Series filter, then serves data without the second library before the screen
		// is recreated.
		pick(tool = 1, item = 2)
		serve(JSONObject(ApiClient::class.java.getResource("library.json")!!.readText()).apply { getJSONArray("libraries").remove(1) })
		controller.recreate(); idle()
		// The saved filter names a library that no longer exists, so the screen falls back to all
		// libraries.
		assertEquals("Favorites · All libraries · Date added", text(R.id.status_text))
		assertEquals(listOf("Movies"), shelves().map { it.first })
	}

	@Test fun failedLoadOffersARetryThroughTheFilterButton() {
		val api = GlobalContext.get().get<ApiClient>()
		// The failure is set before the activity exists, so the first load fails.
		api.failure = java.io.IOException("server down")
		controller
		assertEquals(activity.getString(R.string.favorites_retry), text(R.id.status_text))
		api.failure = null
		// The filter button at index 1 retries the load once the failure is cleared.
		screen.requireView().findViewById<ViewGroup>(R.id.tool_bar)!!.getChildAt(1).performClick(); idle()
		assertEquals(2, shelves().size)
	}
}
