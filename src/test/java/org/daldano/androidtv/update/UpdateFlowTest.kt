package org.daldano.androidtv.update

import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.security.MessageDigest
import org.daldano.androidtv.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import release.server.ReleaseServer
import android.util.apk.ShadowMemoryMappedFileDataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class])
class UpdateFlowTest {
	@get:Rule val folder = TemporaryFolder()
	private lateinit var server: ReleaseServer
	private lateinit var releases: File
	private val app get() = RuntimeEnvironment.getApplication()
	private val checker get() = GlobalContext.get().get<StartupUpdateChecker>()

	@Before fun setUp() {
		// A fresh copy for each test keeps edits and deletions away from the shared release tree.
		File("target/release/www").copyRecursively(folder.root)
		releases = File(folder.root, "api/v1/repos/sample/sample-releases/releases")
		server = ReleaseServer(folder.root, File("target/release/server.p12"), "changeit".toCharArray())
		// The app is given the release signer's certificate, so a correctly signed download
		// matches it.
		installedSigner(File("target/release/signer.der").readBytes())
		// Robolectric keeps this setting across tests.
		shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
	}

	/**
	 * Closes the server so the next test can start its own, and stops Koin so the next application
	 * can start it again.
	 */
	@After fun tearDown() { server.close(); stopKoin() }

	/**
	 * Replaces the installed package's signatures with the one certificate given in DER form.
	 */
	private fun installedSigner(der: ByteArray) { shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(der)) }
	private fun settle() {
		val deadline = System.currentTimeMillis() + 20_000
		// Runs main-looper work every 20 ms while a check or a download is in progress, giving up
		// after 20 seconds.
		do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (checker.state.value.let { it.checking || it.downloading } && System.currentTimeMillis() < deadline)
	}
	private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
	private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
	private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
	private fun manifest() = File(releases, "download/0.1.12/update.json")
	private fun failsWith(reason: String) {
		// A manual check finds the release and opens its details; the positive button starts the
		// download, whose failure opens a dialog with the reason, and that dialog is then closed.
		checker.check(manual = true); settle(); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
		assertEquals("Reason: $reason", message()); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
	}

	@Test fun homeRecordsAnUpdateQuietlyAndRefusesAnotherAutomaticCheck() {
		launch()
		// The startup check records the release but shows no dialog.
		assertEquals("0.1.12", checker.state.value.available?.versionName)
		assertNull(ShadowDialog.getLatestDialog())
		// A second onHomeReady must not check again; with latest deleted, a new check would find
		// no release.
		File(releases, "latest").delete()
		checker.onHomeReady(); settle()
		assertEquals("0.1.12", checker.state.value.available?.versionName)
	}

	@Test fun manualCheckToastsAndShowsTheDetails() {
		launch()
		checker.check(manual = true)
		// The toast appears at once, before the check completes.
		assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast())
		settle()
		assertEquals("Update 0.1.12", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
		assertEquals("• Избранное можно сортировать\n• Обновления проверяются при запуске", message())
		assertEquals("Later", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
		// Later closes the dialog without downloading.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
		File(releases, "latest").delete()
		checker.check(manual = true); settle()
		// With latest gone, no release is found and the check reports that the app is up to date.
		assertEquals("The app is up to date", ShadowToast.getTextOfLatestToast())
	}

	@Test fun downloadVerifiesAndInstallsOnceUnknownSourcesAreAllowed() {
		val activity = launch()
		// showDetails opens the dialog for the recorded update without checking again.
		checker.showDetails()
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
		val size = apk("ru.karahost.karaboxtv").length()
		// When the download completes, downloaded and total bytes both equal the APK's size.
		assertEquals(size to size, checker.state.value.let { it.downloadedBytes to it.totalBytes })
		// Installs are not yet allowed, so the app first opens the unknown-sources settings.
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.get()).nextStartedActivity.action)
		shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
		// Returning with the permission granted starts the install intent for the downloaded file,
		// given as a content URI for the cache's updates folder.
		activity.pause().resume(); settle()
		val install = shadowOf(activity.get()).nextStartedActivity
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
		assertEquals("content://ru.karahost.karaboxtv.updates/updates/update.apk", install.data.toString())
		assertEquals(size, File(app.cacheDir, "updates/update.apk").length())
	}

	@Test fun installIsDroppedWhenUnknownSourcesStayBlocked() {
		val activity = launch()
		checker.showDetails()
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.get()).nextStartedActivity.action)
		// Returning while installs are still blocked drops the pending install, so a later grant
		// starts nothing.
		activity.pause().resume(); settle()
		shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
		activity.pause().resume(); settle()
		assertNull(shadowOf(activity.get()).nextStartedActivity)
	}

	@Test fun failuresEndInADialogWithTheSafeReason() {
		launch()
		// A checksum of 64 zeros no longer matches the APK.
		manifest().writeText(manifest().readText().replace(Regex("\"sha256\": \"\\w+\""), "\"sha256\": \"${"0".repeat(64)}\""))
		failsWith("SHA-256: APK checksum mismatch")
		// With the correct checksum but another installed certificate, the signature check fails.
		installedSigner(File("target/release/server.der").readBytes())
		manifest().writeText(manifest().readText().replace(Regex("\"sha256\": \"\\w+\""), "\"sha256\": \"${sha(apk("ru.karahost.karaboxtv"))}\""))
		failsWith("signature: Signing certificate mismatch")
		// With a .redirect file next to the APK, the failure reason is IllegalArgumentException.
		File(apk("ru.karahost.karaboxtv").path + ".redirect").writeText("https://elsewhere.example/app.apk")
		failsWith("IllegalArgumentException")
		// Without the APK, the download is answered with 404.
		apk("ru.karahost.karaboxtv").let { File(it.path + ".redirect").delete(); it.delete() }
		failsWith("HTTP: HTTP 404")
		// A release with no assets fails at the check itself, before any download.
		File(releases, "latest").writeText("{\"assets\": []}")
		checker.check(manual = true); settle()
		assertEquals("Reason: metadata: Release is missing update.json", message())
		dialog().dismiss(); server.close()
		// A server that uses the signer's key store instead of the server's makes the secure
		// connection fail.
		server = ReleaseServer(folder.root, File("target/release/signer.p12"), "changeit".toCharArray())
		checker.check(manual = true); settle()
		assertEquals("Reason: the secure connection failed", message())
	}

	@Test fun aFailureWithNoActivityIsAToast() {
		// With the activity paused, the same failure is shown as a toast instead of a dialog.
		launch().pause()
		File(releases, "latest").writeText("{\"assets\": []}")
		checker.check(manual = true); settle()
		assertEquals("Reason: metadata: Release is missing update.json", ShadowToast.getTextOfLatestToast())
	}

	private fun apk(name: String) = File(releases, "download/0.1.12/$name.apk")
	/**
	 * Lowercase hex, two digits per byte, which gives 64 characters for SHA-256.
	 */
	private fun sha(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

	/**
	 * Returns the message of the UpdateFailure that downloadVerified must throw.
	 */
	private fun rejects(manifest: ReleaseManifest) = assertThrows(UpdateFailure::class.java) { GiteaUpdateClient(app).downloadVerified(manifest) }.message

	// Robolectric caches a parsed archive by its path, and a test's downloads are all parsed at one path:
	// another package is therefore the one archive that this test parses.
	@Test fun downloadVerifiedRejectsAnotherPackage() {
		launch()
		val other = apk("org.example.other")
		val good = GiteaUpdateClient(app).findUpdate()!!
		// The size and checksum are taken from the other archive, so only its package name differs
		// from what is expected.
		assertEquals("Package name mismatch", rejects(good.copy(apkUrl = good.apkUrl.replace("ru.karahost.karaboxtv", "org.example.other"), size = other.length(), sha256 = sha(other))))
	}

	@Test fun downloadVerifiedRejectsWhatDoesNotMatch() {
		launch()
		val client = GiteaUpdateClient(app)
		val good = client.findUpdate()!!
		// A size one byte below the real one makes the download fail as too large.
		assertEquals("APK exceeded expected size", rejects(good.copy(size = good.size - 1)))
		assertEquals("APK checksum mismatch", rejects(good.copy(sha256 = "0".repeat(64))))
		// A manifest version code of 11300 is rejected as a mismatch or a downgrade.
		assertEquals("Version mismatch or downgrade", rejects(good.copy(versionCode = 11300)))
		installedSigner(File("target/release/server.der").readBytes())
		// With another installed certificate, the same good manifest is rejected.
		assertEquals("Signing certificate mismatch", rejects(good))
		installedSigner(File("target/release/signer.der").readBytes())
		// With the signer restored, the good manifest downloads to a file of the stated size.
		assertEquals(good.size, client.downloadVerified(good).length())
	}
}
