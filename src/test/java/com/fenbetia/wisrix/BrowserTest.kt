/*
 * Drives the launched activity through its views and the WebView shadow, calling the client
 * callbacks by hand because no page really loads. The tests cover the start screen, typed input,
 * progress and security labels, opening, switching and closing tabs, and the history rules of
 * Store.
 */
package com.fenbetia.wisrix

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val a = Launch.start()

    @Test
    fun startShowsToolbarAndOneTab() {
        assertEquals(1, a.tabs.size)
        // The container's only child is the current tab's WebView.
        assertSame(a.cur.web, a.b.webContainer.getChildAt(0))
        assertEquals("1", a.b.btnTabs.text.toString())
        assertEquals(View.GONE, a.b.tabSwitcher.visibility)
    }

    @Test
    fun browseLoadsFollowsProgressAndRecordsHistory() {
        val web = shadowOf(a.cur.web)
        a.b.omnibox.setText("example.com")
        // example.com has a dot and no space, so it becomes an https address; wisrix help has a
        // space, so it becomes a search with the space encoded as %20.
        a.b.omnibox.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.com", web.lastLoadedUrl)
        a.b.omnibox.setText("wisrix help")
        a.b.omnibox.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://duckduckgo.com/?q=wisrix%20help", web.lastLoadedUrl)

        web.webChromeClient.onProgressChanged(a.cur.web, 40)
        assertEquals(View.VISIBLE, a.b.progress.visibility)
        assertEquals(40, a.b.progress.progress)
        // An http URL at page start sets Not secure, and the https finish below sets Secure again.
        web.webViewClient.onPageStarted(a.cur.web, "http://plain.example/", null)
        assertEquals("Not secure", a.b.security.text.toString())
        web.webChromeClient.onProgressChanged(a.cur.web, 100)
        web.webViewClient.onPageFinished(a.cur.web, "https://example.com/")
        assertEquals(View.GONE, a.b.progress.visibility)
        assertEquals("Secure", a.b.security.text.toString())
        assertEquals("https://example.com/", a.b.omnibox.text.toString())
        // onPageFinished is what writes history, newest at index 0.
        assertEquals("https://example.com/", a.store.history()[0].url)

        a.b.btnReload.performClick()
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun tabsOpenSelectAndClose() {
        val first = a.cur
        a.b.btnTabs.performClick()
        assertEquals(View.VISIBLE, a.b.tabSwitcher.visibility)
        a.b.switcherNew.performClick()
        assertEquals("2", a.b.btnTabs.text.toString())
        assertNotSame(first, a.cur)

        a.b.btnTabs.performClick()
        assertEquals(2, a.b.tabList.childCount)
        // Cards follow the order of tabs, so card 0 is the first tab.
        a.b.tabList.getChildAt(0).performClick()
        assertSame(first, a.cur)
        assertSame(first.web, a.b.webContainer.getChildAt(0))
        assertEquals(View.GONE, a.b.tabSwitcher.visibility)

        a.b.btnTabs.performClick()
        (a.b.tabList.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        // Card 0's cross is its second child; the switcher redraws after the close, leaving one
        // card.
        assertEquals(1, a.tabs.size)
        assertEquals(1, a.b.tabList.childCount)
        (a.b.tabList.getChildAt(0) as LinearLayout).getChildAt(1).performClick()
        // Closing the only tab opens a new one, so the count stays 1 with a different current tab.
        assertEquals(1, a.tabs.size)
        assertNotSame(first, a.cur)
        a.b.switcherDone.performClick()
        assertEquals(View.GONE, a.b.tabSwitcher.visibility)
    }

    @Test
    fun historyMovesRevisitsToTheFrontSkipsLocalPagesAndKeepsTheNewest500() {
        val store = Store(RuntimeEnvironment.getApplication())
        store.addHistory("https://a.example/", "A")
        store.addHistory("https://b.example/", "B")
        store.addHistory("https://a.example/", "A again")
        store.addHistory("about:blank", "")
        store.addHistory("file:///sdcard/x.html", "")
        // Revisiting a.example moves it ahead of b.example with its new title, and about: and
        // file: URLs are not stored.
        assertEquals(listOf("https://a.example/", "https://b.example/"), store.history().map { it.url })
        assertEquals("A again", store.history()[0].title)

        // With the two earlier entries, 503 URLs go in and the newest 500 are kept: p2 to p501, so
        // p1, a and b are dropped.
        for (i in 1..501) store.addHistory("https://p$i.example/", "")
        assertEquals(500, store.history().size)
        assertEquals("https://p501.example/", store.history().first().url)
        assertEquals("https://p2.example/", store.history().last().url)

        store.clearHistory()
        assertEquals(emptyList<Store.Item>(), store.history())
        // Clearing also records when it happened.
        assertEquals(true, store.historyClearedAt > 0)
    }
}
