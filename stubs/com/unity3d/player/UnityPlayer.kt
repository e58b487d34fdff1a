/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies at run time.
 * Whoever plays Unity's part sets currentActivity; UnitySendMessage prints the message Unity would
 * deliver as "GameObject.Method: message" and keeps it in messages.
 */
package com.unity3d.player

import android.app.Activity

object UnityPlayer {
    @JvmField
    var currentActivity: Activity? = null

    val messages = mutableListOf<String>()

    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        val line = "$gameObject.$method: $message"
        println(line)
        messages += line
    }
}
