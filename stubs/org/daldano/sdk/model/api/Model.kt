// Stand-in for the media server SDK's model types (org.daldano.sdk, outside code): only the members
// that the app and the in-process stand-in server read.
package org.daldano.sdk.model.api

import java.time.LocalDateTime
import java.util.UUID

data class BaseItemDto(
	val id: UUID,
	val name: String? = null,
	val parentId: UUID? = null,
	val dateCreated: LocalDateTime? = null,
	val productionYear: Int? = null,
	val runTimeTicks: Long? = null,
)

data class BaseItemDtoQueryResult(val items: List<BaseItemDto>, val totalRecordCount: Int)

enum class ItemFilter { IS_FAVORITE }

enum class ItemSortBy { DATE_CREATED }

enum class SortOrder { ASCENDING, DESCENDING }

enum class ItemFields { DATE_CREATED }
