package serialization

import android.content.SharedPreferences
import types.KeyTypeInfo
import java.nio.ByteBuffer

object KeyFactory {
    /**
     * Zero bytes long. The array is shared, so it must not be written.
     */
    val EMPTY_PREFIX = KeyTypeInfo(ByteArray(0))

    /**
     * A null id throws NullPointerException. For example, 7 gives 00 00 00 00 07.
     */
    fun legacyPrefix(id: Int?) = prefix(0, id!!)

    /**
     * For example, 0x01020304 gives 01 01 02 03 04.
     */
    fun tinkPrefix(id: Int?) = prefix(1, id!!)

    // A marker byte, then the ID as 4 big-endian bytes.
    private fun prefix(marker: Byte, id: Int) = KeyTypeInfo(ByteBuffer.allocate(5).put(marker).putInt(id).array())
}

/**
 * Equality covers both fields, so one identifier can be registered once per type.
 */
data class KeyIdentifier(val type: Class<*>, val identifier: Any)

interface KeyParser {
    val identifier: Any
}

interface KeySerializer {
    val identifier: Any
}

/** The type whose class keys the registered parsers. */
class KeyFormat

class KeysetRegistry(
    val typeSerializers: Map<KeyIdentifier, Any>,
    val keyParsers: Map<KeyIdentifier, KeyParser>,
    val typeParsers: Map<KeyIdentifier, Any>,
    val keySerializers: Map<KeyIdentifier, KeySerializer>
)

/** The stored values, held in their SharedPreferences; its class keys the registered serializers. */
class KeyRecord(val preferences: SharedPreferences)
