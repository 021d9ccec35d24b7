package com.fenbetia.wisrix

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import com.fenbetia.wisrix.databinding.ActivityMainBinding

/** The browser screen: toolbar, progress bar, the current tab's page and the tab switcher. */
class MainActivity : Activity() {
    class Tab(val web: WebView)

    lateinit var b: ActivityMainBinding
    lateinit var store: Store
    val tabs = mutableListOf<Tab>()
    lateinit var cur: Tab

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        store = Store(this)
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
        override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
            if (t === cur) showUrl(url)
        }

        override fun onPageFinished(v: WebView, url: String) {
            if (t === cur) showUrl(url)
            store.addHistory(url, v.title ?: url)
        }
    }
}
