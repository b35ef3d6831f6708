/*
 * A Robolectric run that starts the release server and launches MainActivity at 1280 by 720 dp,
 * then waits for the startup update check. It prints the update found and the visible texts, and
 * saves a drawn screenshot. The server is closed when the run ends, even when the run fails.
 */
package org.daldano.androidtv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ImageCardView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.daldano.androidtv.update.StartupUpdateChecker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.koin.core.context.GlobalContext
import release.server.ReleaseServer

/**
 * The host's part of a start (README): with the release server stand-in running, launches the manifest's
 * launcher activity on a 720p screen, prints the texts that it shows and saves a screenshot to
 * target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
	/**
	 * The server serves target/release/www with the key store beside it; use closes the server
	 * after the block.
	 */
	@Test fun start() = ReleaseServer(File("target/release/www"), File("target/release/server.p12"), "changeit".toCharArray()).use {
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		val updates = GlobalContext.get().get<StartupUpdateChecker>()
		// Each round sleeps 20 ms to give background work time, then runs the queued main-thread
		// work; the loop ends only when checking is false, with no time limit.
		do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (updates.state.value.checking)
		println("Update found at start: " + updates.state.value.available?.versionName)
		val root = activity.window.decorView
		// Walks the view tree depth first: a card yields only its title, a group yields its
		// children's texts in child order, and a text view yields its text only when it is shown
		// and not blank.
		fun texts(view: View): List<String> = if (view is ImageCardView) listOfNotNull(view.titleText?.toString())
			else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
			else listOfNotNull((view as? TextView)?.text?.takeIf { it.isNotBlank() && view.isShown }?.toString())
		println(texts(root).joinToString("\n", "--- screen ---\n", "\n--------------"))
		// NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor view's
		// laid-out size.
		val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
		root.draw(Canvas(bitmap))
		File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		// The function's body is the value of use, so ending with Unit keeps the test's return
		// type Unit, as JUnit requires.
		Unit
	}
}
