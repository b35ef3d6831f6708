/*
 * Inflates two generated bindings through a themed inflater and checks that their ids and texts
 * are bound. It then removes one required view and checks that bind fails with a
 * NullPointerException naming that view's full resource name.
 */
package org.daldano.androidtv.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.daldano.androidtv.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
	/**
	 * The theme wrapper lets the layouts resolve themed attributes when they are inflated outside
	 * an activity.
	 */
	private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_KaraboxTv))

	/**
	 * Each Robolectric test starts the application, which calls startKoin; stopping Koin after
	 * each test lets the next start succeed.
	 */
	@After fun tearDown() = stopKoin()

	@Test fun selectServerLayoutBindsEveryView() {
		val binding = FragmentSelectServerBinding.inflate(inflater)
		assertEquals(R.id.notifications, binding.notifications.id)
		assertEquals(binding.root, binding.karaboxConnect.parent)
		(binding.root as ViewGroup).removeView(binding.storedServers)
		// With the view removed, bind must throw and name it rather than bind the rest.
		val error = assertThrows(NullPointerException::class.java) { FragmentSelectServerBinding.bind(binding.root) }
		assertEquals("Missing required view with ID: ru.karahost.karaboxtv:id/stored_servers", error.message)
	}

	@Test fun serverAddLayoutBindsEveryView() {
		val binding = FragmentServerAddBinding.inflate(inflater)
		assertEquals(R.id.center, binding.center.id)
		assertEquals("Connect", binding.confirm.text.toString())
		binding.root.removeView(binding.center)
		val error = assertThrows(NullPointerException::class.java) { FragmentServerAddBinding.bind(binding.root) }
		assertEquals("Missing required view with ID: ru.karahost.karaboxtv:id/center", error.message)
	}
}
