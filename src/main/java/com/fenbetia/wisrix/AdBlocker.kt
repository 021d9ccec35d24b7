/*
 * Loads a host blocklist from the app's assets once, on a background daemon thread, and then says
 * whether a URL's host or one of its parent domains is on it. Lines are trimmed and lowercased,
 * and blank or "#" lines are skipped. Until loading finishes the set is empty, so isAd returns
 * false. The counter only goes up when callers report a block through onBlocked.
 */
package com.fenbetia.wisrix

import android.content.Context
import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger

object AdBlocker {
    @Volatile private var blocked: Set<String> = emptySet()
    @Volatile private var started = false
    private val counter = AtomicInteger(0)
    fun getCount(): Int = counter.get()

    fun init(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        val t = Thread {
            val set = HashSet<String>(120_000)
            try {
                app.assets.open("blocklist.txt").bufferedReader().useLines { lines ->
                    for (raw in lines) {
                        val l = raw.trim()
                        if (l.isEmpty() || l.startsWith("#")) continue
                        set.add(l.lowercase())
                    }
                }
            } catch (_: Exception) { /* keep whatever was read so far */ }
            // The set is published whole through the volatile field, so readers never see it half
            // filled. After a read error, the lines read so far are kept.
            blocked = set
        }
        t.name = "adblock-load"
        t.isDaemon = true
        t.start()
    }

    /** True when the URL's host (or one of its parent domains) is blocklisted. */
    fun isAd(url: String?): Boolean {
        if (url.isNullOrEmpty() || blocked.isEmpty()) return false
        val host = try { Uri.parse(url).host?.lowercase() } catch (_: Exception) { null } ?: return false
        var h = host
        // For "x.ads.net" the loop checks "x.ads.net", then "ads.net", and stops before the lone
        // "net". A bare top-level label is checked only when the host itself has no dot.
        while (true) {
            if (blocked.contains(h)) return true
            val dot = h.indexOf('.')
            if (dot < 0) return false
            h = h.substring(dot + 1)
            if (h.indexOf('.') < 0) return false
        }
    }

    fun onBlocked() { counter.incrementAndGet() }
}
