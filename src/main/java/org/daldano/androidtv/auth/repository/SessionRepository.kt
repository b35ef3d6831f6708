/*
 * Holds the signed-in server and user in a state flow, so readers can take the current value or
 * collect changes. Session is a data class, so setting an equal session again notifies no
 * collector.
 */
package org.daldano.androidtv.auth.repository

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/** The signed-in server and user. */
data class Session(val serverId: UUID, val userId: UUID)

/** Holds the current session; null while nobody is signed in. */
class SessionRepository {
	val currentSession = MutableStateFlow<Session?>(null)
}
