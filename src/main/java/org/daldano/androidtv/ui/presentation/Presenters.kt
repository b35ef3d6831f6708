/*
 * Leanback building blocks for browse rows. CardPresenter makes fixed-height image cards for
 * BaseItemDtoBaseRowItem values. MutableObjectAdapter replaces its list through a diff that the
 * caller supplies, and PositionableListRowPresenter lays out the rows. Every card shows the same
 * placeholder drawable as its image.
 */
package org.daldano.androidtv.ui.presentation

import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import org.daldano.androidtv.R
import org.daldano.androidtv.constant.ImageType
import org.daldano.androidtv.ui.itemhandling.BaseItemDtoBaseRowItem
import org.daldano.androidtv.util.Utils

/** Cards of [BaseItemDtoBaseRowItem]s: a placeholder image [staticHeight] dp high, the name and, with [showInfo], the year. */
class CardPresenter(
	private val showInfo: Boolean,
	private val imageType: ImageType,
	private val staticHeight: Int,
) : Presenter() {
	/**
	 * Cards are made focusable, in touch mode as well, so the D-pad can select them.
	 */
	override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(ImageCardView(parent.context).apply {
		isFocusable = true
		isFocusableInTouchMode = true
		// Example: staticHeight 150 at density 2 gives 300 px, so a poster image is 200 by 300 px;
		// integer division drops any remainder, so a height of 301 also gives a width of 200.
		val height = Utils.convertDpToPixel(context, staticHeight)
		// Posters are two wide for three high.
		setMainImageDimensions(if (imageType == ImageType.POSTER) height * 2 / 3 else height, height)
	})

	override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
		val card = viewHolder.view as ImageCardView
		// Every item given to this presenter must be a BaseItemDtoBaseRowItem or the cast throws;
		// a null baseItem leaves both texts empty.
		val baseItem = (item as BaseItemDtoBaseRowItem).baseItem
		card.titleText = baseItem?.name
		// The year shows only with showInfo, so a production year of 2016 becomes "2016"; without
		// showInfo, or without a year, the second line has no text.
		card.contentText = baseItem?.productionYear?.takeIf { showInfo }?.toString()
		card.setMainImage(card.context.getDrawable(R.drawable.card_placeholder))
	}

	/**
	 * Clearing the image on unbind keeps a recycled card from holding the drawable of an item it
	 * no longer shows.
	 */
	override fun onUnbindViewHolder(viewHolder: ViewHolder) {
		(viewHolder.view as ImageCardView).mainImage = null
	}
}

/** An ObjectAdapter whose items can be added, cleared and replaced with a per-item diff. */
class MutableObjectAdapter<T : Any>(presenter: Presenter) : ArrayObjectAdapter(presenter) {
	/**
	 * setItems compares the new list with the current one through the two functions, so unchanged
	 * items stay and only the positions that differ are notified, instead of the whole row
	 * reloading.
	 */
	fun replaceAll(items: List<T>, areItemsTheSame: (T, T) -> Boolean, areContentsTheSame: (T, T) -> Boolean) =
		setItems(items, object : DiffCallback<T>() {
			override fun areItemsTheSame(oldItem: T, newItem: T) = areItemsTheSame(oldItem, newItem)
			override fun areContentsTheSame(oldItem: T, newItem: T) = areContentsTheSame(oldItem, newItem)
		})
}

/** The rows of a browse screen; a row's selected position is set through its grid view. */
class PositionableListRowPresenter : ListRowPresenter()
