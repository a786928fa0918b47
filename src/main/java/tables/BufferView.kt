package tables

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/** One FlatBuffers table, starting at [start] in [data]. */
open class BufferView(start: Int, data: ByteBuffer) : Table() {
    init {
        // __reset reads the vtable offset stored at start, so start must be a table's position.
        __reset(start, data)
    }

    val buffer: ByteBuffer get() = bb
    val position: Int get() = bb_pos

    /** The field's offset from the table start, 0 when the field is absent. */
    fun offset(vtableOffset: Int) = __offset(vtableOffset)

    /** Where element [index] of the 4-byte vector in field [vtableOffset] stands. */
    fun element(vtableOffset: Int, index: Int) = __vector(__offset(vtableOffset)) + index * 4
}
