/*
 * Keeps one process-wide a_2 handler in a companion-object field. init builds that handler with
 * b_2.b from the Application, a fixed app id string and a return URI. handleIntent then forwards
 * each incoming intent to the handler.
 */
package com.zenvetec.mdscan

import android.app.Application
import android.content.Intent
import rm.a_2
import rm.b_2

abstract class ReturnSchemeRegistry {

    companion object {

        private var resultHandler: a_2? = null

        fun getResultHandler(): a_2?
        {
            return resultHandler
        }

        fun setResultHandler(handler: a_2?)
        {
            resultHandler = handler
        }

        @JvmStatic
        fun init(app: Application)
        {
            // Each call to init builds a new handler and replaces the stored one.
            setResultHandler(
                b_2.b(
                    app,
                    "YOUR_APP_ID",
                    "mdscanscheme://iamback",
                    null,
                    loggerFactory = null,
                    debugLogs = false
                )
            )
        }

        /** True when the intent is the payment app's return link; false for others and before init. */
        @JvmStatic
        fun handleIntent(intent: Intent): Boolean
        {
            return getResultHandler()?.a(intent) ?: false
        }
    }
}
