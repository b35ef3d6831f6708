package org.daldano.androidtv.ui.favorites

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import org.daldano.androidtv.constant.ImageType
import org.daldano.androidtv.ui.itemhandling.BaseItemDtoBaseRowItem
import org.daldano.androidtv.ui.presentation.CardPresenter
import org.daldano.androidtv.ui.presentation.MutableObjectAdapter
import org.daldano.androidtv.ui.presentation.PositionableListRowPresenter
import org.daldano.sdk.model.api.BaseItemDto
import java.util.UUID

/**
 * Horizontal, positionable rows ("shelves") of favorite items, one row per non-empty group.
 * Selection, clicks, long-presses and keys are reported to the owner through the callback properties.
 */
class FavoritesRowsFragment : RowsSupportFragment() {
	/** Reported to the owner as the selection moves. */
	var onSelected: (BaseItemDto?) -> Unit = {}

	/** Reported when a row item is clicked (OK). */
	var onClicked: (BaseItemDto) -> Unit = {}

	/** Reported when a row item is long-pressed. */
	var onLongClicked: (BaseItemDto) -> Unit = {}

	/** Offered every key of a card first; return true if consumed. */
	var onMoveKey: (keyCode: Int, event: KeyEvent) -> Boolean = { _, _ -> false }

	/** While true, swallow DPAD_CENTER/ENTER/NUMPAD_ENTER so the plain OnItemViewClickedListener never steals the long-press. */
	var isCustomOrder: () -> Boolean = { false }

	/** Pending long-press runnables per card view, so onUnbindViewHolder doesn't leak a posted delayed runnable. */
	private val pendingLongPress = LinkedHashMap<View, Runnable>()

	private val rows = MutableObjectAdapter<Row>(PositionableListRowPresenter())

	/** Grid of the currently selected shelf, used to keep the selection after [reorder]. */
	private var currentGrid: HorizontalGridView? = null

	/** Cards with a transparent background and a software long-press while in custom order. */
	private val cards = object : Presenter() {
		private val delegate: Presenter = CardPresenter(false, ImageType.POSTER, 180)
		override fun onCreateViewHolder(parent: ViewGroup) = delegate.onCreateViewHolder(parent).apply {
			view.setBackgroundColor(Color.TRANSPARENT) // no column focus highlight
		}

		override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
			// Cancel any stale pending long-press this (possibly recycled) view carries from a prior bind.
			pendingLongPress.remove(viewHolder.view)?.let { viewHolder.view.removeCallbacks(it) }

			delegate.onBindViewHolder(viewHolder, item)
			(viewHolder.view as? BaseCardView)?.cardType = BaseCardView.CARD_TYPE_MAIN_ONLY
			val baseItem = (item as BaseItemDtoBaseRowItem).baseItem ?: return

			// The pressed card takes focus before the owner is told about the long-press.
			viewHolder.view.setOnLongClickListener {
				it.requestFocus()
				onLongClicked(baseItem)
				true
			}

			// Software long-press: a delayed runnable armed on the first ACTION_DOWN, plus a fallback on a
			// repeated ACTION_DOWN flagged as long-press. Guarded by `handled` so it never opens twice.
			var handled = false
			viewHolder.view.setOnKeyListener { v, keyCode, event ->
				// The owner may consume any key first.
				if (onMoveKey(keyCode, event)) return@setOnKeyListener true
				// While in custom order, swallow the select keys entirely so the plain OnItemViewClickedListener
				// can't react to them; a short press clicks, a long press opens the long-click action.
				if (isCustomOrder() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
					when (event.action) {
						// Arm the delayed long-press only on the first ACTION_DOWN; repeats never re-arm it.
						KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
							// handled is shared by every press on this bound card, so each new
							// press must reset it before arming.
							handled = false
							// Setting handled makes the following ACTION_UP skip the click after
							// the long-press has fired.
							val runnable = Runnable { handled = true; onLongClicked(baseItem) }
							// put returns any runnable still armed for this view; it is unposted
							// so at most one is ever pending per view.
							pendingLongPress.put(v, runnable)?.let { v.removeCallbacks(it) }
							v.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
						} else if (event.isLongPress && !handled) {
							// Long-press fallback on a repeat — guarded so it never double-opens.
							pendingLongPress.remove(v)?.let { v.removeCallbacks(it) }
							handled = true
							onLongClicked(baseItem)
						}

						// Click on release, only if the long-press didn't fire.
						KeyEvent.ACTION_UP -> {
							pendingLongPress.remove(v)?.let { v.removeCallbacks(it) }
							// A canceled key event never counts as a click.
							if (!handled && !event.isCanceled) onClicked(baseItem)
						}
					}
					// The select keys are consumed on every action, so the
					// OnItemViewClickedListener never sees them in custom order; other keys return
					// false and keep normal navigation.
					true
				} else false
			}
		}

		override fun onUnbindViewHolder(viewHolder: ViewHolder) {
			// Cancel any pending long-press runnable so the recycled view can't fire a stale long-click.
			pendingLongPress.remove(viewHolder.view)?.let { viewHolder.view.removeCallbacks(it) }
			// Clearing the listeners keeps a recycled view from reporting the previously bound
			// item.
			viewHolder.view.setOnLongClickListener(null)
			viewHolder.view.setOnKeyListener(null)
			delegate.onUnbindViewHolder(viewHolder)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		adapter = rows
		setOnItemViewSelectedListener(OnItemViewSelectedListener { _, item, rowViewHolder, _ ->
			// Remember the focused shelf's grid so the selection can be kept while reordering in place.
			currentGrid = (rowViewHolder as? ListRowPresenter.ViewHolder)?.gridView
			onSelected((item as? BaseItemDtoBaseRowItem)?.baseItem)
		})
		setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, _ -> (item as? BaseItemDtoBaseRowItem)?.baseItem?.let(onClicked) })
	}

	/** Render one horizontal shelf per non-empty [groups] entry, selecting the one containing [selected] (fallback: first shelf). */
	fun showRows(groups: List<Pair<String?, List<BaseItemDto>>>, selected: UUID?) {
		rows.clear()
		for ((title, items) in groups.filter { it.second.isNotEmpty() }) {
			val shelf = MutableObjectAdapter<BaseItemDtoBaseRowItem>(cards).apply {
				items.forEach { add(BaseItemDtoBaseRowItem(it, false, true)) }
			}
			rows.add(ListRow(title?.let { HeaderItem(it) }, shelf))
		}
		// Indexing the same non-empty filter as the rows keeps group positions equal to row
		// positions; no match gives -1, coerced to the first shelf.
		val startGroup = groups.filter { it.second.isNotEmpty() }
			.indexOfFirst { (_, items) -> items.any { it.id == selected } }.coerceAtLeast(0)
		setSelectedPosition(startGroup)
		// Posted to the view's queue, so focus is requested after this call returns; with no view
		// yet nothing is posted.
		view?.post { verticalGridView?.requestFocus() }
	}

	/** Re-render the first shelf in [media] order, keeping the selection on [selected]. */
	fun reorder(
		media: List<BaseItemDto>,
		selected: UUID,
	) {
		// Only the first row is updated; with no rows or a different row type this returns without
		// change. The generic cast does not check the element type.
		val shelf = (rows[0] as? ListRow)?.adapter as? MutableObjectAdapter<BaseItemDtoBaseRowItem> ?: return
		// Per-element diff: same item by itemId, same content by the backing BaseItemDto.
		shelf.replaceAll(
			media.map { BaseItemDtoBaseRowItem(it, false, true) },
			areItemsTheSame = { a, b -> a.itemId == b.itemId },
			areContentsTheSame = { a, b -> a.baseItem == b.baseItem },
		)
		currentGrid?.setSelectedPosition(media.indexOfFirst { it.id == selected })
	}
}
