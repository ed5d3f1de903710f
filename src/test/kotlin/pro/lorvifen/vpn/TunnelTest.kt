package pro.lorvifen.vpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone
import stubs.ShadowVpnBuilder
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val server = StandInServer(users = mapOf("alice" to "alice-token"))

    @After fun stopServer() = server.shutdown()

    private fun connect(token: String = "alice-token") = Phone().apply {
        type(R.id.serverInput, "wss://test.vpn.example/vpn-ws")
        type(R.id.tokenInput, token)
        tap(R.id.connectButton)
    }

    @Test
    fun connectsAndPings() {
        val phone = connect()
        assertTrue(phone.until { phone.text(R.id.ipAddressView) == "IP: 10.24.0.2" })
        assertEquals("Connected as: alice", phone.text(R.id.connectedAsView))
        val tun = ShadowVpnBuilder.last!!
        assertEquals(listOf("10.24.0.2/24"), tun.addresses)
        assertEquals(1300, tun.mtu)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("10.24.0.1", "1.1.1.1"), tun.dns)
        assertEquals(listOf("pro.lorvifen.vpn"), tun.excluded)
        val reply = phone.ping()!!
        assertEquals(0, reply[20].toInt())
        server.shutdown()
        assertTrue(phone.until { phone.text(R.id.logsView).contains("connection failed") })
        println(phone.screen())
    }
}
