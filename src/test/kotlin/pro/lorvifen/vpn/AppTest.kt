package pro.lorvifen.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Phone
import stubs.ShadowVpnBuilder
import stubs.StandInServer

/** One test a job, driven through the stand-in phone against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private var server: StandInServer? = null

    @After fun stopServer() { server?.shutdown() }

    private fun serve(updateCode: Int = 0, apk: File? = null) =
        StandInServer(users = mapOf("alice" to "alice-token"), updateCode = updateCode, updateName = "0.0.15", apk = apk)
            .also { server = it }

    private fun Phone.log() = text(R.id.logsView)

    private fun Phone.fill(token: String = "alice-token") = apply {
        type(R.id.serverInput, "wss://test.vpn.example/vpn-ws")
        type(R.id.tokenInput, token)
    }

    private fun Phone.connect(token: String = "alice-token") = fill(token).apply { tap(R.id.connectButton) }

    private fun Phone.connected() = until { text(R.id.ipAddressView) == "IP: 10.24.0.2" }

    /** Lets the broadcast poller's next poll run. */
    private fun Phone.nextPoll(done: () -> Boolean = { false }): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        return until(3.0, done)
    }

    @Test
    fun launchShowsSavedValuesAndAsksForNotifications() {
        val first = Phone()
        assertEquals("wss://vpn.example/vpn-ws", first.text(R.id.serverInput))
        assertEquals("", first.text(R.id.tokenInput))
        assertEquals(listOf("Connected as: -", "IP: -", "-"), listOf(R.id.connectedAsView, R.id.ipAddressView, R.id.logsView).map(first::text))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first.activity).lastRequestedPermission.requestedPermissions.single())
        RuntimeEnvironment.getApplication().getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "wss://saved.example/vpn-ws").putString("token", "abcdefgh").commit()
        val next = Phone()
        assertEquals("wss://saved.example/vpn-ws", next.text(R.id.serverInput))
        assertEquals("abcdefgh", next.text(R.id.tokenInput))
    }

    @Test
    fun aboutShowsVersionServerAndToken() {
        val phone = Phone()
        phone.type(R.id.tokenInput, "abcdefgh")
        phone.menu(2)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.startsWith("Version: 0.0.14 (15)\nServer: wss://vpn.example/vpn-ws\nToken: abcdef...\n"))
        assertTrue(message.endsWith("Update URL: https://test.vpn.example/downloads/latest.json"))
    }

    @Test
    fun connectBuildsTheTunAndCarriesAPing() {
        serve()
        val phone = Phone().connect()
        assertTrue(phone.connected())
        assertEquals("Connected as: alice", phone.text(R.id.connectedAsView))
        val tun = ShadowVpnBuilder.last!!
        assertEquals(listOf("10.24.0.2/24", "0.0.0.0/0", "10.24.0.1", "1.1.1.1", "pro.lorvifen.vpn"), tun.addresses + tun.routes + tun.dns + tun.excluded)
        assertEquals(1300, tun.mtu)
        val reply = phone.ping()!!
        assertEquals(0, reply[20].toInt())
        assertArrayEquals(byteArrayOf(10, 24, 0, 1, 10, 24, 0, 2), reply.copyOfRange(12, 20))
        assertTrue(phone.statusNotification()!!.actions.any { it.title == "Отключиться" })
    }

    @Test
    fun failuresReachTheLog() {
        serve()
        val denied = Phone().apply { consent = false }.connect()
        assertFalse(denied.serviceRunning())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        val blank = Phone().connect(token = " ")
        assertFalse(blank.serviceRunning())
        val wrong = Phone().connect(token = "wrong")
        assertTrue(wrong.until { wrong.log() == "server error: invalid token" })
        val phone = Phone().connect()
        assertTrue(phone.connected())
        server!!.shutdown()
        assertTrue(phone.until { phone.log().startsWith("connection failed: ") })
    }

    @Test
    fun tunnelBroadcastShowsANotification() {
        serve()
        val phone = Phone().connect()
        assertTrue(phone.connected())
        server!!.broadcast("Maintenance", "at 22:00")
        assertTrue(phone.until { phone.log() == "update: [Maintenance] at 22:00" })
        assertTrue(phone.allNotifications().any { it.extras.getString("android.title") == "Maintenance" })
    }

    @Test
    fun disconnectButtonNotificationActionAndRevokeTearDown() {
        serve()
        val phone = Phone()
        for (disconnect in listOf({ phone.tap(R.id.disconnectButton) }, phone::notificationStop, phone::revoke)) {
            phone.connect()
            assertTrue(phone.connected())
            disconnect()
            assertTrue(phone.until { phone.text(R.id.connectedAsView) == "Connected as: -" })
            assertEquals("IP: -", phone.text(R.id.ipAddressView))
            assertNull(phone.statusNotification())
            assertFalse(phone.serviceRunning())
        }
        val statuses = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.filter { it.action == MvpVpnService.ACTION_STATUS }
        assertEquals(setOf("pro.lorvifen.vpn"), statuses.map { it.`package` }.toSet())
    }

    @Test
    fun pollerShowsBroadcastsWhileDisconnected() {
        serve().broadcast("Hello", "from admin")
        val phone = Phone().fill()
        assertTrue(phone.nextPoll { phone.log() == "update: [Hello] from admin" })
        assertTrue(phone.allNotifications().any { it.extras.getString("android.title") == "Hello" })
    }

    @Test
    fun pollerShowsEachBroadcastOnceAndNoneWhileConnected() {
        val server = serve()
        val phone = Phone().fill(token = "wrong")
        server.broadcast("One", "first")
        phone.nextPoll()
        assertEquals("-", phone.log())
        phone.type(R.id.tokenInput, "alice-token")
        assertTrue(phone.nextPoll { phone.log() == "update: [One] first" })
        server.broadcast("Two", "second")
        assertTrue(phone.nextPoll { phone.log().endsWith("[Two] second") })
        phone.nextPoll()
        assertEquals("update: [One] first\nupdate: [Two] second", phone.log())
        phone.connect()
        assertTrue(phone.connected())
        server.broadcast("Three", "third")
        phone.nextPoll()
        assertEquals(1, phone.log().split("\n").count { it == "update: [Three] third" })
    }

    @Test
    fun tunnelFallsBackToDefaultsAndDropsPacketsBeforeAuth() {
        val mock = MockWebServer()
        mock.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send(byteArrayOf(1).toByteString())
                webSocket.send("{\"type\":\"auth_ok\"}")
                webSocket.send(byteArrayOf(2).toByteString())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        val packets = LinkedBlockingQueue<Byte>()
        val configs = LinkedBlockingQueue<TunnelClient.AuthConfig>()
        val client = TunnelClient(mock.url("/vpn-ws").toString(), "t", {}, { packets.add(it[0]) }, { configs.add(it) }, { _, _ -> })
        client.connect()
        assertEquals(TunnelClient.AuthConfig("10.24.0.2", "10.24.0.1", 1300, listOf("1.1.1.1")), configs.poll(5, TimeUnit.SECONDS))
        assertEquals(2.toByte(), packets.poll(5, TimeUnit.SECONDS))
        assertTrue(packets.isEmpty())
        client.close()
        mock.shutdown()
    }

    @Test
    fun updateDownloadsTheApkAndStartsTheInstaller() {
        val apk = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        serve(updateCode = 16, apk = apk)
        val phone = Phone()
        phone.menu(1)
        assertTrue(phone.log(), phone.until { phone.log().contains("Установка обновления 0.0.15") })
        val saved = File(phone.activity.cacheDir, "updates/update.apk")
        assertArrayEquals(apk.readBytes(), saved.readBytes())
        val installer = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://pro.lorvifen.vpn.fileprovider/updates/update.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateSaysWhenThereIsNoneAndShowsErrors() {
        serve(updateCode = 15)
        val phone = Phone()
        phone.menu(1)
        assertTrue(phone.until { phone.log().contains("Нет обновлений") })
        server!!.shutdown()
        phone.menu(1)
        assertTrue(phone.until { phone.log().contains("Ошибка обновления: ConnectException") })
    }
}
