/*
 * Gives every caller the same Handler on the main Looper, created on the first getMainHandler
 * call.
 */
package welritec.task

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ScheduledThreadPoolExecutor

internal object MainThreadHolder {
    private val executor = lazy {
        ScheduledThreadPoolExecutor(1)
    }
    private val mainHandler = lazy {
        Handler(Looper.getMainLooper())
    }

    fun getMainHandler(): Handler = mainHandler.value
}
