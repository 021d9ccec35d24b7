/*
 * Tests the SSH-backed VPN against an sshd started once for the class on a free loopback port.
 * While connected, VpnManager sets a WebView proxy override whose first rule ends in the local
 * SOCKS port. The tests read that port back and send traffic through it, either through a java.net
 * SOCKS proxy or as raw bytes. connect is made blocking with a queue so each result reaches the
 * test thread.
 */
package com.fenbetia.wisrix

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import androidx.webkit.ProxyController
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.DataInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The VPN against a real sshd of the tests' own on loopback (scripts/sshd.sh). */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * Takes the text after the last colon of the first proxy rule, so a rule ending in :1080 gives
     * 1080. The override must be set, so this works only while connected.
     */
    private fun socksPort() = ProxyController.getInstance().override!!.proxyRules[0].substringAfterLast(':').toInt()

    private fun connect(vpn: VpnManager, p: VpnManager.Profile, secret: String): Boolean {
        val result = LinkedBlockingQueue<Boolean>()
        vpn.connect(p, secret) { ok, _ -> result.put(ok) }
        // Waits up to 30 seconds; on a timeout poll returns null and the !! fails the test.
        return result.poll(30, TimeUnit.SECONDS)!!
    }

    /** Opens the VPN form from the menu and types this sshd's host, port and user. */
    private fun MainActivity.vpnForm(): LinearLayout {
        menu("VPN")
        val form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as LinearLayout
        // The form's first three children are host, port and user; index 3 is the key checkbox and
        // index 4 the secret.
        listOf("127.0.0.1", "$port", "wisrixvpn").forEachIndexed { i, s -> (form.getChildAt(i) as EditText).setText(s) }
        return form
    }

    @Test
    fun formConnectsTunnelsThePageAndDisconnects() {
        // Port 0 lets the system pick a free port for the page server.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { b -> b.write("hello".toByteArray()) } }
        page.start()
        val a = Launch.start()
        (a.vpnForm().getChildAt(4) as EditText).setText("wisrix-vpn")
        press()
        await { a.vpn.isOn }
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort()))
        // The page's text arriving through the SOCKS port shows that traffic flows over the tunnel
        // to the target.
        assertEquals("hello", URL("http://127.0.0.1:${page.address.port}/").openConnection(proxy).getInputStream().reader().readText())
        page.stop(0)

        a.menu("VPN: wisrixvpn@127.0.0.1")
        a.menu("Disconnect VPN")
        await { !a.vpn.isOn }
        // Disconnecting removes the proxy override.
        assertNull(ProxyController.getInstance().override)
        // Reopening the form with the same host, port and user refills the secret that the
        // successful connect stored; Forget then deletes it.
        assertEquals("wisrix-vpn", (a.vpnForm().getChildAt(4) as EditText).text.toString())
        press(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(a.vpn.hasSecret("wisrixvpn@127.0.0.1:$port"))
    }

    @Test
    fun wrongPasswordFailsAndStoresNoSecret() {
        val vpn = VpnManager(RuntimeEnvironment.getApplication())
        val p = VpnManager.Profile("bad@127.0.0.1:$port", "bad", "127.0.0.1", port, "wisrixvpn", "password")
        // A refused login reports false and leaves no secret stored.
        assertFalse(connect(vpn, p, "wrong"))
        assertFalse(vpn.isOn)
        assertFalse(vpn.hasSecret(p.id))
    }

    @Test
    fun keyLoginStoresTheSecretAndAClosedPortGetsAFailureReply() {
        val vpn = VpnManager(RuntimeEnvironment.getApplication())
        val key = File("target/sshd/id_rsa").readText()
        val p = VpnManager.Profile("key@127.0.0.1:$port", "key", "127.0.0.1", port, "wisrixvpn", "key")
        assertTrue(connect(vpn, p, key))
        // A successful key login stores the key text under the profile id.
        assertEquals(key, vpn.secret(p.id))

        // Binding port 0 and closing the socket at once gives a port that nothing should be
        // listening on.
        val closed = ServerSocket(0).use { it.localPort }
        Socket("127.0.0.1", socksPort()).use { s ->
            s.soTimeout = 20_000
            val inp = DataInputStream(s.getInputStream())
            s.getOutputStream().write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also { inp.readFully(it) })
            // The port is sent as two bytes, high byte first, so 50000 goes as 195 then 80.
            s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (closed shr 8).toByte(), closed.toByte()))
            // The whole ten-byte reply must match, and readFully with the timeout fails the test
            // if fewer bytes arrive.
            assertArrayEquals(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0), ByteArray(10).also { inp.readFully(it) })
        }
        vpn.disconnect()
    }

    companion object {
        /**
         * Picked once per class, so the sshd script and every profile use the same port.
         */
        private val port = ServerSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startSshd() = server(port, "bash", "scripts/sshd.sh", "$port")
    }
}
