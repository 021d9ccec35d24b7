/*
 * Keeps saved site logins as one JSON array string under "creds" in encrypted preferences. Every
 * read parses the whole array, and every change rewrites it. An entry is identified by its origin
 * and username. The list keeps insertion order, so the "last" entry for an origin is the most
 * recently added one.
 */
package com.fenbetia.wisrix

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

class PasswordStore(ctx: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        ctx, "wisrix-passwords",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    data class Cred(val origin: String, val username: String, val password: String)

    private fun all(): MutableList<Cred> {
        // Missing or unparseable data reads as an empty list.
        val s = prefs.getString("creds", null) ?: return mutableListOf()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // A missing username reads as an empty string. A missing origin or password fails
                // the whole parse.
                Cred(o.getString("origin"), o.optString("username"), o.getString("password"))
            }.toMutableList()
        } catch (e: Exception) { mutableListOf() }
    }

    private fun write(list: List<Cred>) {
        val a = JSONArray()
        for (c in list) a.put(JSONObject().put("origin", c.origin).put("username", c.username).put("password", c.password))
        prefs.edit().putString("creds", a.toString()).apply()
    }

    fun list(): List<Cred> = all().sortedBy { it.origin }
    /** Last stored credential for an origin. */
    fun forOrigin(origin: String): Cred? = all().lastOrNull { it.origin == origin }
    /**
     * Newest first, because save appends new pairs at the end.
     */
    fun forOriginList(origin: String): List<Cred> = all().filter { it.origin == origin }.reversed()
    fun hasExact(origin: String, u: String, p: String) = all().any { it.origin == origin && it.username == u && it.password == p }

    fun save(origin: String, u: String, p: String) {
        val l = all()
        val i = l.indexOfFirst { it.origin == origin && it.username == u }
        // Replacing in place keeps the entry's position. Changing an older user's password
        // therefore doesn't make that user the one forOrigin returns.
        if (i >= 0) l[i] = Cred(origin, u, p) else l.add(Cred(origin, u, p))
        write(l)
    }

    /**
     * If no entry matches, the unchanged list is written back.
     */
    fun delete(origin: String, u: String) = write(all().filterNot { it.origin == origin && it.username == u })
}
