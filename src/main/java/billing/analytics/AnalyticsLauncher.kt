package billing.analytics

import app.executor.BackgroundExecutor
import app.executor.asyncTask

/**
 * Utility class for launching analytics-related tasks in the background.
 */
class AnalyticsLauncher {
    /**
     * Launches a given [block] in the background using the [BackgroundExecutor].
     *
     * @param block The code to be executed asynchronously.
     */
    fun launchInBackground(block: () -> Unit) {
        // Returns without waiting; block runs later on BackgroundExecutor.
        asyncTask(BackgroundExecutor, null, block)
    }
}
