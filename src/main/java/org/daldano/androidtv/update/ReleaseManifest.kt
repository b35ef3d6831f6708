/*
 * Describes an update release and checks it: validate() throws IllegalArgumentException unless the
 * version, SDK floor, size, SHA-256 hex format and download URL all pass.
 */
package org.daldano.androidtv.update

import java.net.URI

data class ReleaseManifest(
	val versionCode: Long,
	val versionName: String,
	val minSdk: Int,
	val apkUrl: String,
	val sha256: String,
	val size: Long,
	val notes: String,
) {
	fun validate() {
		require(versionCode > 0 && versionName.isNotBlank())
		require(minSdk >= 21)
		require(size in 1..MAX_APK_BYTES)
		require(sha256.matches(Regex("[a-fA-F0-9]{64}")))
		requireTrustedUrl(apkUrl)
	}

	companion object {
		const val MAX_APK_BYTES = 300L * 1024L * 1024L

		const val RELEASE_API = "https://git.example/api/v1/repos/vendor/app-releases/releases/latest"

		fun requireTrustedUrl(value: String) {
			val url = URI(value)
			require(url.scheme == "https" && url.host == "git.example")
			// Port -1 means the URL gives no port, so only the default port or an explicit 443 is
			// accepted.
			require(url.userInfo == null && (url.port == -1 || url.port == 443))
			require(url.fragment == null)
		}
	}
}
