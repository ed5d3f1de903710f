// Stand-in for the VPN server, which can't be had here; not the real server. It serves TLS for
// test.vpn.example on 127.0.0.1: the tunnel protocol of TunnelClient at /vpn-ws (answering ICMP
// echo requests), admin broadcasts typed on stdin as `Title | message`, and an update offer.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** Clients trust the certificate kept here (javax.net.ssl.trustStore, password changeit). */
const val TRUST_STORE = "target/stand-in-trust.p12"

class StandInServer(
    port: Int = 443,
    private val users: Map<String, String>,
    private val updateCode: Int = 0,
    private val updateName: String = "",
    private val apk: File? = null
) {
    private val server = MockWebServer()
    /** Authenticated sockets and the last byte of the address each one leases. */
    private val leases = ConcurrentHashMap<WebSocket, Int>()
    private val broadcasts = CopyOnWriteArrayList<JSONObject>()

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        val file = File(TRUST_STORE)
        if (file.exists()) {
            file.inputStream().use { keys.load(it, password) }
        } else {
            val cert = HeldCertificate.Builder().addSubjectAlternativeName("test.vpn.example").build()
            keys.load(null, null)
            keys.setKeyEntry("stand-in", cert.keyPair.private, password, arrayOf(cert.certificate))
            file.parentFile.mkdirs()
            file.outputStream().use { keys.store(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/vpn-ws" -> MockResponse().withWebSocketUpgrade(Session())
            "/api/broadcasts" -> {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                if (token !in users.values) return MockResponse().setResponseCode(401)
                val since = url.queryParameter("since")?.toLongOrNull() ?: 0
                json(JSONObject().put("messages", JSONArray(broadcasts.filter { it.getLong("id") > since })))
            }
            "/downloads/latest.json" -> json(
                JSONObject().put("version_code", updateCode).put("version_name", updateName)
                    .put("apk_url", "https://test.vpn.example:${server.port}/downloads/${apk?.name}")
            )
            "/downloads/${apk?.name}" -> MockResponse().setBody(Buffer().write(apk!!.readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** Sends an admin broadcast to every authenticated socket and keeps it for the pollers. */
    fun broadcast(title: String, message: String) {
        val sent = JSONObject().put("type", "admin_broadcast").put("title", title).put("message", message)
        broadcasts += JSONObject().put("id", broadcasts.size + 1).put("title", title).put("message", message)
        leases.keys.forEach { it.send(sent.toString()) }
    }

    fun shutdown() = server.shutdown()

    private inner class Session : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (leases.containsKey(webSocket)) return
            val auth = runCatching { JSONObject(text) }.getOrNull()
            val login = users.entries.firstOrNull { auth?.optString("type") == "auth" && it.value == auth.optString("token") }?.key
            if (login == null) {
                webSocket.send(JSONObject().put("type", "error").put("message", "invalid token").toString())
                webSocket.close(1008, "invalid token")
                return
            }
            val host = synchronized(leases) { (2..254).first { it !in leases.values }.also { leases[webSocket] = it } }
            webSocket.send(
                JSONObject().put("type", "auth_ok").put("authenticated_by", login)
                    .put("client_ip", "10.24.0.$host").put("server_ip", "10.24.0.1").put("mtu", 1300)
                    .put("dns", JSONArray(listOf("10.24.0.1", "1.1.1.1"))).toString()
            )
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (leases.containsKey(webSocket)) echoReply(bytes.toByteArray())?.let { webSocket.send(it.toByteString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            leases.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            leases.remove(webSocket)
        }
    }
}

/** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
fun echoReply(packet: ByteArray): ByteArray? {
    val ihl = (packet[0].toInt() and 0x0f) * 4
    if (packet.size < 28 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 1 || packet[ihl].toInt() != 8) return null
    val reply = packet.copyOf()
    packet.copyInto(reply, 12, 16, 20)
    packet.copyInto(reply, 16, 12, 16)
    reply[ihl] = 0
    setChecksum(reply, ihl, ihl + 2)
    return reply
}

/** Writes the internet checksum of packet[from until end] at packet[at]. */
fun setChecksum(packet: ByteArray, from: Int, at: Int, end: Int = packet.size) {
    packet[at] = 0
    packet[at + 1] = 0
    var sum = 0
    for (i in from until end step 2) {
        sum += (packet[i].toInt() and 0xff shl 8) + if (i + 1 < end) packet[i + 1].toInt() and 0xff else 0
    }
    while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
    packet[at] = (sum.inv() shr 8).toByte()
    packet[at + 1] = sum.inv().toByte()
}

/** `--port N --user login:token (repeatable) --update-code N --update-name NAME --apk FILE`. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).groupBy({ it[0] }, { it[1] })
    val server = StandInServer(
        port = options["--port"]?.last()?.toInt() ?: 443,
        users = options["--user"].orEmpty().associate { it.substringBefore(':') to it.substringAfter(':') },
        updateCode = options["--update-code"]?.last()?.toInt() ?: 0,
        updateName = options["--update-name"]?.last().orEmpty(),
        apk = options["--apk"]?.last()?.let(::File)
    )
    println("stand-in server on 127.0.0.1, users ${options["--user"].orEmpty()}; type `Title | message` to broadcast")
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach {
        server.broadcast(it.substringBefore('|').trim(), it.substringAfter('|', "").trim())
    }
    server.shutdown()
}
