/*
 * Unit checks of FavoritesOrder's pure list operations on plain string ids, using the identity
 * function as the key wherever one is needed.
 */
package org.daldano.androidtv.ui.favorites

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class FavoritesOrderTest {
	@Test fun reconcilePutsNewIdsFirstAndDropsGoneAndRepeatedOnes() {
		// Saved b, x, a, b against current a, b, c: c is new and comes first, b and a keep their
		// saved order, x is gone, and the second b is a repeat.
		assertEquals(listOf("c", "b", "a"), FavoritesOrder.reconcile(listOf("b", "x", "a", "b"), listOf("a", "b", "c")))
	}

	@Test fun sortedFollowsTheSavedOrderWithUnknownIdsLast() {
		// Known ids follow the saved order, b then a; the unknown y and x keep their input order
		// after them, and an empty saved order leaves the input as it is.
		assertEquals(listOf("b", "a", "y", "x"), FavoritesOrder.sorted(listOf("y", "a", "x", "b"), listOf("b", "a")) { it })
		assertEquals(listOf("y", "x"), FavoritesOrder.sorted(listOf("y", "x"), emptyList()) { it })
	}

	@Test fun swapExchangesTwoIdsOrLeavesTheOrderWhenOneIsMissing() {
		assertEquals(listOf("a", "c", "b"), FavoritesOrder.swap(listOf("a", "b", "c"), "b", "c"))
		assertEquals(listOf("a", "b"), FavoritesOrder.swap(listOf("a", "b"), "a", "z"))
	}

	@Test fun alphabeticalCollatesAccentsAndCase() {
		// French collation ignores case and sorts É with E, so lowercase arrival comes before
		// Brave, and Évasion comes before zero.
		assertEquals(listOf("arrival", "Brave", "Évasion", "zero"), FavoritesOrder.alphabetical(listOf("zero", "Évasion", "Brave", "arrival"), Locale.FRENCH) { it })
	}
}
