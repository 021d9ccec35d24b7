// Stand-in for androidx.webkit (not served by Maven Central): the WebView proxy override that
// VpnManager sets. The WebView's network stack is the host; the override stays in force until
// cleared, and each listener runs on the executor it came with.
package androidx.webkit

import java.util.concurrent.Executor

object WebViewFeature {
    const val PROXY_OVERRIDE = "PROXY_OVERRIDE"

    fun isFeatureSupported(feature: String) = feature == PROXY_OVERRIDE
}

class ProxyConfig(val proxyRules: List<String>) {
    class Builder {
        private val rules = mutableListOf<String>()
        fun addProxyRule(proxyUrl: String) = apply { rules += proxyUrl }
        fun build() = ProxyConfig(rules.toList())
    }
}

class ProxyController private constructor() {
    /** The override in force, or null. */
    @Volatile var override: ProxyConfig? = null
        private set

    fun setProxyOverride(config: ProxyConfig, executor: Executor, listener: Runnable) {
        override = config
        executor.execute(listener)
    }

    fun clearProxyOverride(executor: Executor, listener: Runnable) {
        override = null
        executor.execute(listener)
    }

    companion object {
        private val instance = ProxyController()
        @JvmStatic fun getInstance() = instance
    }
}
