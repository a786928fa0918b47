/*
 * Tests SecureStorage as an actor whose channel closes when its scope's job ends. It also tests it
 * as a run-once migration over a KeysetManager, which must apply its tasks once and leave the lock
 * free after a task fails.
 */
import app.crypto.storage.SecureStorage
import events.EventChannel
import jobs.CoroutineJob
import jobs.JobScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.KeysetManager

/** Jobs 10 and 11: the actor and the run-once migration. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun actorChannelClosesWithTheCauseWhenTheScopeEnds() {
        val job = CoroutineJob(true)
        val causes = ArrayList<Throwable?>()
        val actor = SecureStorage(JobScope(job), { causes.add(it) }, object : EventChannel {})
        val channel = actor.random as Channel<Any?>
        // The channel is expected to queue 1000 messages without refusing any.
        repeat(1000) { assertTrue(channel.trySend(it).isSuccess) }
        val cause = IllegalStateException("scope ended")
        // Completing the job is expected to pass the cause to the callback once and to close the
        // channel.
        job.complete(cause)
        assertEquals(listOf(cause), causes)
        assertTrue(channel.isClosedForSend)

        // A scope with no job is expected to leave the channel open.
        val unscoped = SecureStorage(JobScope(null), { causes.add(it) }, object : EventChannel {})
        assertFalse((unscoped.random as Channel<*>).isClosedForSend)
    }

    private val increment = { value: Any? -> (value as Int) + 1 }

    @Test
    fun migrationRunsItsTasksOnceAndPublishesTheResult() = runBlocking {
        val manager = KeysetManager(1)
        val migration = SecureStorage(manager, listOf(increment, { value: Any? -> (value as Int) * 10 }))
        // The second call must do nothing: (1 + 1) * 10 gives 20, applied only once.
        migration.migrateSuspend()
        migration.migrateSuspend()
        assertEquals(20, manager.stored)
        assertEquals(20, manager.stateHolder.latest!!.value)

        val untouched = KeysetManager("stored")
        SecureStorage(untouched, emptyList<Any>()).migrateSuspend()
        // With no tasks, the stored value itself is expected to be published.
        assertSame("stored", untouched.stateHolder.latest!!.value)
    }

    @Test
    fun failedTaskLeavesTheLockFreeAndTheMigrationPending() = runBlocking {
        var calls = 0
        val manager = KeysetManager(1)
        // Only the first call of the first task throws, so the retry runs both tasks and turns 1
        // into 2.
        val migration = SecureStorage(manager, listOf({ value: Any? -> if (calls++ == 0) throw IllegalStateException() else value }, increment))
        assertTrue(runCatching { migration.migrateSuspend() }.exceptionOrNull() is IllegalStateException)
        assertEquals(1, manager.stored)
        // The timeout turns a lock left held by the failed run into a failure rather than a hang.
        withTimeout(5000) { migration.migrateSuspend() }
        assertEquals(2, manager.stored)
    }
}
