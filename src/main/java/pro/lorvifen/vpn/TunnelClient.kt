/*
 * Wraps one OkHttp WebSocket that carries JSON control messages as text frames and raw IP packets
 * as binary frames. Once the socket opens, an auth message with the token is sent; the server's
 * auth_ok reply sets isAuthenticated, is parsed into an AuthConfig with defaults, and is passed to
 * onAuthOk. Until that reply, binary frames in both directions are dropped. The callbacks run on
 * OkHttp threads while sendPacket runs on the caller's reader thread, so ws and isAuthenticated
 * are volatile. close shuts down the client's dispatcher, so each session needs a new instance,
 * which startVpn creates.
 */
package pro.lorvifen.vpn

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class TunnelClient(
    private val serverUrl: String,
    private val token: String,
    private val onStatus: (String) -> Unit,
    private val onPacketFromServer: (ByteArray) -> Unit,
    private val onAuthOk: (AuthConfig) -> Unit,
    private val onBroadcastMessage: (title: String, message: String) -> Unit
) {

    data class AuthConfig(
        val clientIp: String,
        val serverIp: String,
        val mtu: Int,
        val dns: List<String>
    )

    /**
     * The client pings every 20 seconds; if a pong is missed, OkHttp fails the socket and
     * onFailure reports it.
     */
    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    @Volatile
    private var ws: WebSocket? = null
    @Volatile
    private var isAuthenticated = false

    fun connect() {
        val request = Request.Builder().url(serverUrl).build()
        ws = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    onStatus("transport connected")
                    val payload = JSONObject()
                        .put("type", "auth")
                        .put("token", token)
                        .toString()
                    // Auth is the first frame sent; nothing else flows until the server replies
                    // auth_ok.
                    webSocket.send(payload)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text that is not valid JSON is dropped silently.
                    val json = runCatching { JSONObject(text) }.getOrNull() ?: return
                    when (json.optString("type")) {
                        "auth_ok" -> {
                            // Set before onAuthOk, so packets arriving while the TUN is built
                            // reach onPacketFromServer and are dropped there while tunOut is null.
                            isAuthenticated = true
                            val authenticatedBy = json.optString("authenticated_by", "")
                            val clientIp = json.optString("client_ip", "10.24.0.2")
                            val dnsJson = json.optJSONArray("dns")
                            val dns = mutableListOf<String>()
                            if (dnsJson != null) {
                                for (i in 0 until dnsJson.length()) {
                                    dns.add(dnsJson.optString(i))
                                }
                            }
                            onAuthOk(
                                AuthConfig(
                                    clientIp = clientIp,
                                    serverIp = json.optString("server_ip", "10.24.0.1"),
                                    mtu = json.optInt("mtu", 1300),
                                    dns = if (dns.isEmpty()) listOf("1.1.1.1") else dns
                                )
                            )
                            // Reported after onAuthOk, so the TUN exists and emitStatus posts this
                            // to the notification.
                            if (authenticatedBy.isNotBlank()) {
                                onStatus("authenticated by $authenticatedBy | ip $clientIp")
                            } else {
                                onStatus("authenticated | ip $clientIp")
                            }
                        }

                        "error" -> onStatus("server error: ${json.optString("message", "unknown")}")
                        "admin_broadcast" -> {
                            // A blank or missing title falls back to "VPN Message"; a blank
                            // message suppresses the broadcast entirely.
                            val title = json.optString("title", "VPN Message").trim().ifBlank { "VPN Message" }
                            val msg = json.optString("message", "").trim()
                            if (msg.isNotBlank()) {
                                onBroadcastMessage(title, msg)
                            }
                        }
                        else -> onStatus("control: $text")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Binary frames received before auth_ok are discarded.
                    if (isAuthenticated) {
                        onPacketFromServer(bytes.toByteArray())
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Failures are only reported; there is no reconnect, and isAuthenticated stays
                    // as it was.
                    onStatus("connection failed: ${t.javaClass.simpleName}: ${t.message ?: "no message"}")
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    onStatus("closed: $code $reason")
                }
            }
        )
    }

    /**
     * size is the number of valid bytes in packet; only that prefix is sent as one binary frame.
     */
    fun sendPacket(packet: ByteArray, size: Int) {
        val socket = ws ?: return
        if (!isAuthenticated) return
        // The Boolean returned by send is ignored, so a packet is lost when the socket is closing
        // or its queue is full.
        socket.send(packet.toByteString(0, size))
    }

    fun close() {
        isAuthenticated = false
        // Code 1000 is a normal closure; isAuthenticated is cleared first so sendPacket stops
        // sending at once.
        ws?.close(1000, "user disconnect")
        ws = null
        // Shutting down the executor ends the client's threads, and evictAll closes idle pooled
        // connections.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
