/*
 * Snapshot of the update UI: the offered release, busy flags and download byte progress.
 */
package org.daldano.androidtv.update

data class UpdateUiState(
	val available: ReleaseManifest? = null,
	val checking: Boolean = false,
	val downloading: Boolean = false,
	val downloadedBytes: Long = 0,
	val totalBytes: Long = 0,
)
