// Stand-in for the phone, which can't be had here: under Robolectric it launches MainActivity as
// the launcher does, answers the VPN consent dialog, hands the app's started intents to one
// MvpVpnService, lets broadcasts and posted work run, fires the status notification's action,
// revokes the VPN and plays the TUN device (ShadowVpnBuilder). PhoneHost takes a user's steps.
package stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowVpnService
import pro.lorvifen.vpn.MainActivity
import pro.lorvifen.vpn.MvpVpnService
import pro.lorvifen.vpn.R

/** What the service set on the TUN, and the phone's end of it. */
class Tun {
    var session = ""
    var mtu = 0
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dns = mutableListOf<String>()
    val excluded = mutableListOf<String>()
    lateinit var appEnd: SocketChannel
    lateinit var phoneEnd: SocketChannel
}

/** The TUN device: establish() gives a descriptor that reads and writes both ways. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    private val tun = Tun()

    @Implementation fun setSession(session: String) = builder.also { tun.session = session }
    @Implementation fun setMtu(mtu: Int) = builder.also { tun.mtu = mtu }
    @Implementation fun addAddress(address: String, prefix: Int) = builder.also { tun.addresses += "$address/$prefix" }
    @Implementation fun addRoute(address: String, prefix: Int) = builder.also { tun.routes += "$address/$prefix" }
    @Implementation fun addDnsServer(address: String) = builder.also { tun.dns += address }
    @Implementation fun addDisallowedApplication(pkg: String) = builder.also { tun.excluded += pkg }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        tun.appEnd = SocketChannel.open(listener.localAddress)
        tun.phoneEnd = listener.accept().apply { configureBlocking(false) }
        listener.close()
        last = tun
        val fd = tun.appEnd.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(tun.appEnd)
        return ParcelFileDescriptor(fd as FileDescriptor)
    }

    companion object {
        @JvmStatic var last: Tun? = null
    }
}

class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val seen = mutableSetOf<Notification>()
    private var service: ServiceController<MvpVpnService>? = null
    private var startId = 0
    /** The user's answer to the VPN consent dialog. */
    var consent = true
    val activity: MainActivity

    init {
        ShadowVpnService.setPrepareResult(Intent(CONSENT))
        activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup().get()
        settle()
    }

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    fun type(id: Int, text: String) = activity.findViewById<TextView>(id).setText(text)
    fun tap(id: Int) = activity.findViewById<TextView>(id).performClick().also { settle() }

    fun menu(item: Int) {
        tap(R.id.menuButton)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        settle()
    }

    /** Runs posted work and plays the system's part until nothing is left to hand on. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var moved = false
            val asked = shadowOf(activity).peekNextStartedActivityForResult()
            if (asked?.intent?.action == CONSENT) {
                shadowOf(activity).nextStartedActivityForResult
                if (consent) ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(asked.intent, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                moved = true
            }
            shadowOf(app).nextStartedService?.let { intent ->
                val controller = service ?: Robolectric.buildService(MvpVpnService::class.java, intent).create()
                service = controller.withIntent(intent).startCommand(0, ++startId)
                moved = true
            }
            if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                service?.destroy()
                service = null
                moved = true
            }
        } while (moved)
    }

    /** Lets real time pass, with the main looper's clock, until done() or the timeout. */
    fun until(seconds: Double = 10.0, done: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!done()) {
            if (System.nanoTime() > end) return false
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            settle()
        }
        return true
    }

    fun serviceRunning() = service != null
    fun statusNotification(): Notification? = notifications.getNotification(42)
    fun allNotifications(): List<Notification> = notifications.allNotifications

    fun notificationStop() {
        statusNotification()!!.actions.first { it.title == "Отключиться" }.actionIntent.send()
        settle()
    }

    fun revoke() {
        service!!.get().onRevoke()
        settle()
    }

    /** Writes an ICMP echo request to 10.24.0.1 into the TUN; returns the packet that comes back. */
    fun ping(): ByteArray? {
        val tun = ShadowVpnBuilder.last ?: return null
        val request = ByteArray(36)
        byteArrayOf(0x45, 0, 0, 36, 0, 1, 0, 0, 64, 1).copyInto(request)
        InetAddress.getByName(tun.addresses.first().substringBefore('/')).address.copyInto(request, 12)
        byteArrayOf(10, 24, 0, 1).copyInto(request, 16)
        byteArrayOf(8, 0, 0, 0, 0x12, 0x34, 0, 1).copyInto(request, 20)
        setChecksum(request, 0, 10, 20)
        setChecksum(request, 20, 22)
        tun.phoneEnd.write(ByteBuffer.wrap(request))
        val reply = ByteBuffer.allocate(4096)
        if (!until(5.0) { tun.phoneEnd.read(reply) > 0 }) return null
        return reply.array().copyOf(reply.position())
    }

    fun screen() = buildString {
        appendLine("server: ${text(R.id.serverInput)} | token: ${text(R.id.tokenInput)}")
        appendLine(text(R.id.connectedAsView))
        appendLine(text(R.id.ipAddressView))
        appendLine("log: ${text(R.id.logsView).replace("\n", "\n     ")}")
        allNotifications().filter { seen.add(it) }.forEach {
            appendLine("notification: ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            appendLine("dialog: ${it.findViewById<TextView>(android.R.id.message)?.text}")
            it.dismiss()
        }
        shadowOf(app).nextStartedActivity?.takeIf { it.action != CONSENT }?.let { appendLine("started: $it") }
    }

    companion object {
        const val CONSENT = "stubs.VPN_CONSENT"
    }
}

/** Starts the app on the stand-in phone and takes the user's steps from -Dsteps, `;` between. */
@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @Test
    fun run() {
        val phone = Phone()
        print(phone.screen())
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            val words = step.split(' ', limit = 3)
            val view = { R.id::class.java.getField(words[1]).getInt(null) }
            when (words[0]) {
                "type" -> phone.type(view(), words.getOrElse(2) { "" })
                "tap" -> phone.tap(view())
                "menu" -> phone.menu(words[1].toInt())
                "wait" -> phone.until(words[1].toDouble())
                "deny" -> phone.consent = false
                "ping" -> println(phone.ping()?.let { "reply: ${it.size} bytes, ICMP type ${it[20]}" } ?: "no reply")
                "notification-stop" -> phone.notificationStop()
                "revoke" -> phone.revoke()
                else -> println("unknown step")
            }
            print(phone.screen())
        }
    }
}
