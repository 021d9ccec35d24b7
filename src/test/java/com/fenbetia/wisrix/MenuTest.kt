/*
 * Runs menu entries, and the Store and AdBlocker behind them, on a launched activity. visit loads
 * a URL and fires onPageFinished by hand, so history and the bookmark entry see the page. Dialogs
 * are answered through the shared choose helper, which fails when no item starts with the wanted
 * label, so every menu call also checks that its entry is shown.
 */
package com.fenbetia.wisrix

import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val a = Launch.start()
    private val web get() = shadowOf(a.cur.web)

    private fun visit(url: String) {
        a.go(url)
        web.webViewClient.onPageFinished(a.cur.web, url)
    }

    @Test
    fun findInPageCountsMatchesAndClears() {
        a.menu("Find in page")
        // The bar sits at index 1 of the root, and its children are query, count and close mark.
        val bar = a.b.root.getChildAt(1) as LinearLayout
        val count = bar.getChildAt(1) as TextView
        (bar.getChildAt(0) as EditText).setText("wisrix")
        // The WebView's find listener is read by reflection and fed i=2 and n=7, which must show
        // as 3/7.
        ReflectionHelpers.getField<WebView.FindListener>(a.cur.web, "mFindListener").onFindResultReceived(2, 7, true)
        assertEquals("3/7", count.text.toString())
        (bar.getChildAt(0) as EditText).setText("")
        // Emptying the query is expected to empty the count as well.
        assertEquals("", count.text.toString())
        bar.getChildAt(2).performClick()
        assertEquals(4, a.b.root.childCount)
    }

    @Test
    fun adBlockerAnswersListedHostsEmptyAndCounts() {
        // The block list is not ready at once, so the test waits until a listed host matches
        // before reading the count.
        await { AdBlocker.isAd("https://doubleclick.net/") }
        val before = AdBlocker.getCount()
        val blocked = web.webViewClient.shouldInterceptRequest(a.cur.web, "https://ad.g.doubleclick.net/x.js")!!
        // The blocked answer has an empty body, so the first read is already the end of the
        // stream.
        assertEquals(-1, blocked.data.read())
        assertNull(web.webViewClient.shouldInterceptRequest(a.cur.web, "https://example.net/"))
        // Only the blocked request counted; the allowed one added nothing.
        assertEquals(before + 1, AdBlocker.getCount())
        a.menu("Ads blocked: ${before + 1}")
    }

    @Test
    fun adBlockerMatchesListedHostsAndParentsButNothingElse() {
        await { AdBlocker.isAd("https://taboola.com/") }
        // A subdomain, and mixed case with a port, match the listed parent; a host that merely
        // begins with it, or an empty URL, does not.
        assertTrue(AdBlocker.isAd("https://cdn.taboola.com/a"))
        assertTrue(AdBlocker.isAd("http://x.y.TABOOLA.com:8080/"))
        assertFalse(AdBlocker.isAd("https://taboola.com.example.org/"))
        assertFalse(AdBlocker.isAd(""))
        val set = ReflectionHelpers.getStaticField<Set<String>>(AdBlocker::class.java, "blocked")
        // The loaded set holds no blank entries and no lines starting with #.
        assertTrue(set.none { it.isEmpty() || it.startsWith("#") })
    }

    @Test
    fun bookmarksToggleListAndOpen() {
        visit("https://a.example/")
        a.menu("Add bookmark")
        assertTrue(a.store.isBookmarked("https://a.example/"))
        visit("https://b.example/")
        a.menu("Bookmarks")
        choose("https://a.example/")
        assertEquals("https://a.example/", web.lastLoadedUrl)
        a.menu("Remove bookmark")
        assertFalse(a.store.isBookmarked("https://a.example/"))
    }

    @Test
    fun historyListsNewestFirstOpensAndClears() {
        visit("https://a.example/")
        visit("https://b.example/")
        a.menu("History")
        // Newest first: b was visited last.
        assertEquals("https://b.example/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0])
        choose("https://a.example/")
        assertEquals("https://a.example/", web.lastLoadedUrl)
        a.menu("Clear history")
        assertTrue(a.store.history().isEmpty())
    }

    @Test
    fun bookmarkRemovalLeavesOneTombstoneThatReAddingClears() {
        val s = a.store
        s.toggleBookmark("https://t.example/", "T")
        assertTrue(s.tombstones().isEmpty())
        // The first toggle added the bookmark without a tombstone. The next three remove, re-add
        // and remove it, which still leaves a single tombstone for the URL despite two removals.
        s.toggleBookmark("https://t.example/", "T")
        s.toggleBookmark("https://t.example/", "T")
        s.toggleBookmark("https://t.example/", "T")
        assertEquals(listOf("https://t.example/"), s.tombstones().map { it.url })
        // The fifth toggle re-adds the bookmark, returns true and clears the tombstone.
        assertTrue(s.toggleBookmark("https://t.example/", "T"))
        assertTrue(s.tombstones().isEmpty())
    }
}
