package com.fenbetia.wisrix

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-app SSH "VPN" via WebView proxy.
 *
 *   - Secrets (password / key PEM) live in EncryptedSharedPreferences.
 *   - Each Profile is handed to connect().
 *   - connect(): JSch session → local SOCKS5 ServerSocket on loopback with an
 *     OS-assigned port → each accepted socket is handled on its own thread,
 *     bridging the SOCKS5 stream to a JSch direct-tcpip channel.
 *   - Once the local listener is up, ProxyController.setProxyOverride()
 *     points androidx-webkit WebView at socks5://127.0.0.1:<port>.
 *   - disconnect(): clearProxyOverride, close ServerSocket, kill JSch.
 *
 * The secret is stored after a successful connect.
 */
class VpnManager(ctx: Context) {

    /** SSH profile, credentials excluded — those live encrypted, keyed by [id]. */
    data class Profile(
        val id: String,
        val label: String,
        val host: String,
        val port: Int,
        val user: String,
        val authType: String, // "key" selects key auth, anything else a password
    )

    private val app: Context = ctx.applicationContext
    private val secrets: SharedPreferences = run {
        val mk = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            app, "wisrix_vpn", mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private var session: Session? = null
    private var socks: ServerSocket? = null

    /** id of the profile currently tunnelled, or null. */
    @Volatile var activeId: String? = null
        private set
    /** human label of the active tunnel. */
    @Volatile var activeLabel: String? = null
        private set
    val isOn: Boolean get() = activeId != null

    // ---- secret storage -----------------------------------------------------
    fun hasSecret(id: String): Boolean =
        !secrets.getString(id, null).isNullOrEmpty()
    private fun saveSecret(id: String, secret: String) {
        secrets.edit().putString(id, secret).apply()
    }
    fun secret(id: String): String? = secrets.getString(id, null)
    fun forgetSecret(id: String) = secrets.edit().remove(id).apply()

    // ---- connect ------------------------------------------------------------
    fun connect(p: Profile, secret: String, cb: (ok: Boolean, err: String?) -> Unit) {
        Thread {
            try {
                closeAll() // clean slate
                val jsch = JSch()
                if (p.authType == "key") jsch.addIdentity(p.id, secret.toByteArray(Charsets.UTF_8), null, null)
                val sess = jsch.getSession(p.user, p.host, if (p.port > 0) p.port else 22).apply {
                    if (p.authType != "key") setPassword(secret)
                    setConfig(Properties().apply {
                        put("StrictHostKeyChecking", "")
                        put("PreferredAuthentications", "publickey,password,keyboard-interactive")
                    })
                    connect(15000)
                }
                // Bind loopback only, so nothing on the LAN can reach the SOCKS surface.
                val ss = ServerSocket(0, 64, InetAddress.getByName(""))
                session = sess; socks = ss
                acceptLoop(ss, sess)
                // Route WebView through it.
                setProxy(ss.localPort) { ok, err ->
                    if (ok) {
                        activeId = p.id; activeLabel = p.label; saveSecret(p.id, secret)
                        cb(true, null)
                    } else {
                        closeAll(); cb(false, err ?: "could not apply proxy")
                    }
                }
            } catch (e: Exception) {
                closeAll()
                cb(false, e.message ?: "connection failed")
            }
        }.start()
    }

    fun disconnect(cb: (() -> Unit)? = null) {
        clearProxy {
            closeAll()
            cb?.invoke()
        }
    }

    // ---- SOCKS5 acceptor (loopback-only) ------------------------------------
    private fun acceptLoop(server: ServerSocket, s: Session) {
        Thread {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: Exception) { return@Thread }
                Thread { handle(client, s) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun handle(client: Socket, s: Session) {
        try {
            client.tcpNoDelay = true
            val inp = DataInputStream(client.getInputStream())
            val out = client.getOutputStream()

            // greeting: VER NMETHODS METHODS...
            if (inp.readUnsignedByte() != 0x05) { client.close(); return }
            inp.skipBytes(inp.readUnsignedByte())
            out.write(byteArrayOf(5, 0)); out.flush() // version 5, no authentication

            // request: VER CMD RSV ATYP ...
            inp.readUnsignedByte() // ver
            val cmd = inp.readUnsignedByte()
            inp.readUnsignedByte() // rsv
            val atyp = inp.readUnsignedByte()
            val host = when (atyp) {
                0x01 -> ByteArray(4).also { inp.readFully(it) }
                    .let { InetAddress.getByAddress(it).hostAddress }
                0x03 -> ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }
                    .toString(Charsets.UTF_8)
                0x04 -> ByteArray(16).also { inp.readFully(it) }
                    .let { InetAddress.getByAddress(it).hostAddress }
                else -> { reply(out, 0x08); client.close(); return }
            }
            val port = inp.readUnsignedShort()
            if (cmd != 0x01) { reply(out, 0x07); client.close(); return } // CONNECT only

            // open the ssh channel
            val ch = try {
                (s.openChannel("direct-tcpip") as ChannelDirectTCPIP).apply {
                    setHost(host); setPort(port); setOrgIPAddress(""); setOrgPort(client.port)
                    connect(15000)
                }
            } catch (_: Exception) { reply(out, 0x05); client.close(); return }
            reply(out, 0x00)

            val chIn = ch.inputStream     // remote -> client
            val chOut = ch.outputStream   // client -> remote
            val closed = AtomicBoolean(false)
            fun shutdown() {
                if (closed.compareAndSet(false, true)) {
                    try { ch.disconnect() } catch (_: Exception) {}
                    try { client.close() } catch (_: Exception) {}
                }
            }
            Thread { pump(inp, chOut); shutdown() }.apply { isDaemon = true }.start()
            Thread { pump(chIn, out); shutdown() }.apply { isDaemon = true }.start()
        } catch (_: Exception) {
            try { client.close() } catch (_: Exception) {}
        }
    }

    // SOCKS5 reply: version, status, reserved, IPv4 address type with a zero address and port.
    private fun reply(out: OutputStream, status: Int) {
        out.write(byteArrayOf(5, status.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)); out.flush()
    }

    private fun pump(inp: InputStream, out: OutputStream) {
        val buf = ByteArray(32768)
        try {
            while (true) {
                val n = inp.read(buf); if (n < 0) break
                out.write(buf, 0, n); out.flush()
            }
        } catch (_: Exception) {}
    }

    // ---- webkit proxy -------------------------------------------------------
    private fun setProxy(port: Int, cb: (Boolean, String?) -> Unit) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) { cb(false, "proxy override unsupported"); return }
        try {
            val rule = ProxyConfig.Builder().addProxyRule("socks5://127.0.0.1:$port").build()
            ProxyController.getInstance().setProxyOverride(rule, { it.run() }) { cb(true, null) }
        } catch (e: Exception) {
            cb(false, e.message)
        }
    }

    private fun clearProxy(cb: () -> Unit) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) { cb(); return }
        try {
            ProxyController.getInstance().clearProxyOverride({ it.run() }) { cb() }
        } catch (_: Exception) { cb() }
    }

    private fun closeAll() {
        activeId = null; activeLabel = null
        try { socks?.close() } catch (_: Exception) {}; socks = null
        try { session?.disconnect() } catch (_: Exception) {}; session = null
    }
}
