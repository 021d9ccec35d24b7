/*
 * Persists bookmarks and history as JSON array strings in a private SharedPreferences file,
 * alongside boolean flags, sync values and tombstones for removed bookmark urls. Every list change
 * reads the whole array, edits it in memory and writes the whole array back with apply(). Toggling
 * a bookmark keeps tombstones in step: removing it records a tombstone, and re-adding it deletes
 * that tombstone.
 */
package com.fenbetia.wisrix

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Persistence for bookmarks/history (keyed by url) + light app flags. */
class Store(ctx: Context) {
    private val prefs = ctx.applicationContext.getSharedPreferences("wisrix", Context.MODE_PRIVATE)

    data class Item(val url: String, val title: String, val ts: Long = 0)
    data class Tomb(val url: String, val ts: Long)

    // ---- bookmarks ----
    fun bookmarks(): List<Item> = readItems("bookmarks")
    fun isBookmarked(url: String) = bookmarks().any { it.url == url }

    /** Adds/removes a bookmark locally + records a tombstone on removal. Returns new state. */
    fun toggleBookmark(url: String, title: String): Boolean {
        val list = bookmarks().toMutableList()
        val idx = list.indexOfFirst { it.url == url }
        val on = if (idx >= 0) {
            list.removeAt(idx)
            addTombstone(url)
            false
        } else {
            // New bookmarks go to index 0, so the stored list is newest first.
            list.add(0, Item(url, title, now()))
            clearTombstone(url)
            true
        }
        writeItems("bookmarks", list)
        return on
    }

    fun replaceBookmarks(list: List<Item>) = writeItems("bookmarks", list)

    // ---- history ----
    fun history(): List<Item> = readItems("history")

    fun addHistory(url: String, title: String) {
        if (url.isBlank() || url.startsWith("file://") || url.startsWith("about:")) return
        val list = history().toMutableList()
        // A revisit moves the url to the front with a fresh timestamp instead of duplicating it.
        list.removeAll { it.url == url }            // dedupe
        list.add(0, Item(url, title, now()))
        // Caps history at 500: inserting into a full list gives 501, and the last, oldest entry is
        // dropped.
        while (list.size > 500) list.removeAt(list.size - 1)
        writeItems("history", list)
    }

    fun replaceHistory(list: List<Item>) = writeItems("history", list)

    /** Clears all history locally and records when it was cleared. */
    fun clearHistory() {
        // One editor both drops the history key and stamps historyClearedAt, so the two change
        // together.
        prefs.edit().remove("history").putLong("historyClearedAt", now()).apply()
    }

    // ---- flags / meta ----
    fun flag(key: String, def: Boolean = false) = prefs.getBoolean("flag_$key", def)
    /**
     * Keys are prefixed, so setFlag("dark", true) stores under flag_dark, apart from the other
     * keys.
     */
    fun setFlag(key: String, value: Boolean) = prefs.edit().putBoolean("flag_$key", value).apply()

    var historyClearedAt: Long
        get() = prefs.getLong("historyClearedAt", 0)
        set(v) = prefs.edit().putLong("historyClearedAt", v).apply()

    var syncVersion: Int
        get() = prefs.getInt("syncVersion", 0)
        set(v) = prefs.edit().putInt("syncVersion", v).apply()

    /**
     * Setting null removes the key, since SharedPreferences treats a null string as a removal.
     */
    var passthrough: String?
        get() = prefs.getString("passthrough", null)
        set(v) = prefs.edit().putString("passthrough", v).apply()

    // ---- tombstones (locally removed bookmark urls) ----
    fun tombstones(): List<Tomb> {
        val s = prefs.getString("tombstones", null) ?: return emptyList()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).map { val o = a.getJSONObject(it); Tomb(o.getString("url"), o.optLong("ts")) }
        } catch (e: Exception) { emptyList() }
    }
    fun replaceTombstones(list: List<Tomb>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("url", it.url).put("ts", it.ts)) }
        prefs.edit().putString("tombstones", a.toString()).apply()
    }
    /**
     * Filtering before appending keeps at most one tombstone per url, holding the latest removal
     * time.
     */
    private fun addTombstone(url: String) = replaceTombstones(tombstones().filter { it.url != url } + Tomb(url, now()))
    private fun clearTombstone(url: String) = replaceTombstones(tombstones().filter { it.url != url })

    private fun now() = System.currentTimeMillis()

    // ---- json helpers ----
    private fun readItems(key: String): List<Item> {
        val s = prefs.getString(key, null) ?: return emptyList()
        return try {
            // A missing title reads as "" and a missing ts as 0; a missing url or bad JSON empties
            // the whole result.
            val a = JSONArray(s)
            (0 until a.length()).map { val o = a.getJSONObject(it); Item(o.getString("url"), o.optString("title"), o.optLong("ts")) }
        } catch (e: Exception) { emptyList() }
    }

    private fun writeItems(key: String, items: List<Item>) {
        val a = JSONArray()
        items.forEach { a.put(JSONObject().put("url", it.url).put("title", it.title).put("ts", it.ts)) }
        prefs.edit().putString(key, a.toString()).apply()
    }
}
