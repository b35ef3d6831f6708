package org.daldano.androidtv.ui.favorites

import java.text.Collator
import java.util.Locale

object FavoritesOrder {
	/** Sort items A→Z by their display name using locale-aware collation, ignoring case and accents. */
	fun <T> alphabetical(
		items: List<T>,
		locale: Locale,
		name: (T) -> String,
	): List<T> {
		// PRIMARY strength makes names differing only by case or accent compare equal; the stable
		// sort keeps their input order.
		val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
		return items.sortedWith { a, b -> collator.compare(name(a), name(b)) }
	}

	/** Sort items by their position in [saved] (by item id); unknown ids sort last. */
	fun <T> sorted(
		items: List<T>,
		saved: List<String>,
		id: (T) -> String,
	): List<T> {
		// associate keeps the last index for a repeated id, so saved [a, b, a] ranks a at 2, after
		// b.
		val index = saved.withIndex().associate { it.value to it.index }
		// sortedBy is stable, so ids missing from saved keep their incoming relative order at the
		// end.
		return items.sortedBy { index[id(it)] ?: Int.MAX_VALUE }
	}

	/**
	 * Reconcile a saved order with the current item ids:
	 * new (unknown) ids first in current order, then saved ids that still exist, de-duplicated.
	 */
	fun reconcile(saved: List<String>, current: List<String>): List<String> {
		val new = current.filterNot { it in saved }
		val rest = saved.filter { it in current }.distinct()
		// Example: saved [b, x, a, b] and current [a, b, c] give [c] + [b, a] = [c, b, a].
		return new + rest
	}

	/** Swap the positions of [item] and [target] inside [saved]. Returns [saved] unchanged if either is missing. */
	fun swap(saved: List<String>, item: String, target: String): List<String> {
		val from = saved.indexOf(item)
		val to = saved.indexOf(target)
		// indexOf finds the first occurrence, so with duplicates only the first copies swap.
		if (from < 0 || to < 0) return saved
		return saved.toMutableList().also { list ->
			list[from] = target
			list[to] = item
		}
	}
}
