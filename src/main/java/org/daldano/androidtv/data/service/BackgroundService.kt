/*
 * Keeps the item behind the screen's backdrop in a state flow: setBackground replaces it,
 * collectors see only the latest value, and it stays null until the first call.
 */
package org.daldano.androidtv.data.service

import kotlinx.coroutines.flow.MutableStateFlow
import org.daldano.sdk.model.api.BaseItemDto

/** The item whose backdrop the screen shows behind its content. */
class BackgroundService {
	val current = MutableStateFlow<BaseItemDto?>(null)

	fun setBackground(item: BaseItemDto) { current.value = item }
}
