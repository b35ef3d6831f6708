/*
 * Admits one update check at a time through begin, which must be released by finish, and throttles
 * automatic checks.
 */
package org.daldano.androidtv.update

class UpdateCheckPolicy(
	private val minimumIntervalMs: Long = 60_000,
) {
	private var lastCheck: Long? = null
	private var inFlight = false

	fun begin(manual: Boolean, nowMs: Long): Boolean {
		if (inFlight) return false
		// With the default 60_000 ms, an automatic check 30_000 ms after any admitted one is
		// refused, and manual checks skip this wait.
		if (!manual && lastCheck != null && nowMs - lastCheck!! < minimumIntervalMs) return false
		lastCheck = nowMs
		inFlight = true
		return true
	}

	fun finish() { inFlight = false }
}
