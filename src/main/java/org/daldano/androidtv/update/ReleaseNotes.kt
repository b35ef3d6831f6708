/*
 * Turns change lines into bullet text, keeping only lines that contain Cyrillic letters, with at
 * most 40 lines and 12,000 characters.
 */
package org.daldano.androidtv.update

internal object ReleaseNotes {
	fun format(changes: List<String>): String {
		// Оставляем только строки с кириллицей, независимо от языка устройства.
		val visible = changes.asSequence()
			.map { it.trim().removePrefix("- ").trim() }
			.filter { line -> line.any { character -> character in 'А'..'я' || character == 'Ё' || character == 'ё' } }
			.take(40)
			.joinToString("\n") { "• $it" }
			.take(12_000)
		// An empty list, or one where every line is filtered out, yields the fallback message.
		return visible.ifBlank { "Список изменений для этой версии пока не опубликован." }
	}
}
