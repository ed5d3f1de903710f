/*
 * Runs a foreground VPN service that, when started with a server URL and token, opens a WebSocket
 * tunnel through TunnelClient and builds the TUN interface only after the server accepts the
 * token. A daemon thread reads outgoing packets from the TUN descriptor and hands them to the
 * tunnel, and binary frames from the tunnel are written back to the same descriptor. The nullable
 * fields are shared by the main thread, the reader thread and OkHttp's callback threads, and the
 * running flag tells the reader when to stop. teardownVpn clears everything before each new start
 * and on stop, revoke or destroy.
 */
package pro.lorvifen.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class MvpVpnService : VpnService() {

    private var tunnelClient: TunnelClient? = null
    /**
     * Null until establishTun succeeds; emitStatus and buildNotification treat a non-null value as
     * "connected".
     */
    private var tunInterface: ParcelFileDescriptor? = null
    private var tunIn: FileInputStream? = null
    private var tunOut: FileOutputStream? = null

    /**
     * Set by startVpn and cleared first by teardownVpn; read by the reader thread and by
     * emitStatus.
     */
    private val running = AtomicBoolean(false)
    private var tunReaderThread: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Promotes the service before any network work; the text shown comes from whether
                // a TUN exists, so here it is "Connecting...".
                startForeground(NOTIFICATION_ID, buildNotification("Starting VPN"))
                val serverUrl = intent?.getStringExtra(EXTRA_SERVER_URL).orEmpty()
                val token = intent?.getStringExtra(EXTRA_TOKEN).orEmpty()
                startVpn(serverUrl, token)
            }

            ACTION_STOP -> {
                stopVpn()
                stopSelf()
            }
        }
        // The system will not recreate the service after killing it, and an intent with no action
        // or an unknown one does nothing.
        return START_NOT_STICKY
    }

    private fun startVpn(serverUrl: String, token: String) {
        // Without both values no connection is attempted and the service shuts itself down.
        if (serverUrl.isBlank() || token.isBlank()) {
            stopVpn()
            stopSelf()
            return
        }

        // Replaces any previous session instead of leaking its client and TUN; it must run before
        // running is set, because teardown clears the flag.
        teardownVpn()
        running.set(true)

        tunnelClient = TunnelClient(
            serverUrl = serverUrl,
            token = token,
            onStatus = { statusText ->
                emitStatus(statusText)
            },
            onPacketFromServer = { packet ->
                try {
                    // Runs on an OkHttp thread; while tunOut is null (before the TUN exists or
                    // after teardown) the packet is dropped.
                    tunOut?.write(packet)
                } catch (_: Exception) {
                    emitStatus("tun write failed")
                }
            },
            onAuthOk = { authConfig ->
                establishTun(authConfig)
                startTunReader()
            },
            onBroadcastMessage = { title, message ->
                showPushNotification(title, message)
                emitStatus("update: [" + title + "] " + message)
            }
        )

        // Returns at once; establishTun and startTunReader run later from the auth_ok callback.
        tunnelClient?.connect()
    }

    private fun establishTun(authConfig: TunnelClient.AuthConfig) {
        // A second auth_ok in the same session does not build a second interface.
        if (tunInterface != null) return

        val builder = Builder()
            .setSession("Lorvifen VPN")
            .setMtu(authConfig.mtu)
            .addAddress(authConfig.clientIp, 24)
            // Full tunnel so traffic leaves via the server.
            .addRoute("0.0.0.0", 0)

        // Exclude this app from the tunnel.
        // VPN must keep running even when exclusion is not possible at this moment.
        runCatching { builder.addDisallowedApplication(packageName) }
            .onFailure { err ->
                if (err !is PackageManager.NameNotFoundException) {
                    // A missing package is ignored silently; any other failure only warns, and the
                    // tunnel still comes up.
                    emitStatus("warning: cannot exclude app from VPN")
                }
            }

        // Each server is added on its own, so one invalid address is skipped without dropping the
        // rest.
        authConfig.dns.forEach { dns ->
            runCatching { builder.addDnsServer(dns) }
        }

        // establish returns null when the app is not prepared for VPN; the exception below then
        // propagates out of the onAuthOk callback.
        tunInterface = builder.establish()
        val fd = tunInterface?.fileDescriptor ?: throw IllegalStateException("failed to establish TUN")

        // Both streams share one descriptor: reads yield packets the device sends, writes inject
        // packets it receives.
        tunIn = FileInputStream(fd)
        tunOut = FileOutputStream(fd)
        emitStatus("Connected")
    }

    private fun startTunReader() {
        // One reader per session; teardownVpn nulls the field so the next session can start its
        // own.
        if (tunReaderThread != null) return

        tunReaderThread = Thread {
            val buffer = ByteArray(4096)
            while (running.get()) {
                // tunIn is read again on every pass, so teardown nulling it ends the loop.
                val input = tunIn ?: break
                val size = try {
                    input.read(buffer)
                } catch (_: Exception) {
                    // A read error, such as after teardown closes the stream, ends the thread.
                    break
                }
                if (size > 0) {
                    // The buffer is reused on the next read; only the first size bytes are passed
                    // on.
                    tunnelClient?.sendPacket(buffer, size)
                }
            }
        }.apply {
            name = "vpn-tun-reader"
            // A daemon thread does not keep the process alive on its own.
            isDaemon = true
            start()
        }
    }

    private fun stopVpn() {
        teardownVpn()
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        sendBroadcast(
            Intent(ACTION_STATUS).setPackage(packageName).putExtra(EXTRA_STATUS, "Disconnected")
        )
    }

    private fun teardownVpn() {
        // Cleared first so the reader loop stops and late callbacks make emitStatus cancel the
        // notification instead of posting it.
        running.set(false)

        tunReaderThread?.interrupt()
        tunReaderThread = null

        // The client is closed before the streams so that fewer server packets arrive for a closed
        // descriptor.
        tunnelClient?.close()
        tunnelClient = null

        runCatching { tunIn?.close() }
        runCatching { tunOut?.close() }
        runCatching { tunInterface?.close() }

        tunIn = null
        tunOut = null
        tunInterface = null
    }

    override fun onDestroy() {
        // After ACTION_STOP this runs stopVpn again; every field is already null, so only the
        // cancel and the "Disconnected" broadcast repeat.
        stopVpn()
        super.onDestroy()
    }

    override fun onRevoke() {
        stopVpn()
        stopSelf()
        super.onRevoke()
    }

    private fun emitStatus(content: String) {
        val manager = getSystemService(NotificationManager::class.java)
        // Before the TUN exists, a status such as "transport connected" cancels the notification
        // rather than updating it.
        if (running.get() && tunInterface != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(content))
        } else {
            manager.cancel(NOTIFICATION_ID)
        }
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(Intent(ACTION_STATUS).setPackage(packageName).putExtra(EXTRA_STATUS, content))
    }

    private fun buildNotification(content: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN",
            NotificationManager.IMPORTANCE_LOW
        )
        // Creating a channel with an existing id does not duplicate it, so this runs on every
        // build.
        manager.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_app)
            .setContentTitle("lorvifen VPN Test")
            .setContentText(if (tunInterface != null) "VPN active" else "Connecting...")
            .setOngoing(true)

        // The stop action is offered only once connected; it delivers ACTION_STOP back to
        // onStartCommand.
        if (tunInterface != null) {
            val stopIntent = Intent(this, MvpVpnService::class.java).apply {
                action = ACTION_STOP
            }
            val stopPendingIntent = PendingIntent.getService(
                this,
                1001,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                0,
                "Отключиться",
                stopPendingIntent
            )
        }

        return builder.build()
    }

    private fun showPushNotification(title: String, message: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                PUSH_CHANNEL_ID,
                "VPN Messages",
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        val notification = NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_vpn_app)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The mask keeps the id non-negative (a time whose low bits are 0x80000005 gives 5); two
        // messages in the same millisecond share an id, and the later one replaces the earlier.
        val notificationId = (System.currentTimeMillis() and 0x7fffffff).toInt()
        // A failure to post is ignored, so a broadcast never breaks the tunnel callback.
        runCatching {
            manager.notify(notificationId, notification)
        }
    }

    companion object {
        /**
         * Public actions and extras form the contract for whoever starts the service and listens
         * for status.
         */
        const val ACTION_START = "pro.lorvifen.vpn.START"
        const val ACTION_STOP = "pro.lorvifen.vpn.STOP"
        const val ACTION_STATUS = "pro.lorvifen.vpn.STATUS"
        const val EXTRA_SERVER_URL = "server_url"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_STATUS = "status"

        private const val CHANNEL_ID = "vpn_mvp"
        private const val PUSH_CHANNEL_ID = "vpn_push"
        private const val NOTIFICATION_ID = 42
    }
}
