/*
 * Checks the update rules through their public calls: when UpdateCheckPolicy lets a check start,
 * which ReleaseManifest values and URLs pass, how UpdateHttp follows redirects and which lines
 * ReleaseNotes keeps. Redirects run with no network: UpdateHttp gets a factory that records each
 * URL it is asked for in a shared list and returns a scripted Answer.
 */
package org.daldano.androidtv.update

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
	/**
	 * Even a manual request is refused while a check runs. After finish, an automatic one at 59
	 * 999 is refused, and one at 119 999 passes.
	 */
	@Test fun policyRefusesWhileInFlightAndWithinTheIntervalUnlessManual() {
		val policy = UpdateCheckPolicy()
		assertTrue(policy.begin(false, 0))
		assertFalse(policy.begin(true, 1))
		policy.finish()
		assertFalse(policy.begin(false, 59_999))
		assertTrue(policy.begin(true, 59_999))
		policy.finish()
		assertTrue(policy.begin(false, 119_999))
	}

	@Test fun manifestAcceptsOnlySaneValuesAndTrustedUrls() {
		val good = ReleaseManifest(2, "1.0", 21, "https://git.example/app.apk", "a".repeat(64), 10, "")
		good.validate()
		ReleaseManifest.requireTrustedUrl("https://git.example:443/app.apk")
		// Each copy breaks one rule of the good manifest: minSdk 20 is below its 21, 8443 is not
		// the default port, and git.example.evil only starts with the trusted host.
		for (bad in listOf(good.copy(versionCode = 0), good.copy(minSdk = 20), good.copy(size = 0), good.copy(size = ReleaseManifest.MAX_APK_BYTES + 1),
			good.copy(sha256 = "g".repeat(64)), good.copy(apkUrl = "http://git.example/app.apk"), good.copy(apkUrl = "https://git.example:8443/app.apk"),
			good.copy(apkUrl = "https://user@git.example/app.apk"), good.copy(apkUrl = "https://git.example/app.apk#x"), good.copy(apkUrl = "https://git.example.evil/app.apk"))
		) assertThrows(bad.toString(), IllegalArgumentException::class.java) { bad.validate() }
	}

	/**
	 * A connection that never reaches the network: it reports the given status, and returns
	 * location only when the Location header is asked for.
	 */
	private class Answer(url: String, private val status: Int, private val location: String?) : HttpURLConnection(URL(url)) {
		override fun getResponseCode() = status
		override fun getHeaderField(name: String) = location.takeIf { name == "Location" }
		override fun connect() = Unit
		override fun disconnect() = Unit
		override fun usingProxy() = false
	}

	/** Each path answers with its redirect in [redirects], or 200 when it has none. */
	private fun http(redirects: Map<String, String>, visited: MutableList<String>) = UpdateHttp("test") { url ->
		visited += url
		// Redirects are looked up by path alone, whatever the host.
		val location = redirects[URL(url).path]
		Answer(url, if (location == null) 200 else 302, location)
	}

	@Test fun redirectsAreFollowedByHandOnlyToTheTrustedHostAndAtMostThreeTimes() {
		val visited = mutableListOf<String>()
		// ../b/c resolves against /a/x to /b/c on the same host.
		assertEquals("https://git.example/b/c", http(mapOf("/a/x" to "../b/c"), visited).open("https://git.example/a/x").url.toString())
		assertEquals(listOf("https://git.example/a/x", "https://git.example/b/c"), visited)
		assertThrows(IllegalArgumentException::class.java) { http(mapOf("/a" to "https://elsewhere.example/a"), visited).open("https://git.example/a") }
		val chain = mapOf("/1" to "/2", "/2" to "/3", "/3" to "/4", "/4" to "/5")
		// Without the redirect from /4, the chain /1 to /2 to /3 to /4 takes three hops, and /4
		// answers 200.
		assertEquals("https://git.example/4", http(chain - "/4", visited).open("https://git.example/1").url.toString())
		// A fourth redirect makes open fail with UpdateFailure, and its message names the 302.
		assertEquals("HTTP 302", assertThrows(UpdateFailure::class.java) { http(chain, visited).open("https://git.example/1") }.message)
	}

	@Test fun notesKeepCyrillicLinesUpToFortyOrSayThereAreNone() {
		// The English line is dropped, the dash becomes a bullet and the surrounding spaces are
		// trimmed.
		assertEquals("• Новое\n• Ёлка", ReleaseNotes.format(listOf("- Новое", "- New", "  Ёлка  ")))
		assertEquals(40, ReleaseNotes.format(List(50) { "- Строка $it" }).lines().size)
		assertEquals("Список изменений для этой версии пока не опубликован.", ReleaseNotes.format(listOf("- Only English")))
	}
}
