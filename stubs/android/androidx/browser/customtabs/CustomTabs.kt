// Stand-in for what AppAuth 0.11.1 uses of androidx.browser (not served by Maven Central). The
// browser that would serve a custom tab is a host program: a session here only opens the page.
package androidx.browser.customtabs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

open class CustomTabsCallback

class CustomTabsSession {
    fun mayLaunchUrl(url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = true
}

class CustomTabsClient {
    fun warmup(flags: Long) = true
    fun newSession(callback: CustomTabsCallback?) = CustomTabsSession()

    companion object {
        /** Binds the browser's custom tabs service, when that browser has one. */
        @JvmStatic
        fun bindCustomTabsService(ctx: Context, packageName: String?, connection: CustomTabsServiceConnection) =
            ctx.bindService(
                Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName),
                connection, Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY,
            )
    }
}

abstract class CustomTabsServiceConnection : ServiceConnection {
    abstract fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient)

    override fun onServiceConnected(name: ComponentName, service: IBinder?) =
        onCustomTabsServiceConnected(name, CustomTabsClient())
}

class CustomTabsIntent(@JvmField val intent: Intent) {
    class Builder(@Suppress("UNUSED_PARAMETER") session: CustomTabsSession?) {
        fun build() = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }
}
