// Stand-in for Google sign-in (Credential Manager / Google ID), which is not rebuilt here: hands the
// sign-in screen an unsigned ID token for one fixed test account, for the client id it asked for.
package stubs

import org.json.JSONObject
import java.util.Base64

object GoogleSignInStub {
    // header.payload. (base64url, no padding, empty signature)
    fun requestIdToken(serverClientId: String): String {
        val header = """{"alg":"none","typ":"JWT"}"""
        val payload = """{"iss":"https://accounts.google.com","sub":"test-account","email":"teste@example.com","aud":${JSONObject.quote(serverClientId)}}"""
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return listOf(header, payload).joinToString(".", postfix = ".") { b64.encodeToString(it.toByteArray()) }
    }
}
