/*
 * Builds a metadata buffer by hand and checks how SecureStorage indexes it. The test expects the
 * item ids joined into its cipher char array and a codepoint trie in its random field, and it
 * expects an item with no codepoints to be logged and then throw.
 */
import android.graphics.Typeface
import app.crypto.storage.SecureStorage
import com.google.flatbuffers.FlatBufferBuilder
import metadata.FlatBufferReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import text.ByteCache
import java.nio.ByteBuffer

/** Job 9: the emoji metadata index. */
@RunWith(RobolectricTestRunner::class)
class EmojiIndexTest {
    /** A metadata buffer: root field 6 the items; item field 4 the id, field 16 the codepoints. */
    private fun metadata(vararg items: IntArray): ByteBuffer {
        val builder = FlatBufferBuilder()
        val tables = items.map { item ->
            builder.startVector(4, item.size - 1, 4)
            item.drop(1).reversed().forEach { builder.addInt(it) }
            val codepoints = builder.endVector()
            // Seven slots put slot 0 at vtable offset 4 and slot 6 at offset 16, the fields
            // CodepointIterator reads.
            builder.startTable(7)
            builder.addInt(0, item[0], 0)
            builder.addOffset(6, codepoints, 0)
            builder.endTable()
        }
        val list = builder.createVectorOfTables(tables.toIntArray())
        // Slot 1 sits at vtable offset 6, the field FlatBufferReader reads as the item list.
        builder.startTable(2)
        builder.addOffset(1, list, 0)
        builder.finish(builder.endTable())
        return builder.dataBuffer()
    }

    @Test
    fun indexesIdsAndCodepointsOfEveryItem() {
        val family = intArrayOf(0x1F46A, 0x1F468, 0x200D, 0x1F469)
        val storage = SecureStorage(Typeface.DEFAULT, FlatBufferReader(metadata(intArrayOf(0x263A, 0x263A), family)))
        // Ids are expected to be joined with a zero char between them; the second id takes two
        // UTF-16 chars.
        assertEquals("\u263A\u0000" + String(Character.toChars(0x1F46A)), String(storage.cipher as CharArray))
        val trie = storage.random as ByteCache
        assertNotNull(trie.children.get(0x263A).item)
        val man = trie.children.get(0x1F468)
        assertNull(man.item)
        val last = man.children.get(0x200D).children.get(0x1F469)
        // Reads field 4 of the item reached by the last codepoint, which holds its id.
        assertEquals(0x1F46A, last.item!!.metadata().let { it.buffer.getInt(it.position + it.offset(4)) })
    }

    @Test
    fun itemWithoutCodepointsIsReportedAndAbortsConstruction() {
        assertThrows(NullPointerException::class.java) {
            SecureStorage(Typeface.DEFAULT, FlatBufferReader(metadata(intArrayOf(0x263A, 0x263A), intArrayOf(0x2764))))
        }
        assertEquals("invalid metadata codepoint length", lastReport())
    }
}
