// Stand-in for the media server SDK's ApiClient and for the server behind it (outside code): it
// answers in-process from a library data file (library.json beside this file) of users, libraries
// and items, and does the query work itself. The first user of the file is the signed-in one.
package org.daldano.sdk.api.client

import java.time.LocalDateTime
import java.util.UUID
import org.daldano.sdk.model.api.BaseItemDto
import org.daldano.sdk.model.api.BaseItemDtoQueryResult
import org.daldano.sdk.model.api.ItemFields
import org.daldano.sdk.model.api.ItemFilter
import org.daldano.sdk.model.api.ItemSortBy
import org.daldano.sdk.model.api.SortOrder
import org.json.JSONObject

class ApiClient(data: JSONObject = JSONObject(ApiClient::class.java.getResource("library.json")!!.readText())) {
	val serverId: UUID = UUID.fromString(data.getString("serverId"))
	private val users = data.getJSONArray("users").let { array -> List(array.length(), array::getJSONObject) }
	val userId: UUID = UUID.fromString(users.first().getString("id"))
	private val libraries = data.getJSONArray("libraries").let { array -> List(array.length()) { array.getJSONObject(it).toItem() } }
	private val items = data.getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it).toItem() } }

	/** While set, every call fails with it, as a server in trouble would. */
	var failure: Exception? = null

	private fun JSONObject.toItem() = BaseItemDto(
		id = UUID.fromString(getString("id")),
		name = optString("name"),
		parentId = optString("parentId").takeIf { it.isNotEmpty() }?.let(UUID::fromString),
		dateCreated = optString("dateCreated").takeIf { it.isNotEmpty() }?.let(LocalDateTime::parse),
		productionYear = optInt("productionYear").takeIf { it > 0 },
		runTimeTicks = optLong("runTimeTicks").takeIf { it > 0 },
	)

	private fun favorites(userId: UUID?) = users.first { it.getString("id") == userId.toString() }
		.getJSONArray("favorites").let { array -> List(array.length(), array::getString).toSet() }

	internal fun userViews(userId: UUID?): BaseItemDtoQueryResult {
		failure?.let { throw it }
		return BaseItemDtoQueryResult(libraries, libraries.size)
	}

	internal fun items(
		userId: UUID?, parentId: UUID?, ids: Collection<UUID>?, recursive: Boolean?, filters: Collection<ItemFilter>?,
		sortBy: Collection<ItemSortBy>?, sortOrder: Collection<SortOrder>?, startIndex: Int?, limit: Int?,
	): BaseItemDtoQueryResult {
		failure?.let { throw it }
		val byId = (libraries + items).associateBy { it.id }
		val favorites = if (filters.orEmpty().contains(ItemFilter.IS_FAVORITE)) favorites(userId) else null
		var found = items.filter { item ->
			val ancestors = generateSequence(item.parentId) { byId[it]?.parentId }
			(parentId == null || if (recursive == true) parentId in ancestors else item.parentId == parentId) &&
				(ids == null || item.id in ids) && (favorites == null || item.id.toString() in favorites)
		}
		if (ItemSortBy.DATE_CREATED in sortBy.orEmpty()) found = found.sortedBy { it.dateCreated }
		if (sortOrder?.firstOrNull() == SortOrder.DESCENDING) found = found.reversed()
		return BaseItemDtoQueryResult(found.drop(startIndex ?: 0).take(limit ?: Int.MAX_VALUE), found.size)
	}
}

class Response<T>(val content: T)

class ItemsApi internal constructor(private val api: ApiClient) {
	/**
	 * fields is never passed on, so every item carries all of its data, while the server fills
	 * optional fields such as DateCreated only when they are requested.
	 */
	suspend fun getItems(
		userId: UUID? = null,
		parentId: UUID? = null,
		ids: Collection<UUID>? = null,
		recursive: Boolean? = null,
		filters: Collection<ItemFilter>? = null,
		sortBy: Collection<ItemSortBy>? = null,
		sortOrder: Collection<SortOrder>? = null,
		fields: Collection<ItemFields>? = null,
		startIndex: Int? = null,
		limit: Int? = null,
	) = Response(api.items(userId, parentId, ids, recursive, filters, sortBy, sortOrder, startIndex, limit))
}

class UserViewsApi internal constructor(private val api: ApiClient) {
	/**
	 * userId is ignored, so every user gets every library, while the server lists only the views
	 * of that user.
	 */
	suspend fun getUserViews(userId: UUID? = null) = Response(api.userViews(userId))
}
