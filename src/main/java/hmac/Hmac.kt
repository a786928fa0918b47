package hmac

/**
 * Digest sizes are 20, 28, 32, 48 and 64 bytes.
 */
enum class HmacHashType { SHA1, SHA224, SHA256, SHA384, SHA512 }

/** HMAC keys take the same output-prefix variants as the AEAD keys. */
typealias HmacVariant = aead.AesCtrHmacAeadVariant

data class HmacParameters(val keySizeBytes: Int, val tagSizeBytes: Int, val variant: HmacVariant, val hashType: HmacHashType)
