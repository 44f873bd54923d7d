/*
 * Builds the pool with three core threads and unbounded extra threads that exit after ten idle
 * seconds; SynchronousQueue hands each task straight to a thread.
 */
package app.executor

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object PoolFactory : () -> ThreadPoolExecutor {
    override fun invoke(): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            3,
            Int.MAX_VALUE,
            10L,
            TimeUnit.SECONDS,
            SynchronousQueue()
        )
    }
}
