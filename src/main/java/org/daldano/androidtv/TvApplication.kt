/*
 * Starts Koin with one shared instance of each service and registers the update checker for every
 * activity's lifecycle callbacks. It then fills the session from the API client's server and user
 * before any activity starts. The order matters: koin.get works only after startKoin, and screens
 * that read currentSession.value find the session already set.
 */
package org.daldano.androidtv

import android.app.Application
import org.daldano.androidtv.auth.repository.Session
import org.daldano.androidtv.auth.repository.SessionRepository
import org.daldano.androidtv.data.service.BackgroundService
import org.daldano.androidtv.ui.navigation.NavigationRepository
import org.daldano.androidtv.update.StartupUpdateChecker
import org.daldano.sdk.api.client.ApiClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

/**
 * Each single is built on its first request and then shared; get() resolves the checker's
 * constructor argument from this graph.
 */
val appModule = module {
	single { ApiClient() }
	single { SessionRepository() }
	single { NavigationRepository() }
	single { BackgroundService() }
	single { StartupUpdateChecker(get()) }
}

class TvApplication : Application() {
	override fun onCreate() {
		super.onCreate()
		Timber.plant(Timber.DebugTree())
		val koin = startKoin { androidContext(this@TvApplication); modules(appModule) }.koin
		// This is the checker's first request, so it is created here and then sees the lifecycle
		// of every activity.
		registerActivityLifecycleCallbacks(koin.get<StartupUpdateChecker>())
		// Sign-in is done by the server's stand-in: its signed-in server and user are the session.
		val api = koin.get<ApiClient>()
		koin.get<SessionRepository>().currentSession.value = Session(api.serverId, api.userId)
	}
}
