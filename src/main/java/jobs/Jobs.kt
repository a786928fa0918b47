package jobs

import store.CompletionListener
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A job: its state is an [ActiveJobMarker] while it runs, its completion value after. */
open class JobRegistry(active: Boolean) {
    @Volatile
    @JvmField
    var state: Any? = if (active) ActiveJobMarker() else null
    private var parent: JobRegistry? = null

    /** A null parent: no outer job. */
    fun attachParent(parent: JobRegistry?) {
        this.parent = parent
    }

    /** Keeps [handler] until completion, or runs it at once on a finished job. */
    fun addHandler(onCancelling: Boolean, handler: JobHandler) {
        // Runs under the lock, so a racing complete either finds the handler in the list or this
        // call runs it. A finished job passes its value as the cause only when the value is a
        // Throwable.
        synchronized(this) { (state as? ActiveJobMarker)?.handlers?.add(handler) } ?: handler.invoke(state as? Throwable)
    }

    companion object {
        /**
         * Finds the field by the name "state", so renaming it fails at class initialisation.
         */
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<JobRegistry, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobRegistry::class.java, Any::class.java, "state")
    }
}

/** The state of a running job, holding its handlers. */
class ActiveJobMarker {
    val handlers = ArrayList<JobHandler>()
}

class CoroutineJob(active: Boolean) : JobRegistry(active) {
    /** Finishes the job once with [value] and runs its handlers. */
    fun complete(value: Any?) {
        // Only the first call finds the marker; later calls return without running the handlers
        // again.
        val marker = synchronized(this) {
            (state as? ActiveJobMarker)?.also { state = value }
        } ?: return
        // Runs outside the lock. No handler is added after the swap, so the list no longer
        // changes.
        marker.handlers.forEach { it.invoke(value as? Throwable) }
    }
}

/** Passes a job's completion cause to [listener]. */
class JobHandler(kind: Int, private val listener: CompletionListener) {
    fun invoke(cause: Throwable?) = listener.invoke(cause)
}

object JobKey {
    val instance = this
}

class JobScope(private val job: JobRegistry?) {
    /**
     * A null job still gives a one-entry map.
     */
    fun context(): Map<JobKey, JobRegistry?> = mapOf(JobKey.instance to job)
}
