// Stand-in for the payment SDK's return-link registry (its obfuscated rm.b_2; the SDK is not
// served): b() registers the app's return link and gives the handler that recognises it. No
// payment is ever made here, so a return brings no purchase: the handler only tells whether an
// intent is the return link.
package rm

import android.app.Application
import android.content.Intent
import android.net.Uri

object b_2 {
    @JvmStatic
    fun b(
        app: Application,
        appId: String,
        returnDeepLink: String,
        theme: Any?,
        loggerFactory: Any? = null,
        debugLogs: Boolean = false
    ): a_2 {
        val link = Uri.parse(returnDeepLink)
        return object : a_2 {
            override fun a(intent: Intent): Boolean {
                val data = intent.data ?: return false
                return data.scheme == link.scheme && data.host == link.host
            }
        }
    }
}
