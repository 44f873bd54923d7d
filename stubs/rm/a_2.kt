// Stand-in for the payment SDK's return-link handler (its obfuscated rm.a_2; the SDK is not served):
// a() takes an intent that may carry the app's return link after a payment page; see rm.b_2.
package rm

import android.content.Intent

interface a_2 {
    /** True when the intent is the registered return link (and so was handled here). */
    fun a(intent: Intent): Boolean
}
