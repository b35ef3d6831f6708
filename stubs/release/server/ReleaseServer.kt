// Stand-in for the release server at https://git.example (outside, a Gitea host): serves a release folder
// over HTTPS on this machine's port 443; the tests and the start reach it through a hosts file and a trust
// store (README). A missing file answers 404; a file named like the one asked for plus ".redirect" answers
// 302 with its text as Location.
package release.server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ReleaseServer(root: File, keyStore: File, password: CharArray) : AutoCloseable {
	private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
		val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
		val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
		httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
		createContext("/") { exchange ->
			val file = File(root, exchange.requestURI.path)
			val redirect = File(file.path + ".redirect")
			when {
				redirect.isFile -> exchange.responseHeaders.add("Location", redirect.readText().trim()).also { exchange.sendResponseHeaders(302, -1) }
				file.isFile -> exchange.sendResponseHeaders(200, file.length()).also { file.inputStream().use { it.copyTo(exchange.responseBody) } }
				else -> exchange.sendResponseHeaders(404, -1)
			}
			exchange.close()
		}
		start()
	}

	override fun close() = server.stop(0)
}
