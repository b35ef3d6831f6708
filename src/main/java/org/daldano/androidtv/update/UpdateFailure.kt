/*
 * Exception tagged with the failing step; UpdateHttp always uses "HTTP".
 */
package org.daldano.androidtv.update

class UpdateFailure(
	val stage: String,
	message: String,
	cause: Throwable? = null,
) : Exception(message, cause)
