/*
 * Opens a connection, following redirects by hand and checking each URL with
 * ReleaseManifest.requireTrustedUrl. It returns the open connection on 200, or on 404 when
 * allowNotFound is set.
 */
package org.daldano.androidtv.update

import java.net.HttpURLConnection
import java.net.URL

class UpdateHttp(
	private val userAgent: String,
	private val connectionFactory: (String) -> HttpURLConnection =
		{ URL(it).openConnection() as HttpURLConnection },
) {
	// HttpURLConnection auto-follow is disabled so every redirect target is
	// manually validated through ReleaseManifest.requireTrustedUrl first.
	fun open(url: String, allowNotFound: Boolean = false): HttpURLConnection {
		var target = url
		// Allows four attempts: the original URL plus at most three redirects.
		repeat(4) {
			ReleaseManifest.requireTrustedUrl(target)
			val connection = connectionFactory(target)
			connection.connectTimeout = 15_000
			connection.readTimeout = 30_000
			connection.instanceFollowRedirects = false
			connection.setRequestProperty(
				"Accept",
				"application/json, application/octet-stream",
			)
			connection.setRequestProperty("Accept-Encoding", "identity")
			connection.setRequestProperty("User-Agent", userAgent)
			try {
				// Reading responseCode sends the request.
				val status = connection.responseCode
				if (status == HttpURLConnection.HTTP_OK ||
					(allowNotFound && status == HttpURLConnection.HTTP_NOT_FOUND)
				) return connection
				// On the last attempt a redirect is reported as a plain HTTP failure
				if (status !in setOf(301, 302, 303, 307, 308) || it >= 3) {
					throw UpdateFailure("HTTP", "HTTP $status")
				}
				val location = connection.getHeaderField("Location")
					?: throw UpdateFailure("HTTP", "Redirect without Location")
				target = URL(URL(target), location).toString()
				ReleaseManifest.requireTrustedUrl(target)
			} catch (error: Exception) {
				// Closes the connection on any failure before rethrowing.
				connection.disconnect()
				throw error
			}
			// Closes the redirect response before the next attempt opens a new one.
			connection.disconnect()
		}
		throw UpdateFailure("HTTP", "Too many redirects")
	}
}
