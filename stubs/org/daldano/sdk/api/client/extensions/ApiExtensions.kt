// Stand-in for the media server SDK's API accessors (outside code), see ApiClient.
package org.daldano.sdk.api.client.extensions

import org.daldano.sdk.api.client.ApiClient
import org.daldano.sdk.api.client.ItemsApi
import org.daldano.sdk.api.client.UserViewsApi

val ApiClient.itemsApi get() = ItemsApi(this)
val ApiClient.userViewsApi get() = UserViewsApi(this)
