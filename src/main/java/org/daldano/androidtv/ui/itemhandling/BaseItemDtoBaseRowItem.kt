/*
 * Wraps a possibly null server item for a browse row. Its id and name are read from the item,
 * giving a null id and an empty name when there is no item; getFullName does not use its context.
 */
package org.daldano.androidtv.ui.itemhandling

import android.content.Context
import org.daldano.sdk.model.api.BaseItemDto

/** A server item as a card in a browse row. */
class BaseItemDtoBaseRowItem(
	val baseItem: BaseItemDto?,
	val preferParentThumb: Boolean = false,
	val staticHeight: Boolean = false,
) {
	val itemId get() = baseItem?.id

	fun getFullName(context: Context) = baseItem?.name.orEmpty()
}
