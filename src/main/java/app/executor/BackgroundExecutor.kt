/*
 * Shared TaskExecutor backed by one thread pool, built from PoolFactory on first use.
 */
package app.executor

import bh.LazyFactory
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

object BackgroundExecutor : TaskExecutor {
    private val threadPool: ThreadPoolExecutor by LazyFactory.create(
        PoolFactory
    )

    /**
     * The returned Future is what launchTask and asyncTask cancel.
     */
    override fun execute(command: () -> Any?): Future<*> = threadPool.submit(command)
}
