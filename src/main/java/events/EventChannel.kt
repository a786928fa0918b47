package events

/** The consumer of an actor's messages, handed in by the caller. */
interface EventChannel
