/*
 * Drives GoogleSignInPlugin from JUnit under Robolectric, with the UnityPlayer stub standing in
 * for Unity and the GoogleCredentialService shadow standing in for the credential provider. Each
 * test configures the plugin, calls signIn or signOut with a game object and method name, and
 * checks the reply the plugin sends through UnitySendMessage. Replies read "GameObject.Method:
 * message". A successful sign-in reply carries an ID token, whose payload claims are decoded and
 * compared.
 */
package com.torrolix.googlesigninplugin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.os.Looper.getMainLooper
import com.unity3d.player.UnityPlayer
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

// webClientId is static and stays set for the rest of the run: names sort the check made before
// configure ahead of every test that configures.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class GoogleSignInPluginTest {
    /**
     * Gives the plugin a freshly created activity, then configures it with "web-1", the client id
     * the sign-in test later expects as "aud".
     */
    private fun configure() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GoogleSignInPlugin.configure("web-1")
    }

    /**
     * Clears earlier replies so that single() sees only this call's reply, and throws if it sent
     * none or several. Idling the main looper first runs any work the call queued there.
     */
    private fun answer(call: () -> Unit): String {
        UnityPlayer.messages.clear()
        call()
        shadowOf(getMainLooper()).idle()
        return UnityPlayer.messages.single()
    }

    /**
     * Drops the reply prefix, takes the token's middle segment and URL-decodes it into JSON. For
     * "h.p." the split gives ["h", "p", ""], so the payload "p" is used. Java's URL decoder
     * accepts the unpadded text.
     */
    private fun claims(answer: String) =
        JSONObject(String(Base64.getUrlDecoder().decode(answer.removePrefix("Auth.OnSignIn: ").split(".")[1])))

    @Test
    fun beforeConfigureEveryCallRepliesNotConfigured() {
        GoogleSignInPlugin.signIn("Auth", "OnSignIn", "n1")
        GoogleSignInPlugin.signOut("Auth", "OnSignOut")
        // No clear() is done here, so this assertion depends on this test being the first to send
        // anything.
        assertEquals(listOf("Auth.OnSignIn: ERROR:NotConfigured", "Auth.OnSignOut: ERROR:NotConfigured"), UnityPlayer.messages)
    }

    @Test
    fun signInSendsTokenForClientIdAccountAndNonce() {
        configure()
        // Registers an account of type "com.google", the only type the credential shadow looks
        // for.
        shadowOf(AccountManager.get(UnityPlayer.currentActivity)).addAccount(Account("ada@example.com", "com.google"))
        val claims = claims(answer { GoogleSignInPlugin.signIn("Auth", "OnSignIn", "n1") })
        assertEquals(listOf("web-1", "ada@example.com", "n1"), listOf("aud", "email", "nonce").map(claims::getString))
        // A null nonce is put with JSONObject.put, and a null value there removes the key, so the
        // token has no "nonce" claim.
        assertFalse(claims(answer { GoogleSignInPlugin.signIn("Auth", "OnSignIn", null) }).has("nonce"))
    }

    @Test
    fun signInWithoutAccountSendsError() {
        configure()
        assertEquals("Auth.OnSignIn: ERROR:Google Sign-In failed: No Google account on this device",
            answer { GoogleSignInPlugin.signIn("Auth", "OnSignIn", "n1") })
    }

    @Test
    fun signOutSendsSignedOut() {
        configure()
        assertEquals("Auth.OnSignOut: SIGNED_OUT", answer { GoogleSignInPlugin.signOut("Auth", "OnSignOut") })
    }

    @Test
    fun signOutWithoutCredentialServiceFails() {
        // Switched off before configure and signOut run, so the credential service is missing from
        // this test's first lookup.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        configure()
        assertEquals("Auth.OnSignOut: SIGN_OUT_FAILED", answer { GoogleSignInPlugin.signOut("Auth", "OnSignOut") })
    }
}
