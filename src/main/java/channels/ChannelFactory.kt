package channels

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Capacity 0 gives a rendezvous channel, where each send waits for a receiver.
 */
object ChannelFactory {
    /** A channel of [capacity] (Int.MAX_VALUE: unlimited); a null overflow suspends the sender. */
    fun create(capacity: Int, onBufferOverflow: BufferOverflow?, flags: Int): Channel<Any?> =
        Channel(capacity, onBufferOverflow ?: BufferOverflow.SUSPEND)
}
