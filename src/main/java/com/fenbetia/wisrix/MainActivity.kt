package com.fenbetia.wisrix

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.fenbetia.wisrix.databinding.ActivityMainBinding
import java.io.ByteArrayInputStream

/** The browser screen: toolbar, progress bar, the current tab's page and the tab switcher. */
class MainActivity : Activity() {
    class Tab(val web: WebView)

    lateinit var b: ActivityMainBinding
    lateinit var store: Store
    val tabs = mutableListOf<Tab>()
    lateinit var cur: Tab
    private var findBar: View? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        store = Store(this)
        AdBlocker.init(this)
        b.btnMenu.setOnClickListener { menu() }
        b.omnibox.setOnEditorActionListener { v, _, e ->
            if (e == null || e.action == KeyEvent.ACTION_DOWN) go(v.text.toString())
            true
        }
        b.btnReload.setOnClickListener { cur.web.reload() }
        b.btnTabs.setOnClickListener { switcher() }
        b.switcherNew.setOnClickListener { newTab(); b.tabSwitcher.visibility = View.GONE }
        b.switcherDone.setOnClickListener { b.tabSwitcher.visibility = View.GONE }
        newTab()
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

    fun newTab(url: String? = null): Tab {
        val t = Tab(WebView(this))
        t.web.settings.javaScriptEnabled = true
        t.web.settings.domStorageEnabled = true
        t.web.webViewClient = Client(t)
        t.web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) {
                if (t !== cur) return
                b.progress.progress = p
                b.progress.visibility = if (p < 100) View.VISIBLE else View.GONE
            }
        }
        tabs += t
        select(t)
        if (url != null) t.web.loadUrl(url)
        return t
    }

    private fun select(t: Tab) {
        cur = t
        b.webContainer.removeAllViews()
        b.webContainer.addView(t.web)
        b.btnTabs.text = tabs.size.toString()
        showUrl(t.web.url)
    }

    private fun close(t: Tab) {
        tabs -= t
        t.web.destroy()
        when {
            tabs.isEmpty() -> newTab()
            t === cur -> select(tabs.last())
            else -> b.btnTabs.text = tabs.size.toString()
        }
    }

    private fun menu() {
        val url = cur.web.url
        val m = mutableListOf<Pair<String, () -> Unit>>(
            "Find in page" to ::find,
            "Ads blocked: ${AdBlocker.getCount()}" to {},
        )
        if (url != null) m += (if (store.isBookmarked(url)) "Remove bookmark" else "Add bookmark") to
            { store.toggleBookmark(url, cur.web.title ?: url) }
        m += "Bookmarks" to { open("Bookmarks", store.bookmarks()) }
        m += "History" to { open("History", store.history()) }
        m += "Clear history" to store::clearHistory
        choose("Menu", m.map { it.first }) { m[it].second() }
    }

    private fun open(title: String, items: List<Store.Item>) =
        choose(title, items.map { it.title.ifEmpty { it.url } }) { cur.web.loadUrl(items[it].url) }

    private fun choose(title: String, items: List<String>, pick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { _, i -> pick(i) }.show()
    }

    /** Shows a find bar for the current tab: query, match count and a close mark. */
    private fun find() {
        findBar?.let { b.root.removeView(it) }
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
        t.web.setFindListener { i, n, _ -> count.text = if (n == 0) "0/0" else "${i + 1}/$n" }
        x.setOnClickListener { t.web.clearMatches(); b.root.removeView(bar); findBar = null }
        bar.addView(q, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(count)
        bar.addView(x)
        b.root.addView(bar, 1)
        findBar = bar
    }

    private fun showUrl(url: String?) {
        b.omnibox.setText(url.orEmpty())
        b.security.text = when {
            url.isNullOrEmpty() -> ""
            url.startsWith("https://") -> "Secure"
            else -> "Not secure"
        }
    }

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
            x.setOnClickListener { close(t); switcher() }
            b.tabList.addView(card, LinearLayout.LayoutParams(-1, -2).apply { setMargins(16, 16, 16, 0) })
        }
        b.tabSwitcher.visibility = View.VISIBLE
    }

    inner class Client(private val t: Tab) : WebViewClient() {
        @Deprecated("The request form calls this one.")
        override fun shouldInterceptRequest(v: WebView, url: String): WebResourceResponse? {
            if (!AdBlocker.isAd(url)) return null
            AdBlocker.onBlocked()
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
            if (t === cur) showUrl(url)
        }

        override fun onPageFinished(v: WebView, url: String) {
            if (t === cur) showUrl(url)
            store.addHistory(url, v.title ?: url)
        }
    }
}
