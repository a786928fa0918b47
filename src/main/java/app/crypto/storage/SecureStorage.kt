/*
 * Packs several unrelated roles into one class, chosen by the constructor and recorded in `kind`,
 * with four untyped slots (state, cipher, random, key) reinterpreted per role. For kind 11 it
 * holds a random AES-256 key, wrapped by a caller cipher in shared preferences, and performs
 * AES-GCM encrypt/decrypt with a fresh IV prepended to each ciphertext. Other roles include
 * registry maps for key parsers and serializers, a lock-guarded one-shot keyset migration and its
 * result callback, and flat-buffer codepoint metadata loading. Setters fill the slots, and the
 * build methods later read them to produce HMAC, AES-CTR-HMAC, AES-GCM or AES-GCM-SIV objects.
 * Every method casts the slots to the types its role expects, so calling one on an instance made
 * by a different constructor fails with ClassCastException or sees nulls.
 */
package app.crypto.storage

import aead.AesCtrHmacAeadKey
import aead.AesCtrHmacAeadParameters
import aead.AesCtrHmacAeadVariant
import aead.AesGcmParameters
import aead.AesGcmSivParameters
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import androidx.fragment.app.x0_2
import androidx.lifecycle.ValueHolder
import callbacks.Disposable
import channels.ChannelFactory
import ciphers.KeyHandler
import collections.ListUtils
import events.EventChannel
import hmac.HmacHashType
import hmac.HmacParameters
import hmac.HmacVariant
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.a_2
import jobs.ActiveJobMarker
import jobs.CoroutineJob
import jobs.JobHandler
import jobs.JobKey
import jobs.JobRegistry
import jobs.JobScope
import logging.Logger
import maps.IntMap
import maps.ObjectMap
import metadata.FlatBufferReader
import securestorage.ResultCallback
import securestorage.StorageConfig
import securestorage.StorageOptions
import serialization.KeyFactory
import serialization.KeyFormat
import serialization.KeyIdentifier
import serialization.KeyParser
import serialization.KeyRecord
import serialization.KeySerializer
import serialization.KeysetRegistry
import store.CompletionListener
import store.InitBlock
import store.KeysetManager
import store.KeysetState
import store.MigrationCallback
import sync.MessageQueue
import tables.BufferView
import text.ByteCache
import text.CodepointIterator
import types.KeyTypeInfo
import java.io.File
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Each instance serves one role, fixed by the constructor that built it; methods meant for another
 * role cast the slots wrongly.
 */
class SecureStorage : ResultCallback, KeyHandler, Disposable {
    /**
     * Role code set by each constructor: 1, 3, 4, 5, 7 or 11, or whatever the caller passes to the
     * two constructors that take it.
     */
    val kind: Int
    var state: Any? = null
    var cipher: Any? = null
    var random: Any? = null
    var key: Any? = null
    constructor(typeface: Typeface, stream: FlatBufferReader) {
        this.kind = 5
        this.key = typeface
        this.state = stream
        this.random = ByteCache(1024)
        // offset returns 0 when the field is absent, which yields an empty array; otherwise the
        // int at vectorStart is a relative offset, and the int it points to is the vector length.
        val listOffset: Int = stream.offset(6)
        // Two chars are reserved per codepoint entry
        this.cipher = CharArray(if (listOffset == 0) {
            0
        } else {
            val vectorStart = listOffset + stream.position
            stream.buffer.getInt(stream.buffer.getInt(vectorStart) + vectorStart)
        } * 2)
        // The same field is read again, so the loop count always equals half the char array
        // length.
        val countOffset: Int = stream.offset(6)
        val count: Int = if (countOffset == 0) {
            0
        } else {
            val vectorStart = countOffset + stream.position
            stream.buffer.getInt(stream.buffer.getInt(vectorStart) + vectorStart)
        }
        for (index in 0 until count) {
            val iterator = CodepointIterator(this, index)
            val idView: BufferView = iterator.metadata()
            val idOffset: Int = idView.offset(4)
            // A supplementary codepoint fills both chars at index*2 and index*2+1, while a BMP
            // codepoint fills only the first; toChars throws IllegalArgumentException for an
            // invalid codepoint.
            Character.toChars(if (idOffset != 0) {
                idView.buffer.getInt(idOffset + idView.position)
            } else {
                0
            }, this.cipher as CharArray, index * 2)
            val lengthView: BufferView = iterator.metadata()
            // The vector in field 16 must be non-empty; a missing or zero-length vector is
            // reported and then throws.
            val lengthOffset: Int = lengthView.offset(16)
            val length: Int = if (lengthOffset != 0) {
                val vectorStart = lengthOffset + lengthView.position
                lengthView.buffer.getInt(lengthView.buffer.getInt(vectorStart) + vectorStart)
            } else {
                0
            }
            if (length > 0) {
                val cache = this.random as ByteCache
                val sizeView: BufferView = iterator.metadata()
                val sizeOffset: Int = sizeView.offset(16)
                val size: Int = if (sizeOffset != 0) {
                    val vectorStart = sizeOffset + sizeView.position
                    sizeView.buffer.getInt(sizeView.buffer.getInt(vectorStart) + vectorStart)
                } else {
                    0
                }
                // The range handed to the cache ends at size - 1; for example a size of 3 gives 0
                // to 2.
                cache.add(iterator, 0, size - 1)
            } else {
                Logger.failArgument("invalid metadata codepoint length")
                throw NullPointerException()
            }
        }
    }
    constructor(kind: Int) {
        this.kind = kind
        // Kind 1 matches the four-map layout used by registerParser and registerSerializer; any
        // kind other than 1 or 6 gets the int-keyed map layout.
        when (kind) {
            1 -> {
                this.state = HashMap<Any?, Any?>()
                this.cipher = HashMap<Any?, Any?>()
                this.random = HashMap<Any?, Any?>()
                this.key = HashMap<Any?, Any?>()
            }
            6 -> {
                this.state = HashSet<Any?>()
                this.cipher = x0_2(20)
                this.random = x0_2(19)
            }
            else -> {
                this.state = IntMap<Any?>(0)
                this.random = SparseArray<Any?>()
                this.key = ObjectMap<Any?>()
                this.cipher = IntMap<Any?>(0)
            }
        }
    }
    @Throws(NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    constructor(context: Context, keyCipher: Cipher?, config: StorageConfig) {
        this.kind = 11
        // Kept in state so deleteKey can later reopen the same preferences file.
        val preferencesName = config.sharedPreferencesName()
        this.state = preferencesName
        val secureRandom = SecureRandom()
        this.random = secureRandom
        // The same wrapping cipher either unwraps a stored key or wraps a new one, so its mode
        // must suit whichever branch runs.
        val wrappingCipher = keyCipher ?: Cipher.getInstance("AES/GCM/NoPadding")
        val sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        // The wrapped key is stored as Base64 text under a fixed preference name, shared with
        // deleteKey.
        val stored = sharedPreferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
        val spec: SecretKeySpec
        if (stored != null) {
            // A failed unwrap throws from this constructor, and no new key is generated in that
            // case.
            val keyBytes = wrappingCipher.doFinal(Base64.decode(stored, Base64.DEFAULT))
            spec = SecretKeySpec(keyBytes, "AES")
        } else {
            // 32 random bytes give an AES-256 data key; the plain bytes become the spec before
            // wrapping.
            val keyBytes = ByteArray(32)
            secureRandom.nextBytes(keyBytes)
            spec = SecretKeySpec(keyBytes, "AES")
            val wrappedKey = wrappingCipher.doFinal(keyBytes)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", Base64.encodeToString(wrappedKey, Base64.DEFAULT))
            // apply writes in the background, but the key is usable immediately because spec is
            // already built.
            editor.apply()
        }
        this.key = spec
        // A separate data cipher, re-initialised with a fresh IV on every encrypt and decrypt
        // call.
        this.cipher = Cipher.getInstance("AES/GCM/NoPadding")
    }
    constructor(scope: JobScope, onComplete: MigrationCallback, consumer: EventChannel) {
        this.kind = 4
        this.state = scope
        this.cipher = consumer
        // Channel with Int.MAX_VALUE capacity, built before the job lookup so it exists even when
        // no job is present.
        this.random = ChannelFactory.create(Int.MAX_VALUE, null, 6)
        this.key = ValueHolder(4)
        val job = scope.context().get(JobKey.instance)
        // The completion listener is registered only when the scope's context carries a job for
        // JobKey; otherwise onComplete is not hooked up here.
        if (job != null) {
            val listener = CompletionListener(onComplete, this)
            job.addHandler(true, JobHandler(1, listener))
        }
    }
    constructor(registry: KeysetRegistry) {
        this.kind = 1
        // Each registry map is copied with HashMap's copy constructor, so later registrations
        // change this instance and not the registry.
        this.state = HashMap(registry.typeSerializers)
        this.cipher = HashMap(registry.keyParsers)
        this.random = HashMap(registry.typeParsers)
        this.key = HashMap(registry.keySerializers)
    }
    constructor(kind: Int, flag: Boolean) {
        // All four slots stay null, so the setters below must fill them before a build method
        // runs.
        this.kind = kind
    }
    @Throws(GeneralSecurityException::class)
    fun registerParser(parser: KeyParser) {
        // Parsers are keyed by the KeyFormat class together with the parser's identifier, so one
        // identifier can map to only one parser.
        val identifier = KeyIdentifier(KeyFormat::class.java, parser.identifier)
        if (!(this.cipher as MutableMap<Any, Any>).containsKey(identifier)) {
            (this.cipher as MutableMap<Any, Any>)[identifier] = parser
            return
        }
        val existing = ((this.cipher as MutableMap<Any, Any>)[identifier] as KeyParser)
        // Equality is checked in both directions; an equal duplicate is a no-op, while a non-equal
        // one is reported and the first registration is kept.
        if (!(existing == parser && parser == existing)) {
            Logger.failWithDetail("Attempt to register non-equal parser for already existing object of type: ", identifier)
            return
        }
    }
    @Throws(GeneralSecurityException::class)
    fun registerSerializer(serializer: KeySerializer) {
        // Serializers use the KeyRecord class with the serializer identifier, stored in the key
        // slot instead of cipher.
        val identifier = KeyIdentifier(KeyRecord::class.java, serializer.identifier)
        if (!(this.key as MutableMap<Any, Any>).containsKey(identifier)) {
            (this.key as MutableMap<Any, Any>)[identifier] = serializer
            return
        }
        val existing = ((this.key as MutableMap<Any, Any>)[identifier] as KeySerializer)
        // Same duplicate rule as registerParser: an equal duplicate is ignored, and a non-equal
        // one is reported and the existing entry is kept.
        if (!(existing == serializer && serializer == existing)) {
            Logger.failWithDetail("Attempt to register non-equal parser for already existing object of type: ", identifier)
            return
        }
    }
    constructor(manager: KeysetManager, list: List<*>) {
        this.kind = 3
        this.key = manager
        // Used as the lock in migrateSuspend.
        this.state = MessageQueue()
        // Parentless job whose completion marks the migration as done; migrateSuspend checks its
        // state before and after taking the lock.
        val job: JobRegistry = CoroutineJob(true)
        job.attachParent(null)
        this.cipher = job
        // Copied so that later changes to the caller's list do not change whether
        // runMigrationSuspend runs the InitBlock path.
        this.random = ListUtils.copyOf(list)
    }
    constructor(options: StorageOptions, record: KeyRecord, callback: ResultCallback, algorithm: String) {
        // Holds what onSuccess and onError need: options in key, the record in state, the caller
        // callback in cipher and the algorithm name in random.
        this.kind = 7
        this.key = options
        this.state = record
        this.cipher = callback
        this.random = algorithm
    }
    override fun success(result: Any?) {
        this.state = result
    }
    override fun error(message: String, details: Any?) {
        // Overwrites three slots with an error code, message and details, replacing whatever the
        // constructor stored.
        this.cipher = "sqlite_error"
        this.random = message
        this.key = details
    }
    override fun deleteKey(context: Context) {
        // Removes only the wrapped key; a later kind 11 constructor then generates a new key, so
        // data encrypted with the old key can no longer be decrypted.
        context.getSharedPreferences(this.state as String, Context.MODE_PRIVATE).edit().remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
    }
    override fun onSuccess(result: Any?) {
        Log.i("FlutterSecureStorage", "Data migration completed successfully!")
        // Marks the record migrated before telling the caller, then reports success with a null
        // result.
        StorageOptions.completeMigration((this.state as KeyRecord))
        (this.cipher as ResultCallback).onSuccess(null)
    }
    override fun onError(exception: Exception) {
        Log.e("FlutterSecureStorage", "Data migration failed: " + exception.message, exception)
        // With resetOnError, all data is deleted and the record is marked migrated, as in the
        // success path; otherwise the caller gets a wrapped error naming the algorithm.
        if ((this.key as StorageOptions).settings.resetOnError) {
            Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
            (this.key as StorageOptions).deleteAll((this.state as KeyRecord), (this.cipher as ResultCallback))
            StorageOptions.completeMigration((this.state as KeyRecord))
        } else {
            Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
            (this.cipher as ResultCallback).onError(Exception("Migration failed after algorithm change (" + (this.random as String) + "). Enable resetOnError=true or call deleteAll().", exception))
        }
    }
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    override fun encrypt(input: ByteArray): ByteArray {
        // A fresh random 12-byte IV per call keeps a nonce from being reused under the same key.
        val iv = ByteArray(12)
        (this.random as SecureRandom).nextBytes(iv)
        val spec = GCMParameterSpec(128, iv)
        (this.cipher as Cipher).init(Cipher.ENCRYPT_MODE, (this.key as SecretKeySpec), spec)
        val encrypted = (this.cipher as Cipher).doFinal(input)
        // Output is IV followed by ciphertext and 16-byte tag; for example a 5-byte input gives 21
        // encrypted bytes and a 33-byte result.
        val output = ByteArray(encrypted.size + 12)
        System.arraycopy(iv, 0, output, 0, 12)
        System.arraycopy(encrypted, 0, output, 12, encrypted.size)
        return output
    }
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    override fun decrypt(input: ByteArray): ByteArray {
        val iv = ByteArray(12)
        // Input shorter than 12 bytes makes this copy throw; a valid input is at least 28 bytes
        // (IV plus tag).
        System.arraycopy(input, 0, iv, 0, 12)
        val payload = ByteArray(input.size - 12)
        System.arraycopy(input, 12, payload, 0, input.size - 12)
        val spec = GCMParameterSpec(128, iv)
        (this.cipher as Cipher).init(Cipher.DECRYPT_MODE, (this.key as SecretKeySpec), spec)
        // For the 33-byte example, the payload is 21 bytes and 5 plaintext bytes come back; a
        // wrong key or altered data throws AEADBadTagException, a BadPaddingException.
        return (this.cipher as Cipher).doFinal(payload)
    }
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        // Accepts only AES key lengths; for example 20 throws, and 24 is stored in state.
        if (!(size == 16 || size == 24 || size == 32)) {
            throw InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", size))
        }
        this.state = size
    }
    @Throws(GeneralSecurityException::class)
    fun setIvSize(size: Int) {
        // Only 12 or 16 bytes pass; the value goes into the cipher slot.
        if (!(size == 12 || size == 16)) {
            throw GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", size))
        }
        this.cipher = size
    }
    @Throws(GeneralSecurityException::class)
    fun buildAesParameters(): HmacParameters? {
        // Needs key size in state, tag size in cipher, hash type in random and variant in key; the
        // first missing one is reported and null is returned.
        return if ((this.state as Int?) != null) {
            if ((this.cipher as Int?) != null) {
                if ((this.random as HmacHashType?) != null) {
                    if ((this.key as HmacVariant?) != null) {
                        val keySize = this.state as Int
                        val tagSize = this.cipher as Int
                        val hmacHashType = this.random as HmacHashType
                        // Key size must be at least 16 and tag size at least 10 before the
                        // per-hash upper limit is checked.
                        if (keySize < 16) {
                            throw InvalidAlgorithmParameterException(String.format("Invalid key size in bytes %d; must be at least 16 bytes", keySize))
                        }
                        if (tagSize < 10) {
                            throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize))
                        }
                        // The tag may not exceed the digest length: 20 for SHA1, 28 for SHA224, 32
                        // for SHA256, 48 for SHA384 and 64 for SHA512. For example, SHA256 accepts
                        // a 32-byte tag and throws for 33.
                        if (hmacHashType == HmacHashType.SHA1) {
                            if (tagSize > 20) {
                                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize))
                            }
                        } else if (hmacHashType == HmacHashType.SHA224) {
                            if (tagSize > 28) {
                                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize))
                            }
                        } else if (hmacHashType == HmacHashType.SHA256) {
                            if (tagSize > 32) {
                                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize))
                            }
                        } else if (hmacHashType == HmacHashType.SHA384) {
                            if (tagSize > 48) {
                                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize))
                            }
                        } else {
                            // Any hash type outside the five handled is reported and yields null
                            // without throwing.
                            if (hmacHashType != HmacHashType.SHA512) {
                                Logger.fail("unknown hash type; must be SHA256, SHA384 or SHA512")
                                return null
                            }
                            if (tagSize > 64) {
                                throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize))
                            }
                        }
                        HmacParameters(keySize, tagSize, this.key as HmacVariant, hmacHashType)
                    } else {
                        Logger.fail("variant is not set")
                        null
                    }
                } else {
                    Logger.fail("hash type is not set")
                    null
                }
            } else {
                Logger.fail("tag size is not set")
                null
            }
        } else {
            Logger.fail("key size is not set")
            null
        }
    }
    fun setIvSizeTo12() {
        // Writes 12 into the cipher slot, which buildAesGcmKey and buildAesGcmSivKey pass as their
        // second argument.
        this.cipher = 12
    }
    fun setDefaultKeySize() {
        // Writes 16 into the random slot, which buildAesGcmKey and buildAesGcmSivKey pass as their
        // third argument.
        this.random = 16
    }
    fun buildAesCtrHmacKey(): AesCtrHmacAeadKey? {
        // Reads parameters from state, the AES and HMAC key holders from cipher and random, and an
        // optional id from key.
        val parameters = this.state as AesCtrHmacAeadParameters?
        if (parameters != null) {
            val aesKey = this.cipher as ValueHolder?
            if (aesKey != null) {
                val hmacKey = this.random as ValueHolder?
                if (hmacKey != null) {
                    // Both key lengths must equal the sizes in the parameters; the AES mismatch is
                    // checked first.
                    if (parameters.aesKeySizeBytes == (aesKey.value as KeyTypeInfo).data.size) {
                        if (parameters.hmacKeySizeBytes == (hmacKey.value as KeyTypeInfo).data.size) {
                            // An id must be present exactly when the parameters require one;
                            // either mismatch yields null.
                            if (parameters.hasIdRequirement() && (this.key as Int?) == null) {
                                Logger.fail("Cannot create key without ID requirement with parameters with ID requirement")
                                return null
                            }
                            if (!parameters.hasIdRequirement() && (this.key as Int?) != null) {
                                Logger.fail("Cannot create key with ID requirement with parameters without ID requirement")
                                return null
                            }
                            val aesCtrHmacAeadVariant = parameters.variant
                            val outputPrefix: KeyTypeInfo
                            // NO_PREFIX uses an empty prefix, CRUNCHY and TINK derive their
                            // prefixes from the id, and any other variant is reported and gives
                            // null.
                            if (aesCtrHmacAeadVariant == AesCtrHmacAeadVariant.NO_PREFIX) {
                                outputPrefix = KeyFactory.EMPTY_PREFIX
                            } else if (aesCtrHmacAeadVariant == AesCtrHmacAeadVariant.CRUNCHY) {
                                outputPrefix = KeyFactory.legacyPrefix(this.key as Int?)
                            } else {
                                if (aesCtrHmacAeadVariant != AesCtrHmacAeadVariant.TINK) {
                                    a_2.failWithDetail("Unknown AesCtrHmacAeadParameters.Variant: ", aesCtrHmacAeadVariant)
                                    return null
                                }
                                outputPrefix = KeyFactory.tinkPrefix(this.key as Int?)
                            }
                            return AesCtrHmacAeadKey(
                                parameters,
                                aesKey,
                                hmacKey,
                                outputPrefix,
                                this.key as Int?
                            )
                        }
                        Logger.fail("HMAC key size mismatch")
                        return null
                    }
                    Logger.fail("AES key size mismatch")
                    return null
                }
            }
            // Reached when either key holder is null.
            Logger.fail("Cannot build without key material")
        } else {
            Logger.fail("Cannot build without parameters")
        }
        return null
    }
    fun buildAesGcmSivKey(): AesGcmSivParameters? {
        // Checks run in the order key size, variant, IV size, tag size, and only the first missing
        // value is reported.
        return if ((this.state as Int?) != null) {
            if ((this.key as AesCtrHmacAeadVariant?) != null) {
                if ((this.cipher as Int?) != null) {
                    if ((this.random as Int?) != null) {
                        AesGcmSivParameters(this.state as Int, this.cipher as Int, this.random as Int, this.key as AesCtrHmacAeadVariant)
                    } else {
                        Logger.fail("Tag size is not set")
                        null
                    }
                } else {
                    Logger.fail("IV size is not set")
                    null
                }
            } else {
                Logger.fail("Variant is not set")
                null
            }
        } else {
            Logger.fail("Key size is not set")
            null
        }
    }
    fun buildAesGcmKey(): AesGcmParameters? {
        // Same four slots as buildAesGcmSivKey, but the IV size is checked before the variant.
        return if ((this.state as Int?) != null) {
            if ((this.cipher as Int?) != null) {
                if ((this.key as AesCtrHmacAeadVariant?) != null) {
                    if ((this.random as Int?) != null) {
                        AesGcmParameters(this.state as Int, this.cipher as Int, this.random as Int, this.key as AesCtrHmacAeadVariant)
                    } else {
                        Logger.fail("Tag size is not set")
                        null
                    }
                } else {
                    Logger.fail("Variant is not set")
                    null
                }
            } else {
                Logger.fail("IV size is not set")
                null
            }
        } else {
            Logger.fail("Key size is not set")
            null
        }
    }
    // Runs the migration once: skipped when already completed, otherwise guarded by the lock
    suspend fun migrateSuspend() {
        val deferred = this.cipher as CoroutineJob
        // Fast path without the lock once the job has left its active state.
        if (JobRegistry.stateUpdater.get(deferred) !is ActiveJobMarker) {
            return
        }
        val lock = this.state as MessageQueue
        lock.acquire()
        try {
            // Rechecked under the lock because another caller may have finished the migration
            // while this one waited.
            if (JobRegistry.stateUpdater.get(deferred) is ActiveJobMarker) {
                runMigrationSuspend()
                // Completed only after a successful run; if runMigrationSuspend throws, the job
                // stays active, so a later call runs the migration again, and the finally block
                // still releases the lock.
                deferred.complete(Unit)
            }
        } finally {
            lock.release(null)
        }
    }
    suspend fun runMigrationSuspend() {
        val manager = this.key as KeysetManager
        val tasks = this.random as List<*>?
        val keysetState: KeysetState
        // A null task list is treated like an empty one and takes the direct read path.
        if (tasks != null && !tasks.isEmpty()) {
            keysetState = manager.scope().execute(InitBlock(manager, this, null))
        } else {
            keysetState = KeysetManager.readState(manager, false)
        }
        // The resulting state is published whichever path produced it.
        manager.stateHolder.update(keysetState)
    }
    fun getLibraryFile(context: Context): File {
        // Resolves to the app-private lib directory plus the platform library name, which is
        // libflutter.so on Android.
        return File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter"))
    }
    fun logFormatted(format: String, vararg objects: Any?) {
        // Locale.US keeps number formatting independent of the device locale; formatting runs, and
        // can throw on bad arguments, even when nothing is logged.
        val message = java.lang.String.format(Locale.US, format, *objects)
        // The message reaches FlutterJNI.log only when the key slot is set.
        if ((this.key as a_2?) != null) {
            FlutterJNI.log(message)
        }
    }
}
