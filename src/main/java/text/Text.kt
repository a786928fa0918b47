package text

import android.util.SparseArray
import app.crypto.storage.SecureStorage
import metadata.FlatBufferReader
import tables.BufferView

/** Item [index] of the metadata list held in the repository's state. */
class CodepointIterator(repo: SecureStorage, index: Int) {
    private val table: BufferView

    init {
        val root = repo.state as FlatBufferReader
        // The slot holds a relative offset, not the table itself.
        val at = root.element(6, index)
        // Offsets count from their own position: a slot at 100 holding 40 gives a table at 140.
        table = BufferView(at + root.buffer.getInt(at), root.buffer)
    }

    /** The item's table: field 4 its id, field 16 its codepoints. */
    fun metadata() = table

    /**
     * Vtable offsets are 4 + 2 × the field index, so 16 is field index 6.
     */
    fun codepoint(index: Int) = table.buffer.getInt(table.element(16, index))
}

/** A trie node keyed by codepoint. */
class ByteCache(defaultSize: Int) {
    val children = SparseArray<ByteCache>(defaultSize)
    var item: CodepointIterator? = null

    /** Keeps [item] on the node reached by its codepoints [start] to [end], both inclusive. */
    fun add(item: CodepointIterator, start: Int, end: Int) {
        var node = this
        // Inclusive: start == end adds one level, and start > end leaves the item on this node.
        for (i in start..end) {
            val codepoint = item.codepoint(i)
            // Missing children are created, so sequences with a shared prefix share nodes.
            node = node.children.get(codepoint) ?: ByteCache(1).also { node.children.put(codepoint, it) }
        }
        node.item = item
    }
}
