/*
 * Looks for a newer app build, offers it in a dialog, downloads and verifies the package, then
 * hands it to the system installer. The class implements the activity lifecycle callbacks so it
 * can track the resumed activity, and all dialogs and installer launches go through that activity.
 * check fetches the release on the IO dispatcher, download stores the verified file in
 * installFile, and requestInstall either launches the installer or opens the unknown-sources
 * setting. In that second case onActivityResumed retries the install. Availability and progress
 * are published through state.
 */
package org.daldano.androidtv.update

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.daldano.androidtv.R
import timber.log.Timber
import java.io.File
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class StartupUpdateChecker(private val application: Application) : Application.ActivityLifecycleCallbacks {
	/**
	 * Main.immediate keeps every state change and dialog call on the main thread, and
	 * SupervisorJob stops one failed launch from cancelling the others.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
	private val client = GiteaUpdateClient(application)
	private val policy = UpdateCheckPolicy()
	private val _state = MutableStateFlow(UpdateUiState())
	val state: StateFlow<UpdateUiState> = _state.asStateFlow()
	/**
	 * Held weakly so the activity can still be collected, and cleared on pause so nothing is shown
	 * on an activity that is not in front.
	 */
	private var resumed = WeakReference<Activity?>(null)
	private var dialog: AlertDialog? = null
	/**
	 * Keeps the downloaded package between leaving for the permission screen and returning, so the
	 * install can resume.
	 */
	private var installFile: File? = null
	private var awaitingInstallPermission = false

	fun onHomeReady() = check(manual = false)

	/**
	 * A download in progress blocks any new check. When policy.begin refuses, only a manual
	 * request that overlaps a running check gets feedback.
	 */
	fun check(manual: Boolean) {
		if (_state.value.downloading) {
			if (manual) toast(R.string.karabox_update_downloading)
			return
		}
		if (!policy.begin(manual, SystemClock.elapsedRealtime())) {
			if (manual && _state.value.checking) toast(R.string.karabox_update_checking)
			return
		}
		_state.update { it.copy(checking = true) }
		if (manual) toast(R.string.karabox_update_checking)
		scope.launch {
			try {
				val manifest = withContext(Dispatchers.IO) { client.findUpdate() }
				_state.update { it.copy(available = manifest) }
				// Automatic checks only record the result, and the dialog appears only through a
				// later showDetails call.
				if (!manual) return@launch
				if (manifest == null) toast(R.string.karabox_update_current) else showDetails()
			} catch (exception: Exception) {
				Timber.w("KaraboX Cinema check failed: %s", safeFailure(exception))
				if (manual) showFailure(exception)
			} finally {
				_state.update { it.copy(checking = false) }
				policy.finish()
			}
		}
	}

	fun showDetails() {
		val activity = resumed.get() ?: return
		val manifest = _state.value.available ?: return
		// The dialog != null test keeps a second dialog from stacking on one that is already open.
		if (_state.value.downloading || dialog != null || activity.isFinishing || activity.isDestroyed) return
		// The dismiss listener clears dialog only if it still refers to this instance, so a late
		// dismissal cannot wipe out a newer dialog.
		dialog = AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.karabox_update_title, manifest.versionName))
			.setMessage(manifest.notes.ifBlank { activity.getString(R.string.karabox_update_available) })
			.setNegativeButton(R.string.karabox_update_later, null)
			.setPositiveButton(R.string.karabox_update_download) { _, _ -> download(manifest) }
			.create()
			.also { created -> created.setOnDismissListener { if (dialog == created) dialog = null } }
			.also { it.show() }
	}

	private fun download(manifest: ReleaseManifest) {
		if (_state.value.downloading) return
		// totalBytes starts at the manifest size, so progress has a denominator before the first
		// callback.
		_state.update { it.copy(downloading = true, downloadedBytes = 0L, totalBytes = manifest.size) }
		scope.launch {
			try {
				installFile = withContext(Dispatchers.IO) {
					client.downloadVerified(manifest) { downloaded, total ->
						_state.update { it.copy(downloadedBytes = downloaded, totalBytes = total) }
					}
				}
				// If no activity is resumed, installFile stays set and onActivityResumed starts
				// the install later.
				requestInstall()
			} catch (exception: Exception) {
				Timber.w("KaraboX Cinema download failed: %s", safeFailure(exception))
				showFailure(exception)
			} finally {
				_state.update { it.copy(downloading = false) }
			}
		}
	}

	private fun requestInstall() {
		val activity = resumed.get() ?: return
		val file = installFile ?: return
		try {
			// From API 26 the user must allow this app to install packages. Returning early keeps
			// installFile for the retry on resume.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !application.packageManager.canRequestPackageInstalls()) {
				awaitingInstallPermission = true
				try {
					activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${application.packageName}".toUri()))
				} catch (_: ActivityNotFoundException) {
					// Falls back to the general security settings when the per-app unknown-sources
					// screen cannot be opened.
					activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
				}
				return
			}
			// FileProvider needs this authority to match a provider declared for the app, and the
			// file must lie in one of its configured paths.
			val uri = FileProvider.getUriForFile(application, "${application.packageName}.updates", file)
			val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
				setDataAndType(uri, "application/vnd.android.package-archive")
				clipData = ClipData.newRawUri("KaraboX Cinema update", uri)
				addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			}
			try {
				activity.startActivity(intent)
			} catch (_: ActivityNotFoundException) {
				// Retries the same intent as ACTION_VIEW, keeping its URI, type and read grant.
				activity.startActivity(intent.setAction(Intent.ACTION_VIEW))
			}
			installFile = null
			awaitingInstallPermission = false
		} catch (exception: Exception) {
			installFile = null
			awaitingInstallPermission = false
			showFailure(UpdateFailure("installer", "System installer unavailable", exception))
		}
	}

	private fun showFailure(exception: Exception) {
		val detail = application.getString(R.string.karabox_update_failure_detail, safeFailure(exception))
		val activity = resumed.get()
		if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
			dialog = AlertDialog.Builder(activity)
				.setTitle(R.string.karabox_update_failed_title)
				.setMessage(detail)
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.also { created -> created.setOnDismissListener { if (dialog == created) dialog = null } }
				.also { it.show() }
		} else {
			Toast.makeText(application, detail, Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Turns an exception into short text for logs and dialogs. A SocketTimeoutException becomes
	 * the timeout string, and an unrecognised exception reduces to its class name, so its message
	 * is never shown.
	 */
	private fun safeFailure(exception: Exception) = when (exception) {
		is UpdateFailure -> "${exception.stage}: ${exception.message}"
		is SocketTimeoutException -> application.getString(R.string.karabox_update_timeout)
		is UnknownHostException -> application.getString(R.string.karabox_update_dns)
		is SSLException -> application.getString(R.string.karabox_update_tls)
		else -> exception.javaClass.simpleName
	}

	private fun toast(resource: Int) = Toast.makeText(application, resource, Toast.LENGTH_LONG).show()

	override fun onActivityResumed(activity: Activity) {
		resumed = WeakReference(activity)
		activity.window.decorView.post {
			// The posted block runs after the resume finishes and bails out if another activity
			// took over meanwhile.
			if (resumed.get() !== activity || activity.isFinishing || activity.isDestroyed) return@post
			if (installFile != null) {
				// Returning from the unknown-sources settings without granting permission drops the pending install
				if (awaitingInstallPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !application.packageManager.canRequestPackageInstalls()) {
					installFile = null
					awaitingInstallPermission = false
					return@post
				}
				requestInstall()
			}
		}
	}

	/**
	 * Pausing the current activity dismisses any open dialog, so update dialogs never outlive the
	 * activity they were shown on.
	 */
	override fun onActivityPaused(activity: Activity) {
		if (resumed.get() === activity) {
			resumed.clear()
			dialog?.dismiss()
			dialog = null
		}
	}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
	override fun onActivityStarted(activity: Activity) = Unit
	override fun onActivityStopped(activity: Activity) = Unit
	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
	override fun onActivityDestroyed(activity: Activity) = Unit
}
