/*
 * Runs the app's single screen: it saves the server URL and token, gets VPN consent, and starts or
 * stops MvpVpnService through intents. Status text from the service arrives as a broadcast and is
 * parsed to update the connection flag and labels, then filtered into an on-screen log. A
 * BroadcastPoller builds an HTTP base from the server field and, while the connection flag is
 * false, turns fetched messages into notifications. UpdateManager is driven from the overflow
 * menu. The receiver and poller are started in onCreate and released in onDestroy.
 */
package pro.lorvifen.vpn

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    private val prefs: SharedPreferences by lazy { getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE) }
    @Volatile private var vpnConnected = false

    private lateinit var serverInput: EditText
    private lateinit var tokenInput: EditText
    private lateinit var connectedAsView: TextView
    private lateinit var ipAddressView: TextView
    private lateinit var logsView: TextView
    private lateinit var broadcastPoller: BroadcastPoller

    private lateinit var updateManager: UpdateManager

    /**
     * Ignores any intent whose action is not the service's status action. A missing extra becomes
     * an empty string, which matches no branch in handleStatusMessage and is not logged.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == MvpVpnService.ACTION_STATUS) {
                val msg = intent.getStringExtra(MvpVpnService.EXTRA_STATUS) ?: ""
                handleStatusMessage(msg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        serverInput = findViewById(R.id.serverInput)
        tokenInput = findViewById(R.id.tokenInput)
        connectedAsView = findViewById(R.id.connectedAsView)
        ipAddressView = findViewById(R.id.ipAddressView)
        logsView = findViewById(R.id.logsView)
        // The lambdas read the input fields each time they run, so edits to server or token apply
        // to the next poll without restarting the poller.
        broadcastPoller = BroadcastPoller(
            canRun = { !vpnConnected },
            baseUrlProvider = { resolveHttpBaseUrl(serverInput.text.toString().trim()) },
            tokenProvider = { tokenInput.text.toString().trim() },
            onBroadcastUi = { title, text ->
                runOnUiThread {
                    showBroadcastPush(title, text)
                    appendLog("update: [$title] $text")
                }
            }
        )
        updateManager = UpdateManager(
            this,
            onStatus = { msg ->
                runOnUiThread {
                    // Only messages that isUpdateMessage accepts reach the log; other updater
                    // status text is dropped.
                    if (isUpdateMessage(msg)) appendLog(msg)
                }
            }
        )

        serverInput.hint = "wss://vpn.example/vpn-ws"
        serverInput.setText(prefs.getString("server_url", "wss://vpn.example/vpn-ws"))
        tokenInput.setText(prefs.getString("token", ""))

        findViewById<Button>(R.id.connectButton).setOnClickListener {
            // prepare returns an intent only while the user has not yet granted VPN consent. In
            // that case startVpn waits for onActivityResult with request code 1001.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                startActivityForResult(intent, 1001)
            } else {
                startVpn()
            }
        }

        findViewById<Button>(R.id.disconnectButton).setOnClickListener {
            startService(Intent(this, MvpVpnService::class.java).setAction(MvpVpnService.ACTION_STOP))
        }

        findViewById<Button>(R.id.menuButton).setOnClickListener {
            val popup = PopupMenu(this, it)
            popup.menu.add(0, 1, 0, "Проверить обновления")
            popup.menu.add(0, 2, 1, "О приложении")
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> updateManager.checkAndInstall()
                    2 -> showAboutDialog()
                }
                true
            }
            popup.show()
        }

        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter(MvpVpnService.ACTION_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        maybeRequestNotificationsPermission()
        broadcastPoller.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined consent dialog returns a result other than RESULT_OK, so nothing is started.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) startVpn()
    }

    private fun startVpn() {
        val server = serverInput.text.toString().trim()
        val token = tokenInput.text.toString().trim()
        // The values are saved before the service starts, so the next onCreate fills the fields
        // with the last values used.
        prefs.edit().putString("server_url", server).putString("token", token).apply()
        val intent = Intent(this, MvpVpnService::class.java)
            .setAction(MvpVpnService.ACTION_START)
            .putExtra(MvpVpnService.EXTRA_SERVER_URL, server)
            .putExtra(MvpVpnService.EXTRA_TOKEN, token)
        // The service must call startForeground shortly after this call, or Android stops it.
        startForegroundService(intent)
    }

    private fun handleStatusMessage(msg: String) {
        val low = msg.lowercase()
        if (low.startsWith("authenticated by ")) {
            vpnConnected = true
            val login = msg.substringAfter("authenticated by ").substringBefore("|").trim()
            val ip = if (msg.contains("| ip ")) msg.substringAfter("| ip ").trim() else "-"
            connectedAsView.text = "Connected as: $login"
            ipAddressView.text = "IP: $ip"
            return
        } else if (low.contains("disconnected")) {
            vpnConnected = false
            connectedAsView.text = "Connected as: -"
            ipAddressView.text = "IP: -"
        }
        // Failures and closes clear the flag without touching the labels, so polling can resume.
        if (low.contains("failed") || low.startsWith("closed:")) vpnConnected = false
        if (isErrorMessage(msg) || isUpdateMessage(msg)) appendLog(msg)
    }

    private fun isErrorMessage(msg: String): Boolean {
        val low = msg.lowercase()
        return low.contains("error") || low.contains("failed")
    }

    private fun isUpdateMessage(msg: String): Boolean {
        val low = msg.lowercase()
        // Matches either the Cyrillic stem or "update", case-insensitively.
        return low.contains("обнов") || low.contains("update")
    }

    private fun appendLog(msg: String) {
        // A view holding only "-" counts as empty and is replaced rather than appended to.
        if (logsView.text == "-") logsView.text = msg else logsView.append("\n$msg")
    }

    override fun onDestroy() {
        // Stopping the poller and unregistering the receiver mirror the start and register calls
        // in onCreate.
        broadcastPoller.stop()
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }

    private fun showAboutDialog() {
        // API 33 and later need the PackageInfoFlags overload; older releases use the int-flag
        // form.
        val pkg: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkg.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            pkg.versionCode.toString()
        }
        val versionName = pkg.versionName ?: "unknown"
        val server = serverInput.text.toString().trim()
        val token = tokenInput.text.toString().trim()

        val details = """
            Version: $versionName ($versionCode)
            Server: $server
            Token: ${if (token.isBlank()) "not set" else token.take(6) + "..."}
            Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})
            Update URL: ${BuildConfig.UPDATE_JSON_URL}
        """.trimIndent()

        AlertDialog.Builder(this)
            .setTitle("О приложении")
            .setMessage(details)
            .setPositiveButton("OK", null)
            .show()
    }

    // Derives the HTTP base URL from the WebSocket server URL
    private fun resolveHttpBaseUrl(serverUrl: String): String {
        val raw = serverUrl.trim().ifBlank { "wss://vpn.example/vpn-ws" }
        val withScheme = raw.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")
        return withScheme.substringBefore("/vpn-ws").trimEnd('/')
    }

    private fun showBroadcastPush(title: String, message: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same ID does not duplicate it, so
        // calling this for every message is fine.
        nm.createNotificationChannel(
            NotificationChannel("vpn_broadcast_pull", "VPN Broadcasts", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = NotificationCompat.Builder(this, "vpn_broadcast_pull")
            .setContentTitle(if (title.isBlank()) "VPN Message" else title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_vpn_app)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Masking the time to 31 bits makes the ID a non-negative Int, so each message usually
        // gets a new notification instead of replacing the previous one.
        nm.notify((System.currentTimeMillis() and 0x7fffffff).toInt(), notification)
    }

    private fun maybeRequestNotificationsPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    companion object {
        private const val REQUEST_NOTIFICATIONS = 2001
    }
}
