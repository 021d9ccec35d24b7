/*
 * Exercises sign-in end to end against a local identity provider started once for the class.
 * Authorization URLs are followed by hand to the redirect the provider issues, and that redirect
 * goes either to the tab's client or straight to handleRedirect. The tests cover the menu flow,
 * refused redirects and token refresh, with await pumping the main looper until callbacks from
 * other threads arrive.
 */
package com.fenbetia.wisrix

import net.openid.appauth.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.HttpURLConnection
import java.net.URL

/** Sign-in against the stand-in identity provider, started on loopback port 443. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val a = Launch.start()

    /** Follows an authorization URL as the WebView would, to the redirect the provider sends. */
    private fun redirectOf(url: String) = (URL(url).openConnection() as HttpURLConnection)
        .run { instanceFollowRedirects = false; getHeaderField("Location") }

    /**
     * Blocks until authUrl's callback delivers a URL; each call starts a new authorization
     * request.
     */
    private fun authUrl(): String {
        var url: String? = null
        a.auth.authUrl { u, _ -> url = u }
        await { url != null }
        return url!!
    }

    @Test
    fun signInThroughATabThenSignOut() {
        a.menu("Sign in")
        await { a.tabs.size == 2 }
        val web = shadowOf(a.cur.web)
        // true shows that the client took over the redirect instead of letting the WebView load
        // it.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(a.cur.web, redirectOf(web.lastLoadedUrl)))
        await { ShadowToast.getTextOfLatestToast() == "Signed in as user@fenbetia.example" }
        a.menu("Signed in as user@fenbetia.example")
        a.menu("Sign out")
        assertFalse(a.auth.isSignedIn())
    }

    @Test
    fun deniedOrForeignRedirectIsRefused() {
        var result: Pair<Boolean, String?>? = null
        // deny=1 makes the provider answer with an error. The result is checked without waiting,
        // so this callback must already have run.
        a.auth.handleRedirect(redirectOf(authUrl() + "&deny=1")) { ok, err -> result = ok to err }
        assertEquals(false to "The user denied the request", result)
        // earlier is a valid redirect for a request that the next authUrl call supersedes, so its
        // state no longer matches.
        val earlier = redirectOf(authUrl())
        authUrl()
        result = null
        a.auth.handleRedirect(earlier) { ok, err -> result = ok to err }
        await { result != null }
        assertEquals(false to "state mismatch", result)
    }

    @Test
    fun freshTokenRefreshesAfterExpiryStateSurvivesAndSignedOutGivesNull() {
        var ok = false
        a.auth.handleRedirect(redirectOf(authUrl())) { done, _ -> ok = done }
        await { ok }
        // Forcing needsTokenRefresh on the private state makes freshToken fetch a new token
        // instead of returning the cached one.
        val old = ReflectionHelpers.getField<AuthState>(a.auth, "state").apply { needsTokenRefresh = true }.accessToken
        var token: String? = null
        a.auth.freshToken { token = it }
        await { token != null }
        assertNotEquals(old, token)
        // A second instance built on the same context sees the signed-in email, so the state
        // outlives the first instance.
        val again = FenbetiaAuth(a)
        assertEquals("user@fenbetia.example", again.getEmail())
        assertTrue(again.isSignedIn())
        again.dispose()

        a.auth.signOut()
        var called = false
        // After sign-out the callback gets null, and it runs before freshToken returns, as called
        // shows without await.
        a.auth.freshToken { assertNull(it); called = true }
        assertTrue(called)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startProvider() = server(443, System.getProperty("java.home") + "/bin/java", "stubs/idp/IdpServer.java", "target/idp.p12")
    }
}
