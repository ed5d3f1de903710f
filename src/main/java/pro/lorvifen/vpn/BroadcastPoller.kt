package pro.lorvifen.vpn

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Pulls admin broadcasts from the server's HTTP side while no tunnel is up; a connected tunnel
 * delivers them itself through TunnelClient.
 */
class BroadcastPoller(
    private val canRun: () -> Boolean,
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String,
    private val onBroadcastUi: (title: String, message: String) -> Unit
) {

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()

    @Volatile
    private var running = false
    /**
     * Id of the newest message already shown, sent as since= so each message is shown once.
     */
    @Volatile
    private var lastId = 0L

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            worker.execute { poll() }
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    fun start() {
        running = true
        tick.run()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
        worker.shutdownNow()
    }

    private fun poll() {
        if (!running || !canRun()) return
        // A failed request or an answer that is not the expected JSON waits for the next poll.
        val messages = runCatching {
            val request = Request.Builder()
                .url("${baseUrlProvider()}/api/broadcasts?since=$lastId")
                .header("Authorization", "Bearer ${tokenProvider()}")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                JSONObject(response.body!!.string()).getJSONArray("messages")
            }
        }.getOrNull() ?: return
        for (i in 0 until messages.length()) {
            val item = messages.optJSONObject(i) ?: continue
            val id = item.optLong("id")
            if (id <= lastId) continue
            lastId = id
            // As in TunnelClient: a blank title falls back to the default, a blank message shows
            // nothing.
            val title = item.optString("title", "VPN Message").trim().ifBlank { "VPN Message" }
            val msg = item.optString("message", "").trim()
            if (msg.isNotBlank() && running) onBroadcastUi(title, msg)
        }
    }

    companion object {
        private const val POLL_INTERVAL_MS = 30_000L
    }
}
