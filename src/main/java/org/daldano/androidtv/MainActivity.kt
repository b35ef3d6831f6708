/*
 * Shows the favorites screen first, then puts each destination that NavigationRepository emits in
 * its place. Each destination goes onto the back stack, so Back returns to the screen before it.
 * The home screen is added only on a fresh start, and the update checker is told that home is
 * ready right after it.
 */
package org.daldano.androidtv

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import org.daldano.androidtv.ui.favorites.FavoritesFragment
import org.daldano.androidtv.ui.navigation.NavigationRepository
import org.daldano.androidtv.update.StartupUpdateChecker
import org.koin.android.ext.android.inject

/** Shows the favorites as home, then each destination that navigation is given. */
class MainActivity : AppCompatActivity() {
	private val navigation by inject<NavigationRepository>()
	private val updates by inject<StartupUpdateChecker>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// On recreation the fragment manager restores the shown fragment itself; replacing it here
		// would reset that screen and repeat the home-ready call.
		if (savedInstanceState == null) {
			// commitNow attaches the home fragment synchronously, so it is already in place when
			// onHomeReady runs.
			supportFragmentManager.beginTransaction().replace(android.R.id.content, FavoritesFragment()).commitNow()
			updates.onHomeReady()
		}
		lifecycleScope.launch {
			// Collection runs only while the activity is started and begins again on every start;
			// the flow keeps no replay, so a destination emitted while nothing collects is not
			// shown later.
			repeatOnLifecycle(Lifecycle.State.STARTED) {
				navigation.destinations.collect { destination ->
					supportFragmentManager.beginTransaction()
						.replace(android.R.id.content, destination.fragment, destination.arguments)
						.addToBackStack(null)
						.commit()
				}
			}
		}
	}
}
