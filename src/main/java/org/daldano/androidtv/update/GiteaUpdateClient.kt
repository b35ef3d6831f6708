/*
 * Checks a release feed for a newer build of this app, then downloads and checks its APK.
 * findUpdate reads the latest release, finds its update.json asset and builds a ReleaseManifest
 * from it. It returns null when the release is a draft or prerelease, is not newer than the
 * installed version, or needs a higher SDK than this device has. downloadVerified takes that
 * manifest and streams the APK into the cache while hashing it. It then checks the file's size,
 * checksum, package name, version, signer set and native ABIs before renaming it to update.apk.
 */
package org.daldano.androidtv.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONObject

class GiteaUpdateClient(private val context: Context) {
	private val http = UpdateHttp("SampleTV/0.1.11 (Android ${Build.VERSION.SDK_INT})")

	fun findUpdate(): ReleaseManifest? {
		// A 404 on the latest-release lookup means no release exists and yields null, while a 404
		// on the manifest asset throws.
		val release = JSONObject(readJson("https://git.example/api/v1/repos/sample/sample-releases/releases/latest", true) ?: return null)
		if (release.optBoolean("draft") || release.optBoolean("prerelease")) return null
		val assets = release.getJSONArray("assets")
		val asset = (0 until assets.length()).asSequence().map { assets.getJSONObject(it) }
			.firstOrNull { it.optString("name") == "update.json" }
			?: throw UpdateFailure("metadata", "Release is missing update.json")
		val manifestJson = JSONObject(requireNotNull(readJson(asset.getString("browser_download_url"))))
		// Notes come from the manifest's notesRu array when present; otherwise they come from body
		// lines that start with "- " after their leading whitespace is trimmed.
		val notes = manifestJson.optJSONArray("notesRu")
			?.let { array -> List(array.length()) { array.optString(it) }.let(ReleaseNotes::format) }
			?: ReleaseNotes.format(release.optString("body").lineSequence().filter { it.trimStart().startsWith("- ") }.toList())
		return ReleaseManifest(
			versionCode = manifestJson.getLong("versionCode"),
			versionName = manifestJson.getString("versionName"),
			minSdk = manifestJson.getInt("minSdk"),
			apkUrl = manifestJson.getString("apkUrl"),
			sha256 = manifestJson.getString("sha256"),
			size = manifestJson.getLong("size"),
			notes = notes,
		).also { manifest ->
			manifest.validate()
			val current = context.packageManager.getPackageInfo(context.packageName, 0)
			// also is inline, so this return exits findUpdate itself and discards the manifest.
			if (manifest.versionCode <= current.versionCodeCompat() || manifest.minSdk > Build.VERSION.SDK_INT) return null
		}
	}

	fun downloadVerified(manifest: ReleaseManifest, onProgress: (Long, Long) -> Unit = { _, _ -> }): File {
		manifest.validate()
		val dir = File(context.cacheDir, "updates").apply { if (!isDirectory && !mkdirs()) throw UpdateFailure("storage", "Could not create update cache") }
		// Keep a 2 MiB margin on top of the APK size
		val requiredSpace = manifest.size + 2_097_152L
		val available = context.cacheDir.usableSpace
		// A reported usable space of 0 skips this check. Example: size 10,000,000 gives a required
		// 12,097,152, so 11,000,000 available fails.
		if (available in 1 until requiredSpace) throw UpdateFailure("storage", "Not enough free space")
		val part = File(dir, "update.part.apk")
		val destination = File(dir, "update.apk")
		val connection = http.open(manifest.apkUrl)
		try {
			require(connection.responseCode == HttpURLConnection.HTTP_OK)
			val digest = MessageDigest.getInstance("SHA-256")
			var downloaded = 0L
			connection.inputStream.use { input ->
				part.outputStream().use { output ->
					val buffer = ByteArray(64 * 1024)
					while (true) {
						// read returns -1 at end of stream, which takeIf turns into null and so
						// into break.
						val count = input.read(buffer).takeIf { it >= 0 } ?: break
						downloaded += count
						// Checking before the write stops an oversized body at its first excess
						// chunk, before that chunk is written.
						if (downloaded > manifest.size || downloaded > ReleaseManifest.MAX_APK_BYTES) throw UpdateFailure("download", "APK exceeded expected size")
						digest.update(buffer, 0, count)
						output.write(buffer, 0, count)
						onProgress(downloaded, manifest.size)
					}
				}
			}
			// A short body passes the loop, so the exact count is checked only here.
			if (downloaded != manifest.size) throw UpdateFailure("download", "APK size mismatch")
			if (!digest.digest().toHex().equals(manifest.sha256, ignoreCase = true)) throw UpdateFailure("SHA-256", "APK checksum mismatch")
			// Package checks run on the part file, so update.apk only ever holds a file that
			// passed every check.
			verifyPackage(part, manifest)
			check(!destination.exists() || destination.delete())
			check(part.renameTo(destination))
			return destination
		} finally {
			connection.disconnect()
			// After a successful rename the part file no longer exists. On any failure this
			// removes the partial download.
			part.delete()
		}
	}

	private fun verifyPackage(file: File, manifest: ReleaseManifest) {
		val pm = context.packageManager
		@Suppress("DEPRECATION")
		val need = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0) or PackageManager.GET_SIGNATURES
		val candidate = pm.getPackageArchiveInfo(file.absolutePath, need)
			?: throw UpdateFailure("APK", "Package parser rejected file")
		val installed = pm.getPackageInfo(context.packageName, need)
		if (candidate.packageName != context.packageName) throw UpdateFailure("APK", "Package name mismatch")
		// The APK's own version must match the manifest and exceed the installed one, so a
		// manifest alone cannot trigger a downgrade.
		if (candidate.versionCodeCompat() != manifest.versionCode || candidate.versionCodeCompat() <= installed.versionCodeCompat()) {
			throw UpdateFailure("APK", "Version mismatch or downgrade")
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			require(requireNotNull(candidate.applicationInfo).minSdkVersion <= Build.VERSION.SDK_INT)
		}
		val installedSigners = installed.signaturesCompat()
		// The signer sets are compared as sets of SHA-256 hex strings. An empty installed set
		// fails rather than matching an empty candidate.
		if (installedSigners.isEmpty() || installedSigners != candidate.signaturesCompat()) throw UpdateFailure("signature", "Signing certificate mismatch")
		// Native libraries in the APK must cover at least one ABI of this device
		ZipFile(file).use { zip ->
			val apkAbis = zip.entries().asSequence().map { it.name }
				.filter { it.startsWith("lib/") && it.endsWith(".so") }
				.map { it.split('/')[1] }
				.toSet()
			// ABI names are the second path segment, so lib/arm64-v8a/libx.so gives arm64-v8a. An
			// APK with no native libraries passes.
			if (apkAbis.isNotEmpty() && Build.SUPPORTED_ABIS.none { it in apkAbis }) throw UpdateFailure("APK", "Unsupported CPU architecture")
		}
	}

	@Suppress("DEPRECATION")
	private fun PackageInfo.signaturesCompat(): Set<String> {
		val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// On P and later, the APK content signers are used. The legacy signatures array is the
			// fallback when the content signers are missing or empty.
			signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() } ?: signatures
		} else {
			signatures
		}.orEmpty()
		return raw.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }.toSet()
	}

	private fun readJson(url: String, missingAllowed: Boolean = false): String? {
		val connection = http.open(url, true)
		try {
			// The status is checked for 404 before the OK check, so a missing optional resource
			// returns null instead of failing require.
			if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND && missingAllowed) return null
			if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) throw UpdateFailure("metadata", "HTTP 404")
			require(connection.responseCode == HttpURLConnection.HTTP_OK)
			return connection.inputStream.use { input ->
				val output = ByteArrayOutputStream()
				val buffer = ByteArray(8 * 1024)
				while (true) {
					val count = input.read(buffer).takeIf { it >= 0 } ?: break
					// This caps the buffered body at MAX_JSON_BYTES and fails on the chunk that
					// would pass it.
					require(output.size() + count <= MAX_JSON_BYTES)
					output.write(buffer, 0, count)
				}
				output.toByteArray().decodeToString()
			}
		} finally {
			connection.disconnect()
		}
	}

	private fun PackageInfo.versionCodeCompat(): Long =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

	/**
	 * The mask keeps negative bytes as two hex digits, so -1 becomes ff.
	 */
	private fun ByteArray.toHex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }

	companion object {
		private const val MAX_JSON_BYTES = 1_048_576
	}
}
