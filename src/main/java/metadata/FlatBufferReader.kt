package metadata

import tables.BufferView
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The root table of a metadata buffer; its field 6 is the vector of item tables. */
class FlatBufferReader(data: ByteBuffer) :
    BufferView(data.order(ByteOrder.LITTLE_ENDIAN).getInt(data.position()) + data.position(), data)
