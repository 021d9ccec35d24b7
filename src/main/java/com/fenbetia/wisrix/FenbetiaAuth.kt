package com.fenbetia.wisrix

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/**
 * Sign-in via openid-appauth using the authorization code flow.
 * Tokens are persisted in encrypted preferences.
 */
class FenbetiaAuth(ctx: Context) {
    companion object {
        const val ISSUER = "https://sso.idp.example/realms/main"
        const val CLIENT_ID = "YOUR_CLIENT_ID"
        const val REDIRECT = "com.fenbetia.wisrix:/oauth2redirect"
        const val SCOPE = "openid profile email offline_access"
    }

    /**
     * The AES256_SIV key scheme is deterministic, so the same preference name always encrypts the
     * same way and lookups by "state" work.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        ctx, "wisrix-auth",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private var state: AuthState = load()
    val service = AuthorizationService(ctx)
    private var pending: AuthorizationRequest? = null   // in-progress authorization started by authUrl

    /**
     * Only a refresh token counts as signed in; an access token alone does not.
     */
    fun isSignedIn() = state.refreshToken != null
    /**
     * Null when there is no ID token or its "email" claim is not a string.
     */
    fun getEmail(): String? = (state.parsedIdToken?.additionalClaims?.get("email") as? String)

    /** Run OIDC discovery then hand back the system sign-in Intent (may be null + error). */
    fun buildAuthIntent(cb: (Intent?, String?) -> Unit) {
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(ISSUER)) { cfg, ex ->
            if (cfg == null) return@fetchFromIssuer cb(null, ex?.errorDescription ?: "discovery failed")
            val req = AuthorizationRequest.Builder(
                cfg, CLIENT_ID, ResponseTypeValues.CODE, Uri.parse(REDIRECT)
            ).setScope(SCOPE).build()
            // This path never sets pending, so handleRedirect cannot complete a sign-in started
            // here; its result goes to handleResult.
            cb(service.getAuthorizationRequestIntent(req), null)
        }
    }

    /**
     * Discover the issuer configuration and return the authorization URL to open
     * inside the browser WebView. The request is kept pending so the redirect
     * (intercepted by the WebView) can be exchanged via [handleRedirect].
     */
    fun authUrl(cb: (String?, String?) -> Unit) {
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(ISSUER)) { cfg, ex ->
            if (cfg == null) return@fetchFromIssuer cb(null, ex?.errorDescription ?: "discovery failed")
            val req = AuthorizationRequest.Builder(
                cfg, CLIENT_ID, ResponseTypeValues.CODE, Uri.parse(REDIRECT)
            ).setScope(SCOPE).build()
            // Kept because the token exchange is built from this request. Calling authUrl again
            // replaces it, and an earlier URL's redirect is then refused for its state.
            pending = req
            cb(req.toUri().toString(), null)
        }
    }

    /**
     * Handle a redirect URI intercepted from the WebView. If it carries an authorization code,
     * exchange it for tokens and persist the resulting AuthState.
     */
    fun handleRedirect(url: String, done: (Boolean, String?) -> Unit) {
        val req = pending ?: return done(false, "no pending sign-in")
        val uri = Uri.parse(url)
        // An OAuth error redirect carries "error" and may carry "error_description". It is
        // reported before any response is built.
        uri.getQueryParameter("error")?.let {
            return done(false, uri.getQueryParameter("error_description") ?: it)
        }
        val resp = try {
            AuthorizationResponse.Builder(req).fromUri(uri).build()
        } catch (e: Exception) { return done(false, "invalid redirect") }
        // A redirect whose state is not the pending request's belongs to another sign-in.
        if (resp.state != req.state) return done(false, "state mismatch")
        // Recorded before the exchange so the token response merges onto this authorization.
        state.update(resp, null)
        service.performTokenRequest(resp.createTokenExchangeRequest()) { tok, tex ->
            state.update(tok, tex)
            save()
            // Cleared on success and on failure, so a retry needs a new authUrl call.
            pending = null
            done(tok != null, tex?.errorDescription)
        }
    }

    /** Exchanges the code from a sign-in result Intent for tokens. */
    fun handleResult(data: Intent, done: (Boolean, String?) -> Unit) {
        val resp = AuthorizationResponse.fromIntent(data)
        val ex = AuthorizationException.fromIntent(data)
        // A null response means the flow was cancelled or failed; the exception's description is
        // used when there is one.
        if (resp == null) return done(false, ex?.errorDescription ?: "sign-in cancelled")
        state.update(resp, ex)
        service.performTokenRequest(resp.createTokenExchangeRequest()) { tok, tex ->
            state.update(tok, tex)
            save()
            done(tok != null, tex?.errorDescription)
        }
    }

    /** Return a valid access token (refreshed if needed), or null if not signed in
     *  or the refresh failed. */
    fun freshToken(cb: (String?) -> Unit) {
        // Without a refresh token nothing can be refreshed, so it returns null without any network
        // call.
        if (state.refreshToken == null) return cb(null)
        // Drop a cached exception from a prior failure so the refresh runs.
        if (state.authorizationException != null) state = stripException(state)
        state.performActionWithFreshTokens(service) { accessToken, _, ex ->
            if (ex != null) {
                // Stripped again so the next call retries the refresh instead of replaying this
                // failure.
                state = stripException(state)
            }
            // Persist the state even when the refresh failed.
            save()
            // Any error yields null, even if an access token was passed back.
            cb(if (ex != null) null else accessToken)
        }
    }

    /** Drop every local credential. */
    fun signOut() { state = AuthState(); save() }

    /** Round-trip through JSON with AppAuth's stored mAuthorizationException removed;
     *  returns the state unchanged if that fails. */
    private fun stripException(s: AuthState): AuthState = try {
        val j = org.json.JSONObject(s.jsonSerializeString())
        j.remove("mAuthorizationException")
        AuthState.jsonDeserialize(j.toString())
    } catch (_: Exception) { s }

    fun dispose() = service.dispose()

    private fun load(): AuthState {
        val s = prefs.getString("state", null) ?: return AuthState()
        // Unreadable stored JSON gives a signed-out state. The stored string stays until the next
        // save overwrites it.
        return try {
            val parsed = AuthState.jsonDeserialize(s)
            // Heal a state persisted together with a cached exception.
            if (parsed.authorizationException != null && parsed.refreshToken != null)
                // A state without a refresh token keeps its exception; it counts as signed out
                // either way.
                stripException(parsed) else parsed
        } catch (_: Exception) { AuthState() }
    }
    /**
     * The whole AuthState is rewritten each time; apply() commits asynchronously.
     */
    private fun save() = prefs.edit().putString("state", state.jsonSerializeString()).apply()
}
