/*
 * Tests SecureStorage as a key-parameter builder and as a parser and serializer registry, driven
 * through its state, cipher, random and key fields. Builders are expected to log through Logger
 * and return null when an input is unset, and to throw for out-of-range sizes. The registry keeps
 * the first registration under each identifier.
 */
import aead.AesCtrHmacAeadParameters
import aead.AesCtrHmacAeadVariant.CRUNCHY
import aead.AesCtrHmacAeadVariant.NO_PREFIX
import aead.AesCtrHmacAeadVariant.TINK
import aead.AesGcmParameters
import aead.AesGcmSivParameters
import androidx.lifecycle.ValueHolder
import app.crypto.storage.SecureStorage
import hmac.HmacHashType
import hmac.HmacParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import serialization.KeyFormat
import serialization.KeyIdentifier
import serialization.KeyParser
import serialization.KeyRecord
import serialization.KeySerializer
import serialization.KeysetRegistry
import types.KeyTypeInfo
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

/**
 * The message of the last Logger line captured by Robolectric, or null when there is none.
 */
fun lastReport(): String? = ShadowLog.getLogsForTag("Logger").lastOrNull()?.msg

/** Jobs 4 to 8: the key-parameter builders and the serialization registry. */
@RunWith(RobolectricTestRunner::class)
class KeyParametersTest {
    /**
     * Writes the four builder inputs straight into the fields without going through the setters,
     * so null or unchecked values can be tried.
     */
    private fun builder(keySize: Int?, second: Int?, third: Any?, variant: Any?) =
        SecureStorage(0, false).apply { state = keySize; cipher = second; random = third; key = variant }

    @Test
    fun buildsAesGcmParameters() {
        val storage = SecureStorage(0, false)
        storage.setKeySize(32)
        storage.setIvSizeTo12()
        // The next assertion expects the default to give a 16-byte tag.
        storage.setDefaultKeySize()
        storage.key = TINK
        assertEquals(AesGcmParameters(32, 12, 16, TINK), storage.buildAesGcmKey())
        storage.setIvSize(16)
        assertEquals(AesGcmParameters(32, 16, 16, TINK), storage.buildAesGcmKey())
        // A key size of 20 and an IV size of 8 are both expected to be rejected.
        assertThrows(InvalidAlgorithmParameterException::class.java) { storage.setKeySize(20) }
        assertThrows(GeneralSecurityException::class.java) { storage.setIvSize(8) }
        // The third input is unset, so the tag size is missing and the build is expected to give
        // null and a log line.
        assertNull(builder(16, 12, null, TINK).buildAesGcmKey())
        assertEquals("Tag size is not set", lastReport())
    }

    @Test
    fun buildsAesGcmSivParametersCheckingVariantBeforeIv() {
        assertEquals(AesGcmSivParameters(16, 12, 16, NO_PREFIX), builder(16, 12, 16, NO_PREFIX).buildAesGcmSivKey())
        // With both the IV and the variant unset, the SIV builder is expected to report the
        // variant first, while the GCM builder reports the IV.
        assertNull(builder(16, null, 16, null).buildAesGcmSivKey())
        assertEquals("Variant is not set", lastReport())
        assertNull(builder(16, null, 16, null).buildAesGcmKey())
        assertEquals("IV size is not set", lastReport())
    }

    @Test
    fun buildsHmacParametersWithinTheDigestSize() {
        // SHA512 accepts a 64-byte tag. With SHA256, whose digest is 32 bytes, a tag of 9 or 33
        // bytes and a key of 15 bytes are each expected to throw.
        assertEquals(HmacParameters(16, 64, TINK, HmacHashType.SHA512), builder(16, 64, HmacHashType.SHA512, TINK).buildAesParameters())
        assertThrows(InvalidAlgorithmParameterException::class.java) { builder(15, 16, HmacHashType.SHA256, TINK).buildAesParameters() }
        assertThrows(GeneralSecurityException::class.java) { builder(16, 9, HmacHashType.SHA256, TINK).buildAesParameters() }
        assertThrows(GeneralSecurityException::class.java) { builder(16, 33, HmacHashType.SHA256, TINK).buildAesParameters() }
        assertNull(builder(16, 16, null, TINK).buildAesParameters())
        assertEquals("hash type is not set", lastReport())
    }

    /**
     * Key material whose value is a KeyTypeInfo of [size] zero bytes.
     */
    private fun material(size: Int) = ValueHolder(0).apply { value = KeyTypeInfo(ByteArray(size)) }

    /**
     * Parameters ask for 16 AES and 32 HMAC bytes; the AES key has [aesSize] bytes, and [id] goes
     * into the key field.
     */
    private fun ctrHmac(variant: aead.AesCtrHmacAeadVariant, aesSize: Int, id: Int?) =
        builder(null, null, material(32), id).apply {
            state = AesCtrHmacAeadParameters(16, 32, variant)
            cipher = material(aesSize)
        }.buildAesCtrHmacKey()

    @Test
    fun buildsAesCtrHmacKeyWithThePrefixOfItsVariant() {
        // As KeyFactory builds them, the TINK prefix is marker 1 followed by the id big-endian
        // (0x01020304 gives 1,2,3,4), and CRUNCHY uses marker 0.
        assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), ctrHmac(TINK, 16, 0x01020304)!!.outputPrefix.data)
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 7), ctrHmac(CRUNCHY, 16, 7)!!.outputPrefix.data)
        val key = ctrHmac(NO_PREFIX, 16, null)!!
        assertEquals(0, key.outputPrefix.data.size)
        assertNull(key.idRequirement)
    }

    @Test
    fun rejectsAesCtrHmacKeysThatDoNotMatchTheirParameters() {
        // A 32-byte AES key set against 16 bytes in the parameters is expected to be refused.
        assertNull(ctrHmac(TINK, 32, 1))
        assertEquals("AES key size mismatch", lastReport())
        assertNull(ctrHmac(TINK, 16, null))
        assertEquals("Cannot create key without ID requirement with parameters with ID requirement", lastReport())
        assertNull(ctrHmac(NO_PREFIX, 16, 1))
        assertEquals("Cannot create key with ID requirement with parameters without ID requirement", lastReport())
        assertNull(builder(null, null, null, null).buildAesCtrHmacKey())
        assertEquals("Cannot build without parameters", lastReport())
    }

    data class Parser(override val identifier: Any, val version: Int) : KeyParser, KeySerializer

    @Test
    fun registersOnceAndReportsAClashUnderATakenIdentifier() {
        val parser = Parser("aes", 1)
        val registry = SecureStorage(1)
        registry.registerParser(parser)
        // An equal parser under a taken identifier is expected to pass silently; a non-equal one
        // is logged and dropped.
        registry.registerParser(Parser("aes", 1))
        registry.registerParser(Parser("aes", 2))
        assertEquals("Attempt to register non-equal parser for already existing object of type: " +
            KeyIdentifier(KeyFormat::class.java, "aes"), lastReport())
        assertSame(parser, (registry.cipher as Map<*, *>).values.single())

        // A registry seeded with the existing parsers; serializers are expected to be keyed by
        // KeyRecord's class, and the first one is kept.
        val copy = SecureStorage(KeysetRegistry(mapOf(), registry.cipher as Map<KeyIdentifier, KeyParser>, mapOf(), mapOf()))
        copy.registerSerializer(parser)
        copy.registerSerializer(Parser("aes", 2))
        assertEquals(mapOf(KeyIdentifier(KeyRecord::class.java, "aes") to parser), copy.key)
        assertEquals(registry.cipher, copy.cipher)
    }
}
