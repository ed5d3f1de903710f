package pro.lorvifen.vpn

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsDefaults() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("wss://vpn.example/vpn-ws", activity.findViewById<EditText>(R.id.serverInput).text.toString())
    }
}
