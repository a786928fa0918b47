import app.crypto.storage.SecureStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import securestorage.StorageConfig
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

/** Stores a value with one SecureStorage and reads it back with a second: `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun storeAndReadBack() {
        val context = RuntimeEnvironment.getApplication()
        // AES/CTR both wraps and unwraps: one initialised cipher serves both stores.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        // A CTR cipher restarts from this key and IV after each doFinal, so applying it twice
        // returns the input.
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey(), IvParameterSpec(ByteArray(16)))
        // Both stores name the same preferences file, so the second finds the first's key.
        val config = StorageConfig("example_prefs")
        val stored = SecureStorage(context, cipher, config).encrypt("hello, secure storage".toByteArray())
        val value = SecureStorage(context, cipher, config).decrypt(stored)
        println("Read back: " + String(value))
    }
}
