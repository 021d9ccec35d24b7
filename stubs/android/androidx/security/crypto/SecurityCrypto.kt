// Stand-in for androidx.security:security-crypto (not served by Maven Central): the members that
// Wisrix calls. Preference keys are encrypted deterministically (AES-SIV) and values with AES-GCM,
// both by Tink; with no Android keystore here, the keysets stay in the app's private storage.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.Parameters
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.PredefinedAeadParameters
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.google.crypto.tink.daead.PredefinedDeterministicAeadParameters
import java.util.Base64

class MasterKey private constructor() {
    enum class KeyScheme { AES256_GCM }

    /**
     * The context and key scheme are ignored, and build makes an empty key; the library's
     * MasterKey instead creates or loads an AES-256-GCM key in the Android keystore.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") ctx: Context) {
        fun setKeyScheme(@Suppress("UNUSED_PARAMETER") scheme: KeyScheme) = this
        fun build() = MasterKey()
    }
}

class EncryptedSharedPreferences private constructor(
    private val prefs: SharedPreferences,
    private val keys: DeterministicAead,
    private val values: Aead,
    private val fileName: ByteArray,
) : SharedPreferences by prefs {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    private fun key(k: String) =
        Base64.getEncoder().encodeToString(keys.encryptDeterministically(k.toByteArray(), fileName))

    override fun getString(k: String, def: String?): String? = prefs.getString(key(k), null)
        ?.let { String(values.decrypt(Base64.getDecoder().decode(it), k.toByteArray())) } ?: def

    override fun contains(k: String) = prefs.contains(key(k))

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    /**
     * Only putString and remove encrypt here, so every other put and get method reaches the plain
     * file unchanged, whereas the library encrypts every value type it stores.
     */
    private inner class Editor(private val e: SharedPreferences.Editor) : SharedPreferences.Editor by e {
        override fun putString(k: String, v: String?) = apply {
            if (v == null) remove(k)
            else e.putString(key(k), Base64.getEncoder().encodeToString(values.encrypt(v.toByteArray(), k.toByteArray())))
        }

        override fun remove(k: String) = apply { e.remove(key(k)) }
    }

    companion object {
        @JvmStatic
        fun create(
            ctx: Context, name: String, @Suppress("UNUSED_PARAMETER") masterKey: MasterKey,
            @Suppress("UNUSED_PARAMETER") keyScheme: PrefKeyEncryptionScheme,
            @Suppress("UNUSED_PARAMETER") valueScheme: PrefValueEncryptionScheme,
        ): SharedPreferences {
            DeterministicAeadConfig.register()
            AeadConfig.register()
            val keysets = ctx.getSharedPreferences("${name}__keysets", Context.MODE_PRIVATE)
            fun keyset(id: String, p: Parameters) = keysets.getString(id, null)
                ?.let { TinkJsonProtoKeysetFormat.parseKeyset(it, InsecureSecretKeyAccess.get()) }
                ?: KeysetHandle.generateNew(p).also {
                    keysets.edit().putString(id, TinkJsonProtoKeysetFormat.serializeKeyset(it, InsecureSecretKeyAccess.get())).commit()
                }
            val cfg = RegistryConfiguration.get()
            return EncryptedSharedPreferences(
                ctx.getSharedPreferences(name, Context.MODE_PRIVATE),
                keyset("keys", PredefinedDeterministicAeadParameters.AES256_SIV).getPrimitive(cfg, DeterministicAead::class.java),
                keyset("values", PredefinedAeadParameters.AES256_GCM).getPrimitive(cfg, Aead::class.java),
                name.toByteArray(),
            )
        }
    }
}
