// The stand-in for the servers the app talks to (a plain stand-in; no real backend): the routing
// that sends every http(s) connection the app opens (java.net.URL.openConnection, which
// HttpURLConnection users and Ktor's Android engine go through) to the stand-in server on
// 127.0.0.1, keeping path and query. The original host is dropped and never shown.
package de.pridaren.werkself.mobile.android.standin

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.security.Permission
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection

/**
 * Installs a [URLStreamHandlerFactory] once per JVM and points it at a stand-in server.
 *
 * The factory can be set only once per JVM, while Robolectric loads this class once per sandbox;
 * so the current server's port lives in a system property (the one holder every class loader
 * shares), and only the first [install] sets the factory. Install it before the app creates any
 * http(s) URL: a URL made earlier keeps the JDK's own handler.
 */
object Routing {
    private const val PORT_PROPERTY = "werkself.standin.port"
    private const val INSTALLED_PROPERTY = "werkself.standin.routing"

    /** A lock shared by every class loader: a JDK class. */
    private val lock = URLStreamHandlerFactory::class.java

    /** The port connections go to now; null when no server is routed to. */
    val currentPort: Int? get() = System.getProperty(PORT_PROPERTY)?.toIntOrNull()

    /** Routes every http(s) connection opened from now on to [server] (installing the factory once). */
    fun install(server: StandInServer) {
        synchronized(lock) {
            if (System.getProperty(INSTALLED_PROPERTY) == null) {
                // Made before the factory exists, so they carry the JDK's own http(s) handlers, which
                // the loopback connections (and those made while no server is routed to) are opened with.
                val loopback = URL("http://127.0.0.1/")
                URL.setURLStreamHandlerFactory(Factory(loopback, URL("https://127.0.0.1/")))
                System.setProperty(INSTALLED_PROPERTY, "installed")
            }
        }
        routeTo(server)
    }

    /** Points the routing at [server]; with null, only connections to 127.0.0.1 go where they name, others fail with an IOException. */
    fun routeTo(server: StandInServer?) {
        if (server == null) System.clearProperty(PORT_PROPERTY)
        else System.setProperty(PORT_PROPERTY, server.port.toString())
    }

    private class Factory(private val loopback: URL, private val secureLoopback: URL) : URLStreamHandlerFactory {
        /** Null for other schemes (file:, jar:, ...): the JDK's handlers keep serving them. */
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            when (protocol.lowercase()) {
                "http" -> Handler(loopback, loopback, secure = false)
                "https" -> Handler(loopback, secureLoopback, secure = true)
                else -> null
            }
    }

    private class Handler(private val loopback: URL, private val own: URL, private val secure: Boolean) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = open(u)

        override fun openConnection(u: URL, p: Proxy?): URLConnection = open(u)

        override fun getDefaultPort(): Int = if (secure) 443 else 80

        /** No name look-ups: the hosts are never reached (URL.equals and hashCode ask for this). */
        override fun getHostAddress(u: URL): InetAddress? = null

        /**
         * Compares host names only, ignoring case, whereas the JDK's default first compares the
         * hosts' resolved addresses.
         */
        override fun hostsEqual(u1: URL, u2: URL): Boolean = u1.host.equals(u2.host, ignoreCase = true)

        private fun open(u: URL): URLConnection {
            // No server routed to (stopped, or turned off by the launcher): a test's own server on
            // 127.0.0.1 is reached through the JDK's handler of the scheme; the app's hosts are not.
            val port = System.getProperty(PORT_PROPERTY)?.toIntOrNull()
                ?: if (u.host == "127.0.0.1") return URL(own, u.toExternalForm()).openConnection()
                else throw IOException("no stand-in server is running")
            val pathAndQuery = u.file.ifEmpty { "/" }
            // A network-path reference: the loopback URL's scheme and handler, the server's port.
            val target = URL(loopback, "//127.0.0.1:$port$pathAndQuery")
            val connection = target.openConnection(Proxy.NO_PROXY) as HttpURLConnection
            return if (secure) ForwardingHttpsConnection(u, connection) else connection
        }
    }
}

/**
 * An [HttpsURLConnection] for [url] (what the app casts to) that delegates to a plain
 * [HttpURLConnection] to the stand-in server. There is no TLS: cipher suite and certificates are
 * placeholders. As on Android, writing a body needs no `doOutput = true` first.
 */
private class ForwardingHttpsConnection(url: URL, private val target: HttpURLConnection) : HttpsURLConnection(url) {
    override fun connect() {
        target.connect()
        connected = true
    }

    override fun disconnect() = target.disconnect()
    override fun usingProxy(): Boolean = false

    /**
     * Always this fixed suite, whereas a real HttpsURLConnection reports the suite its TLS
     * handshake agreed on.
     */
    override fun getCipherSuite(): String = "TLS_AES_128_GCM_SHA256"
    override fun getLocalCertificates(): Array<Certificate>? = null
    /**
     * Always empty, whereas a real HttpsURLConnection returns the server's certificate chain or
     * throws SSLPeerUnverifiedException when the peer was not verified.
     */
    override fun getServerCertificates(): Array<Certificate> = emptyArray()

    override fun setRequestMethod(method: String) { target.requestMethod = method }
    override fun getRequestMethod(): String = target.requestMethod
    override fun setDoOutput(dooutput: Boolean) { target.doOutput = dooutput }
    override fun getDoOutput(): Boolean = target.doOutput
    override fun setDoInput(doinput: Boolean) { target.doInput = doinput }
    override fun getDoInput(): Boolean = target.doInput
    override fun setUseCaches(usecaches: Boolean) { target.useCaches = usecaches }
    override fun getUseCaches(): Boolean = target.useCaches
    override fun setAllowUserInteraction(allowuserinteraction: Boolean) {
        target.allowUserInteraction = allowuserinteraction
    }
    override fun getAllowUserInteraction(): Boolean = target.allowUserInteraction
    override fun setIfModifiedSince(ifmodifiedsince: Long) { target.ifModifiedSince = ifmodifiedsince }
    override fun getIfModifiedSince(): Long = target.ifModifiedSince
    override fun setConnectTimeout(timeout: Int) { target.connectTimeout = timeout }
    override fun getConnectTimeout(): Int = target.connectTimeout
    override fun setReadTimeout(timeout: Int) { target.readTimeout = timeout }
    override fun getReadTimeout(): Int = target.readTimeout
    override fun setInstanceFollowRedirects(followRedirects: Boolean) {
        target.instanceFollowRedirects = followRedirects
    }
    override fun getInstanceFollowRedirects(): Boolean = target.instanceFollowRedirects
    override fun setFixedLengthStreamingMode(contentLength: Int) = target.setFixedLengthStreamingMode(contentLength)
    override fun setFixedLengthStreamingMode(contentLength: Long) = target.setFixedLengthStreamingMode(contentLength)
    override fun setChunkedStreamingMode(chunklen: Int) = target.setChunkedStreamingMode(chunklen)

    override fun setRequestProperty(key: String, value: String?) = target.setRequestProperty(key, value)
    override fun addRequestProperty(key: String, value: String?) = target.addRequestProperty(key, value)
    override fun getRequestProperty(key: String?): String? = target.getRequestProperty(key)
    override fun getRequestProperties(): Map<String, List<String>> = target.requestProperties

    override fun getOutputStream(): OutputStream {
        // Android's connection lets a body be written without doOutput; the JDK's wants it set
        // (and refuses to change it once connected, when writing fails either way).
        if (!target.doOutput) runCatching { target.doOutput = true }
        return target.outputStream
    }

    override fun getInputStream(): InputStream = target.inputStream
    override fun getErrorStream(): InputStream? = target.errorStream
    override fun getResponseCode(): Int = target.responseCode
    override fun getResponseMessage(): String? = target.responseMessage

    override fun getHeaderField(name: String?): String? = target.getHeaderField(name)
    override fun getHeaderField(n: Int): String? = target.getHeaderField(n)
    override fun getHeaderFieldKey(n: Int): String? = target.getHeaderFieldKey(n)
    override fun getHeaderFields(): Map<String?, List<String>> = target.headerFields
    override fun getHeaderFieldInt(name: String?, default: Int): Int = target.getHeaderFieldInt(name, default)
    override fun getHeaderFieldLong(name: String?, default: Long): Long = target.getHeaderFieldLong(name, default)
    override fun getHeaderFieldDate(name: String?, default: Long): Long = target.getHeaderFieldDate(name, default)
    override fun getContentType(): String? = target.contentType
    override fun getContentLength(): Int = target.contentLength
    override fun getContentLengthLong(): Long = target.contentLengthLong
    override fun getContentEncoding(): String? = target.contentEncoding
    override fun getDate(): Long = target.date
    override fun getExpiration(): Long = target.expiration
    override fun getLastModified(): Long = target.lastModified
    override fun getContent(): Any? = target.content
    override fun getContent(classes: Array<out Class<*>>?): Any? = target.getContent(classes)
    override fun getPermission(): Permission? = target.permission
}
