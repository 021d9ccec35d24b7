/*
 * Covers saving and filling logins. The tests call submit on the registered wisrixLogins object as
 * page script would, fire onPageFinished by hand, and read the last evaluated script to see what
 * was injected or filled. PasswordStore's replace, listing and delete rules are checked directly.
 */
package com.fenbetia.wisrix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    private val a = Launch.start()
    private val web get() = shadowOf(a.cur.web)

    private fun finish(url: String) = web.webViewClient.onPageFinished(a.cur.web, url)

    @Test
    fun submitOffersToSaveOnceAndTheListDeletes() {
        finish("https://login.example:8443/signin")
        // Every finished page gets the capture script.
        assertTrue(web.lastEvaluatedJavascript.contains("wisrixLogins.submit"))
        val page = web.getJavascriptInterface("wisrixLogins") as MainActivity.Logins
        // The path and query are dropped, leaving the origin with scheme, host and port 8443.
        page.submit("https://login.example:8443/signin?next=1", "ann", "s3cret")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Save password for https://login.example:8443?", shadowOf(ask).message)
        press()
        assertTrue(a.passwords.hasExact("https://login.example:8443", "ann", "s3cret"))
        page.submit("https://login.example:8443/other", "ann", "s3cret")
        page.submit("https://login.example:8443/other", "ann", "")
        // Resubmitting the saved triple, and submitting an empty password, both ask nothing, so
        // the latest dialog is still the first one.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog())

        a.menu("Passwords")
        choose("https://login.example:8443 - ann")
        // The positive button of the entry's dialog is Delete.
        press()
        assertTrue(a.passwords.list().isEmpty())
    }

    @Test
    fun savedLoginsAreFilledWithAChoiceWhenSeveral() {
        a.passwords.save("https://login.example", "ann", "pw-a")
        finish("https://login.example/")
        // With one saved login the fill runs at once, and the script ends with the quoted username
        // and password.
        assertTrue(web.lastEvaluatedJavascript.endsWith("(\"ann\",\"pw-a\")"))
        a.passwords.save("https://login.example", "bob", "pw-b")
        finish("https://login.example/again")
        // With two saved logins a chooser opens instead, and bob, saved later, is listed first.
        assertEquals("bob", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items[0])
        choose("ann")
        assertTrue(web.lastEvaluatedJavascript.endsWith("(\"ann\",\"pw-a\")"))
    }

    @Test
    fun storeReplacesByOriginAndUserListsNewestFirstAndDeletesOne() {
        val s = a.passwords
        s.save("https://a.example", "ann", "old")
        s.save("https://a.example", "bob", "b")
        s.save("https://b.example", "ann", "c")
        // Saving ann again for a.example replaces her password rather than adding a second entry.
        s.save("https://a.example", "ann", "new")
        assertTrue(s.hasExact("https://a.example", "ann", "new"))
        assertFalse(s.hasExact("https://a.example", "ann", "old"))
        // After the replace, a.example lists bob before ann, and deleting bob leaves a.example's
        // ann, then b.example's ann.
        assertEquals(listOf("bob", "ann"), s.forOriginList("https://a.example").map { it.username })
        s.delete("https://a.example", "bob")
        assertEquals(listOf("https://a.example - ann", "https://b.example - ann"), s.list().map { "${it.origin} - ${it.username}" })
    }
}
