package store

import app.crypto.storage.SecureStorage
import kotlinx.coroutines.channels.Channel
import sync.MessageQueue
import kotlin.coroutines.Continuation

/** Called with the cause when the actor's scope ends. */
fun interface MigrationCallback {
    operator fun invoke(cause: Throwable?)
}

/** Runs when the scope's job ends: tells [onComplete], then closes the actor's channel with the cause. */
class CompletionListener(private val onComplete: MigrationCallback, private val actor: SecureStorage) {
    /**
     * The callback sees the cause before the channel closes; if the callback throws, the channel
     * stays open. actor.random must hold a Channel.
     */
    fun invoke(cause: Throwable?) {
        onComplete(cause)
        (actor.random as Channel<*>).close(cause)
    }
}

/** The state read from storage. */
class KeysetState(val value: Any?)

/** The store a migration runs on, holding its stored value. */
class KeysetManager(@Volatile var stored: Any?) {
    /**
     * A Mutex is not reentrant, so code already holding it must pass hasLock = true to readState.
     */
    private val lock = MessageQueue()
    val stateHolder = StateHolder()

    fun scope() = lock

    /** Publishes the latest state to readers. */
    class StateHolder {
        /**
         * Volatile, so readers on other threads see the newest state without taking the lock.
         */
        @Volatile
        var latest: KeysetState? = null

        fun update(state: KeysetState) {
            latest = state
        }
    }

    companion object {
        /**
         * Passing false while holding the lock suspends forever.
         */
        suspend fun readState(manager: KeysetManager, hasLock: Boolean): KeysetState =
            if (hasLock) KeysetState(manager.stored) else manager.lock.execute { KeysetState(manager.stored) }
    }
}

/** Under the manager's lock: applies the owner's tasks once to the stored value and stores the result. */
class InitBlock(private val manager: KeysetManager, private val owner: SecureStorage, continuation: Continuation<*>?) :
    suspend () -> KeysetState {
    override suspend fun invoke(): KeysetState {
        // Already runs under the lock, hence hasLock = true.
        var value = KeysetManager.readState(manager, true).value
        // Tasks apply in list order: 1, then +1, then ×10 gives 20.
        for (task in owner.random as List<*>) {
            @Suppress("UNCHECKED_CAST")
            value = (task as (Any?) -> Any?)(value)
        }
        // Nothing is stored unless every task returns. A throwing task leaves both the stored
        // value and the task list as they were.
        manager.stored = value
        owner.random = null
        return KeysetState(value)
    }
}
