package com.torrolix.googlesigninplugin

import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

// webClientId is static and stays set for the rest of the run: names sort the check made before
// configure ahead of every test that configures.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class GoogleSignInPluginTest {
    @Before
    fun clearMessages() = UnityPlayer.messages.clear()

    @Test
    fun beforeConfigureEveryCallRepliesNotConfigured() {
        GoogleSignInPlugin.signIn("Auth", "OnSignIn", "n1")
        GoogleSignInPlugin.signOut("Auth", "OnSignOut")
        assertEquals(listOf("Auth.OnSignIn: ERROR:NotConfigured", "Auth.OnSignOut: ERROR:NotConfigured"), UnityPlayer.messages)
    }
}
