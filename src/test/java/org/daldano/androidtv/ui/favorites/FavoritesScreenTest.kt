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
import org.daldano.androidtv.data.service.BackgroundService
import org.daldano.androidtv.ui.itemhandling.BaseItemDtoBaseRowItem
import org.daldano.sdk.api.client.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
	private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() } }
	private val activity get() = controller.get()
	private val screen get() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as FavoritesFragment
	private val rows get() = screen.childFragmentManager.findFragmentByTag("favorites-rows") as FavoritesRowsFragment

	@After fun tearDown() = stopKoin()

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()
	private fun text(id: Int) = screen.requireView().findViewById<TextView>(id)!!.text.toString()
	private fun shelves() = (0 until rows.adapter!!.size()).map { (rows.adapter!!.get(it) as ListRow).let { row ->
		row.headerItem?.name to (0 until row.adapter.size()).map { (row.adapter.get(it) as BaseItemDtoBaseRowItem).baseItem!!.name }
	} }
	private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
	private fun card(name: String) = views(rows.requireView()).filterIsInstance<ImageCardView>().first { it.titleText == name }
	private fun pick(tool: Int, item: Int) {
		(screen.requireView().findViewById<ViewGroup>(R.id.tool_bar)!!.getChildAt(tool)).performClick()
		val popup = ShadowPopupMenu.getLatestPopupMenu()
		shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item)); idle()
	}
	private fun key(view: View, code: Int) { view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle() }

	@Test fun browseShowsAShelfPerLibraryAndTheSelectedCard() {
		controller
		assertEquals(listOf("Movies" to listOf("Brave Hearts", "Arrival", "The Long Voyage", "Zero Hour"), "Series" to listOf("City Blocks", "Northern Lights", "After Dark")), shelves())
		card("Arrival").requestFocus(); idle()
		assertEquals("Arrival", text(R.id.title))
		assertEquals("2 | 7", text(R.id.counter))
		assertEquals("2016", (screen.requireView().findViewById<ViewGroup>(R.id.info_row)!!.getChildAt(0) as TextView).text)
		assertEquals("Arrival", GlobalContext.get().get<BackgroundService>().current.value?.name)
	}
}
