/*
 * Plays Unity's part for a manual run, building an activity and then calling configure, signIn and
 * signOut in that order. Each -D property is optional, and a missing one skips its step, apart
 * from the nonce, which is passed as null. Replies are printed by the UnityPlayer stub.
 */
package com.torrolix.googlesigninplugin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.os.Looper.getMainLooper
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Plays Unity's part: -Daccount adds a Google account, -DclientId configures, -Dnonce goes with signIn.
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        System.getProperty("account")?.let { shadowOf(AccountManager.get(activity)).addAccount(Account(it, "com.google")) }
        System.getProperty("clientId")?.let { GoogleSignInPlugin.configure(it) }
        GoogleSignInPlugin.signIn("Auth", "OnSignIn", System.getProperty("nonce"))
        GoogleSignInPlugin.signOut("Auth", "OnSignOut")
        // Without this idle, replies still queued on the main looper would not be printed before
        // the test ends.
        shadowOf(getMainLooper()).idle()
    }
}
