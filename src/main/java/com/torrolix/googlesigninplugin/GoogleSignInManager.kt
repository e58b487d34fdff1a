/*
 * Runs a Sign in with Google flow and clears stored credential state through the AndroidX
 * Credential Manager, using the given activity for the credential UI. Neither operation returns a
 * value; each launches its own coroutine on the main dispatcher and reports its outcome only
 * through the callbacks passed in, which therefore run on the main thread.
 */
package com.torrolix.googlesigninplugin

import android.app.Activity
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GoogleSignInManager(private val activity: Activity, private val serverClientId: String) {
    private val credentialManager = CredentialManager.create(activity)

    /**
     * When nonce is null, no nonce is set on the Google option. Failures never throw to the
     * caller; every error is turned into a message string passed to onError.
     */
    fun signIn(nonce: String? = null, onSuccess: (idToken: String) -> Unit, onError: (errorMessage: String) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val googleOption = GetSignInWithGoogleOption.Builder(serverClientId).apply {
                    nonce?.let { setNonce(it) }
                }.build()

                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build()

                // Suspends until the credential flow finishes. Any exception thrown here,
                // including when the user dismisses the flow or no credential is available, lands
                // in the outer catch and becomes "Google Sign-In failed: ..." for onError.
                val result = credentialManager.getCredential(activity, request)
                val credential = result.credential
                // A Google ID token comes back as a CustomCredential whose type matches the Google
                // ID token type. Any other credential goes to onError with its type string.
                if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // Parse errors are caught here so that onError can tell a bad token
                        // payload apart from a failed request.
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        onSuccess(googleIdTokenCredential.idToken)
                    } catch (e: GoogleIdTokenParsingException) {
                        onError("Failed to parse Google ID Token: ${e.localizedMessage}")
                    }
                } else {
                    onError("Unexpected credential type: ${credential.type}")
                }
            } catch (e: Exception) {
                onError("Google Sign-In failed: ${e.localizedMessage}")
            }
        }
    }

    fun signOut(onComplete: (success: Boolean) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // On failure the exception is only logged, and the caller receives false instead
                // of the error message.
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
                onComplete(true)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to clear credential state", e)
                onComplete(false)
            }
        }
    }

    companion object {
        private const val TAG = "GoogleSignInManager"
    }
}
