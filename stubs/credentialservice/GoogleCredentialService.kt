/*
 * Stand-in for Google's sign-in provider behind Android's credential service: a Robolectric shadow
 * of android.credentials.CredentialManager, registered in robolectric.properties. It signs in the
 * device's first Google account with an unsigned ID token for the request's client id and nonce.
 */
package credentialservice

import android.accounts.AccountManager
import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class GoogleCredentialService {
    /**
     * Unlike the platform manager, this shadow ignores the cancellation signal, reads only the
     * first credential option, and picks the device's first Google account without asking the
     * user.
     */
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val option = GetSignInWithGoogleOption.createFrom(request.credentialOptions[0].credentialRetrievalData)
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        executor.execute {
            if (account == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device"))
                return@execute
            }
            val claims = JSONObject().put("aud", option.serverClientId).put("email", account.name).put("nonce", option.nonce)
            val idToken = "${base64Url("""{"alg":"none"}""")}.${base64Url(claims.toString())}."
            val credential = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(idToken).build()
            callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
        }
    }

    /**
     * This always succeeds and ignores the request, whereas the platform call asks the credential
     * providers to clear their state.
     */
    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<Void?, ClearCredentialStateException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun base64Url(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
}
