package sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A lock. */
class MessageQueue {
    private val mutex = Mutex()

    suspend fun acquire() = mutex.lock()

    /**
     * The owner must match the one given to acquire, which is null; any other owner throws
     * IllegalStateException.
     */
    fun release(owner: Any?) = mutex.unlock(owner)

    /** Runs [block] holding the lock and returns its result. */
    suspend fun <T> execute(block: suspend () -> T): T = mutex.withLock { block() }
}
