/*
 * Exposes static entry points that Unity can call through its Java bridge, and delivers every
 * result as a string sent with UnitySendMessage to the named GameObject and method. configure must
 * run first; until then, signIn and signOut reply "ERROR:NotConfigured" at once. Each call creates
 * a new GoogleSignInManager bound to Unity's current activity.
 */
package com.torrolix.googlesigninplugin

import android.app.Activity
import com.unity3d.player.UnityPlayer

object GoogleSignInPlugin {
    /**
     * Is null until configure is called, and keeps its value across later calls.
     */
    private var webClientId: String? = null

    @JvmStatic
    fun configure(webClientId: String) {
        this.webClientId = webClientId
    }

    @JvmStatic
    fun signIn(gameObjectName: String, callbackMethod: String, nonce: String? = null) {
        val clientId = webClientId ?: run {
            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "ERROR:NotConfigured")
            return
        }
        val activity: Activity = UnityPlayer.currentActivity!!
        val manager = GoogleSignInManager(activity, clientId)
        
        // On success the raw ID token is sent. Errors carry an "ERROR:" prefix so the receiver can
        // tell them apart, for example "ERROR:Google Sign-In failed: ...".
        manager.signIn(
            nonce = nonce,
            onSuccess = { idToken ->
                UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, idToken)
            },
            onError = { error ->
                UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "ERROR:$error")
            }
        )
    }

    @JvmStatic
    fun signOut(gameObjectName: String, callbackMethod: String) {
        val clientId = webClientId ?: run {
            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "ERROR:NotConfigured")
            return
        }
        val activity: Activity = UnityPlayer.currentActivity!!
        val manager = GoogleSignInManager(activity, clientId)
        
        // The sign-out outcome is one of two fixed strings and carries no "ERROR:" prefix.
        manager.signOut { success ->
            val result = if (success) "SIGNED_OUT" else "SIGN_OUT_FAILED"
            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, result)
        }
    }
}
