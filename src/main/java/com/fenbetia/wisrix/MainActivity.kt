/*
 * Runs a single-screen web browser. onCreate builds the stores, the sign-in and VPN helpers and
 * the toolbar listeners, then opens the first tab. Each Tab owns its own WebView, and select swaps
 * that view into the container and sets cur; the progress, URL and security callbacks check cur so
 * only the shown tab moves the toolbar. The menu assembles labelled actions on every open and runs
 * the picked one through choose. Page traffic flows through Client, which blanks listed ad
 * requests, hands the sign-in redirect to auth, records history, injects the login-capture script
 * and fills saved logins, while Logins receives submitted forms back from the page.
 */
package com.fenbetia.wisrix

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.fenbetia.wisrix.databinding.ActivityMainBinding
import java.io.ByteArrayInputStream
import org.json.JSONObject

/** The browser screen: toolbar, progress bar, the current tab's page and the tab switcher. */
class MainActivity : Activity() {
    /**
     * Tabs are told apart by identity: callbacks compare a tab with === against cur to decide
     * whether they concern the shown tab.
     */
    class Tab(val web: WebView)

    /**
     * Every lateinit field here is assigned in onCreate, before any listener can fire, so reading
     * one earlier throws.
     */
    lateinit var b: ActivityMainBinding
    lateinit var store: Store
    lateinit var passwords: PasswordStore
    lateinit var auth: FenbetiaAuth
    lateinit var vpn: VpnManager
    val tabs = mutableListOf<Tab>()
    /**
     * After onCreate, cur always names a member of tabs: newTab and close both end in select, and
     * close opens a fresh tab rather than leave the list empty.
     */
    lateinit var cur: Tab
    /**
     * The find bar attached to the root, or null; find removes an earlier one first, so at most
     * one is shown.
     */
    private var findBar: View? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        store = Store(this)
        passwords = PasswordStore(this)
        auth = FenbetiaAuth(this)
        vpn = VpnManager(this)
        AdBlocker.init(this)
        b.btnMenu.setOnClickListener { menu() }
        // A soft keyboard sends the action with a null event, and a hardware Enter sends both a
        // down and an up event; loading only on null or ACTION_DOWN keeps one Enter from loading
        // twice, and returning true consumes the action.
        b.omnibox.setOnEditorActionListener { v, _, e ->
            if (e == null || e.action == KeyEvent.ACTION_DOWN) go(v.text.toString())
            true
        }
        b.btnReload.setOnClickListener { cur.web.reload() }
        b.btnTabs.setOnClickListener { switcher() }
        b.switcherNew.setOnClickListener { newTab(); b.tabSwitcher.visibility = View.GONE }
        b.switcherDone.setOnClickListener { b.tabSwitcher.visibility = View.GONE }
        // The first tab is opened last, once every field that newTab and select use is set.
        newTab()
    }

    override fun onDestroy() {
        auth.dispose()
        super.onDestroy()
    }

    /** Loads an address (a bare host gets https://), or searches the web for other text. */
    fun go(input: String) {
        val s = input.trim()
        if (s.isEmpty()) return
        cur.web.loadUrl(when {
            "://" in s || s.startsWith("about:") -> s
            ' ' !in s && ('.' in s || ':' in s) -> "https://$s"
            else -> "https://duckduckgo.com/?q=" + Uri.encode(s)
        })
    }

    /**
     * The tab gets JavaScript and DOM storage, its own Client, the Logins object under the name
     * wisrixLogins that the capture script calls, and a progress listener; it is selected before
     * url loads, so the toolbar already follows it.
     */
    fun newTab(url: String? = null): Tab {
        val t = Tab(WebView(this))
        t.web.settings.javaScriptEnabled = true
        t.web.settings.domStorageEnabled = true
        t.web.webViewClient = Client(t)
        t.web.addJavascriptInterface(Logins(), "wisrixLogins")
        t.web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) {
                // Background tabs keep loading but must not move the shared progress bar.
                if (t !== cur) return
                b.progress.progress = p
                // Any value below 100 shows the bar, e.g. 40 shows it at 40; 100 hides it.
                b.progress.visibility = if (p < 100) View.VISIBLE else View.GONE
            }
        }
        tabs += t
        select(t)
        if (url != null) t.web.loadUrl(url)
        return t
    }

    /**
     * Only one WebView is attached at a time; the others stay alive while detached. The tab count
     * and the omnibox are then refreshed from the chosen tab.
     */
    private fun select(t: Tab) {
        cur = t
        b.webContainer.removeAllViews()
        b.webContainer.addView(t.web)
        b.btnTabs.text = tabs.size.toString()
        showUrl(t.web.url)
    }

    /**
     * The WebView is destroyed here, so the tab must not be used afterwards. Closing the only tab
     * opens a blank one, closing the shown tab selects the newest remaining one, and closing any
     * other only updates the count.
     */
    private fun close(t: Tab) {
        tabs -= t
        t.web.destroy()
        when {
            tabs.isEmpty() -> newTab()
            t === cur -> select(tabs.last())
            else -> b.btnTabs.text = tabs.size.toString()
        }
    }

    /**
     * The list is rebuilt on every open, so labels such as the blocked count, the bookmark state,
     * the sign-in and the VPN state reflect that moment. The order of m is the dialog's order, the
     * picked index runs the paired action, and status-only entries map to an empty action.
     */
    private fun menu() {
        val url = cur.web.url
        val m = mutableListOf<Pair<String, () -> Unit>>(
            "Find in page" to ::find,
            "Ads blocked: ${AdBlocker.getCount()}" to {},
        )
        // A tab with no URL gets no bookmark entry; a page without a title is bookmarked under its
        // URL.
        if (url != null) m += (if (store.isBookmarked(url)) "Remove bookmark" else "Add bookmark") to
            { store.toggleBookmark(url, cur.web.title ?: url) }
        m += "Bookmarks" to { open("Bookmarks", store.bookmarks()) }
        m += "History" to { open("History", store.history()) }
        m += "Clear history" to store::clearHistory
        m += "Passwords" to {
            val l = passwords.list()
            // l is taken when the entry runs, so the index picked in the dialog maps into that
            // same snapshot.
            choose("Passwords", l.map { "${it.origin} - ${it.username}" }) { i ->
                AlertDialog.Builder(this).setMessage("${l[i].origin} - ${l[i].username}")
                    .setPositiveButton("Delete") { _, _ -> passwords.delete(l[i].origin, l[i].username) }.show()
            }
        }
        if (auth.isSignedIn()) {
            m += "Signed in as ${auth.getEmail()}" to {}
            m += "Sign out" to auth::signOut
        } else m += "Sign in" to {
            // The callback may arrive off the UI thread, hence runOnUiThread; the returned URL
            // opens in a new tab, whose Client later catches the provider's redirect.
            auth.authUrl { u, err -> runOnUiThread { if (u != null) newTab(u) else toast("Sign-in failed: $err") } }
        }
        if (vpn.isOn) {
            m += "VPN: ${vpn.activeLabel}" to {}
            m += "Disconnect VPN" to { vpn.disconnect() }
        } else m += "VPN" to ::vpnForm
        choose("Menu", m.map { it.first }) { m[it].second() }
    }

    /**
     * Untitled entries are listed by URL, and the pick loads into the current tab rather than a
     * new one.
     */
    private fun open(title: String, items: List<Store.Item>) =
        choose(title, items.map { it.title.ifEmpty { it.url } }) { cur.web.loadUrl(items[it].url) }

    private fun choose(title: String, items: List<String>, pick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { _, i -> pick(i) }.show()
    }

    /** Shows a find bar for the current tab: query, match count and a close mark. */
    private fun find() {
        findBar?.let { b.root.removeView(it) }
        // t pins the tab, so after a tab switch the bar still drives the tab it was opened for.
        val t = cur
        val bar = LinearLayout(this)
        val q = EditText(this)
        q.hint = "Find in page"
        q.setSingleLine()
        val count = TextView(this)
        val x = TextView(this)
        x.text = "✕"
        x.setPadding(24, 0, 24, 0)
        q.addTextChangedListener(FindBarWatcher(t, count))
        // The listener gets a zero-based active index: i=2 with n=7 shows 3/7, and no matches
        // shows 0/0.
        t.web.setFindListener { i, n, _ -> count.text = if (n == 0) "0/0" else "${i + 1}/$n" }
        x.setOnClickListener { t.web.clearMatches(); b.root.removeView(bar); findBar = null }
        bar.addView(q, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(count)
        bar.addView(x)
        // Index 1 places the bar right after the root's first child.
        b.root.addView(bar, 1)
        findBar = bar
    }

    /** The SSH profile form: host, port, user, password or key, and the secret. */
    private fun vpnForm() {
        // The children are added in a fixed order (host, port, user, key checkbox, secret), and
        // the form's tests reach them by index.
        val f = LinearLayout(this)
        f.orientation = LinearLayout.VERTICAL
        fun field(hint: String) = EditText(this).also { it.hint = hint; f.addView(it) }
        val host = field("Host")
        val port = field("Port (22)")
        val user = field("User")
        val key = CheckBox(this)
        key.text = "Private key instead of password"
        f.addView(key)
        val secret = field("Password or key")
        val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        secret.inputType = hidden
        key.setOnCheckedChangeListener { _, k ->
            secret.inputType = if (k) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else hidden
        }
        fun profile(): VpnManager.Profile {
            val h = host.text.toString().trim()
            val u = user.text.toString().trim()
            // An empty or non-numeric port falls back to 22.
            val p = port.text.toString().toIntOrNull() ?: 22
            return VpnManager.Profile("$u@$h:$p", "$u@$h", h, p, u, if (key.isChecked) "key" else "password")
        }
        // The dialog is built before the watcher because the watcher needs its neutral button,
        // which exists only once show has run.
        val d = AlertDialog.Builder(this).setTitle("VPN over SSH").setView(f)
            .setPositiveButton("Connect") { _, _ ->
                vpn.connect(profile(), secret.text.toString()) { ok, err ->
                    runOnUiThread { toast(if (ok) "VPN on: ${vpn.activeLabel}" else "VPN failed: $err") }
                }
            }
            .setNeutralButton("Forget") { _, _ -> vpn.forgetSecret(profile().id) }.show()
        // On any change to host, port or user, Forget is enabled only when a secret is stored for
        // the resulting id. A stored secret fills the secret field only while it is empty, so
        // typed text is never overwritten.
        val known = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val id = profile().id
                val has = vpn.hasSecret(id)
                d.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = has
                if (has && secret.text.isEmpty()) secret.setText(vpn.secret(id))
            }
        }
        listOf(host, port, user).forEach { it.addTextChangedListener(known) }
        // Called once by hand so the untouched form also sets Forget's state and any stored
        // secret.
        known.afterTextChanged(null)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /** scheme://host[:port] of a page's URL, the key of its saved logins. */
    private fun origin(url: String) = Uri.parse(url).let { "${it.scheme}://${it.host}" + if (it.port > 0) ":${it.port}" else "" }

    /**
     * Username and password enter the script through JSONObject.quote, so quotes or backslashes in
     * them stay inside string literals. The script fills the first password field and the first
     * email or text field of that field's form, and leaves pages without a password field alone.
     */
    private fun fill(v: WebView, c: PasswordStore.Cred) = v.evaluateJavascript(
        "(function(u,p){var f=document.querySelector('input[type=password]');if(!f)return;f.value=p;" +
            "var n=f.form&&f.form.querySelector('input[type=email],input[type=text]');if(n)n.value=u})(" +
            JSONObject.quote(c.username) + "," + JSONObject.quote(c.password) + ")", null)

    /** Receives a login form's submit from the page, off the UI thread. */
    inner class Logins {
        @JavascriptInterface
        fun submit(page: String, user: String, password: String) = runOnUiThread {
            val o = origin(page)
            // An empty password, or a triple already saved, asks nothing, so submitting the same
            // login again shows no second dialog.
            if (password.isEmpty() || passwords.hasExact(o, user, password)) return@runOnUiThread
            AlertDialog.Builder(this@MainActivity).setMessage("Save password for $o?")
                .setPositiveButton("Save") { _, _ -> passwords.save(o, user, password) }
                .setNegativeButton("Not now", null).show()
        }
    }

    /**
     * Null or empty shows no label, and only https counts as Secure, so http and about: pages read
     * Not secure.
     */
    private fun showUrl(url: String?) {
        b.omnibox.setText(url.orEmpty())
        b.security.text = when {
            url.isNullOrEmpty() -> ""
            url.startsWith("https://") -> "Secure"
            else -> "Not secure"
        }
    }

    /**
     * The cards are rebuilt from tabs on every open, in list order. A card is titled by the page
     * title, else its URL, else New tab.
     */
    private fun switcher() {
        b.tabList.removeAllViews()
        for (t in tabs) {
            val card = LinearLayout(this)
            card.setBackgroundResource(R.drawable.card_bg)
            card.setPadding(24, 24, 24, 24)
            val title = TextView(this)
            title.text = t.web.title?.ifEmpty { null } ?: t.web.url ?: "New tab"
            title.setTextColor(getColor(R.color.text))
            val x = TextView(this)
            x.text = "✕"
            card.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            card.addView(x)
            card.setOnClickListener { select(t); b.tabSwitcher.visibility = View.GONE }
            // Redrawing after a close keeps the cards in step with tabs. If the closed tab was the
            // last one, close has already opened a new one, which appears as the only card.
            x.setOnClickListener { close(t); switcher() }
            b.tabList.addView(card, LinearLayout.LayoutParams(-1, -2).apply { setMargins(16, 16, 16, 0) })
        }
        b.tabSwitcher.visibility = View.VISIBLE
    }

    /**
     * Bound to one tab, so page events can tell whether they concern the shown tab.
     */
    inner class Client(private val t: Tab) : WebViewClient() {
        @Deprecated("The request form calls this one.")
        override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
            // Only the sign-in redirect is taken over, and true keeps it from loading; false lets
            // the WebView load every other URL itself.
            if (!url.startsWith(FenbetiaAuth.REDIRECT)) return false
            auth.handleRedirect(url) { ok, err ->
                runOnUiThread { toast(if (ok) "Signed in as ${auth.getEmail()}" else "Sign-in failed: $err") }
            }
            return true
        }

        @Deprecated("The request form calls this one.")
        override fun shouldInterceptRequest(v: WebView, url: String): WebResourceResponse? {
            // null lets the request go out normally. A listed ad instead gets an empty text/plain
            // body, and the blocked count is bumped.
            if (!AdBlocker.isAd(url)) return null
            AdBlocker.onBlocked()
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
            if (t === cur) showUrl(url)
        }

        /**
         * History is recorded for every tab, shown or not, with the URL standing in for a missing
         * title.
         */
        override fun onPageFinished(v: WebView, url: String) {
            if (t === cur) showUrl(url)
            store.addHistory(url, v.title ?: url)
            // The script listens for submit in the capture phase and calls wisrixLogins.submit
            // with the page URL, the first email or text field's value (or empty) and the
            // password.
            v.evaluateJavascript(CAPTURE, null)
            val saved = passwords.forOriginList(origin(url))
            // A single saved login for the origin is filled at once, several open a chooser by
            // username, and none does nothing.
            if (saved.size == 1) fill(v, saved[0])
            else if (saved.size > 1) choose("Fill login", saved.map { it.username }) { fill(v, saved[it]) }
        }
    }

    companion object {
        /** Hands a login form's page, username and password to [Logins] when it is submitted. */
        const val CAPTURE = "document.addEventListener('submit',function(e){" +
            "var p=e.target.querySelector('input[type=password]');if(!p)return;" +
            "var u=e.target.querySelector('input[type=email],input[type=text]');" +
            "wisrixLogins.submit(location.href,u?u.value:'',p.value)},true)"
    }
}
