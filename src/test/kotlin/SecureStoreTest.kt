/*
 * Tests SecureStorage as an encrypting store whose key is wrapped with the given cipher, so a
 * fresh instance with the same config can read the data. It also tests it as a migration-result
 * callback over StorageOptions, as a capture of results and errors, and as engine helpers.
 */
import app.crypto.storage.SecureStorage
import io.flutter.embedding.engine.a_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import securestorage.ResultCallback
import securestorage.StorageConfig
import securestorage.StorageOptions
import serialization.KeyRecord
import java.io.File
import java.util.Locale
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

/** Jobs 1, 2, 3, 12 and 13: the secure store, the migration result, result capture and the engine helpers. */
@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val config = StorageConfig("store")
    private val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey(), IvParameterSpec(ByteArray(16)))
    }
    private val plain = "secret".toByteArray()

    @Test
    fun keyIsWrappedAndUnwrappedAcrossConstructions() {
        val first = SecureStorage(context, cipher, config)
        val sealed = first.encrypt(plain)
        // The expected layout is a 12-byte nonce, the ciphertext and a 16-byte tag, so 12 + 6 + 16
        // = 34 bytes.
        assertEquals(12 + plain.size + 16, sealed.size)
        // Two encryptions of the same text must start with different nonces.
        assertFalse(sealed.copyOf(12).contentEquals(first.encrypt(plain).copyOf(12)))
        assertArrayEquals(plain, SecureStorage(context, cipher, config).decrypt(sealed))
    }

    @Test
    fun alteredBytesOrAnotherKeyFailToDecrypt() {
        val store = SecureStorage(context, cipher, config)
        val sealed = store.encrypt(plain)
        // Byte 20 lies in the tag (bytes 18 to 33), so altering it must fail the tag check.
        val altered = sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { store.decrypt(altered) }
        // After deleteKey, a new store is expected to have a different key that cannot open the
        // old data.
        store.deleteKey(context)
        assertThrows(AEADBadTagException::class.java) { SecureStorage(context, cipher, config).decrypt(sealed) }
    }

    /**
     * The record starts with the single entry a=1, committed synchronously.
     */
    private val preferences = context.getSharedPreferences("record", 0).apply { edit().putString("a", "1").commit() }
    private val results = ArrayList<Any?>()
    private val callback = object : ResultCallback {
        override fun onSuccess(result: Any?) { results.add(result) }
        override fun onError(exception: Exception) { results.add(exception) }
    }

    /**
     * The last argument names the algorithm that a failure report must mention.
     */
    private fun migration(resetOnError: Boolean) =
        SecureStorage(StorageOptions(StorageConfig("store", resetOnError)), KeyRecord(preferences), callback, "AES")

    @Test
    fun migrationSuccessIsMarkedDone() {
        migration(false).onSuccess("done")
        // Success is expected to be passed on as null and the record marked as migrated.
        assertEquals(listOf(null), results)
        assertTrue(preferences.getBoolean("migrationComplete", false))
    }

    @Test
    fun failedMigrationWithResetOnErrorDeletesAllAndIsMarkedDone() {
        migration(true).onError(Exception("broken"))
        assertEquals(listOf(null), results)
        // With resetOnError, all entries are cleared and only the migration flag is written back.
        assertEquals(setOf("migrationComplete"), preferences.all.keys)
    }

    @Test
    fun failedMigrationWithoutResetOnErrorReportsTheAlgorithm() {
        val failure = Exception("broken")
        migration(false).onError(failure)
        val reported = results.single() as Exception
        assertTrue(reported.message!!.contains("(AES)"))
        assertEquals(failure, reported.cause)
        // Without reset, the record must be left unchanged.
        assertEquals(setOf("a"), preferences.all.keys)
    }

    @Test
    fun capturesResultAndError() {
        val storage = SecureStorage(0)
        storage.success("rows")
        assertEquals("rows", storage.state)
        storage.error("locked", 5)
        // error is expected to store a fixed code, then the message and the details.
        assertEquals(listOf("sqlite_error", "locked", 5), listOf(storage.cipher, storage.random, storage.key))
    }

    @Test
    fun libraryFileIsInPrivateLibDirectory() {
        assertEquals(File(context.getDir("lib", 0), "libflutter.so"), SecureStorage(0).getLibraryFile(context))
    }

    @Test
    fun logsToEngineInUsLocaleOnlyWhileItIsHeld() {
        Locale.setDefault(Locale.GERMANY)
        val storage = SecureStorage(0, false)
        // With no engine object in key, nothing is logged; once one is set, the output must use
        // the US format 0.50, despite the German default.
        storage.logFormatted("ratio %.2f", 0.5)
        assertTrue(ShadowLog.getLogsForTag("FlutterJNI").isEmpty())
        storage.key = a_2()
        storage.logFormatted("ratio %.2f", 0.5)
        assertEquals(listOf("ratio 0.50"), ShadowLog.getLogsForTag("FlutterJNI").map { it.msg })
    }
}
