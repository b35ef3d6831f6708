/*
 * One shared, read-only set of item fields for browse-row requests, built once.
 */
package org.daldano.androidtv.data.repository

import org.daldano.sdk.model.api.ItemFields

object ItemRepository {
	/** Fields asked of the server for items shown in browse rows. */
	val browseFields = setOf(ItemFields.DATE_CREATED)
}
