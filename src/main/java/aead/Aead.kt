/*
 * Plain value types for AEAD key parameters and keys. The variant decides whether a key needs an
 * ID, and AesCtrHmacAeadKey records that ID requirement alongside its output prefix.
 */
package aead

import androidx.lifecycle.ValueHolder
import types.KeyTypeInfo

/** The output-prefix variant of a key. */
enum class AesCtrHmacAeadVariant { TINK, CRUNCHY, NO_PREFIX }

class AesCtrHmacAeadParameters(val aesKeySizeBytes: Int, val hmacKeySizeBytes: Int, val variant: AesCtrHmacAeadVariant) {
    /**
     * Only NO_PREFIX keys go without an ID requirement.
     */
    fun hasIdRequirement() = variant != AesCtrHmacAeadVariant.NO_PREFIX
}

class AesCtrHmacAeadKey(
    val parameters: AesCtrHmacAeadParameters,
    val aesKey: ValueHolder,
    val hmacKey: ValueHolder,
    val outputPrefix: KeyTypeInfo,
    val idRequirement: Int?
)

data class AesGcmParameters(val keySizeBytes: Int, val ivSizeBytes: Int, val tagSizeBytes: Int, val variant: AesCtrHmacAeadVariant)

data class AesGcmSivParameters(val keySizeBytes: Int, val ivSizeBytes: Int, val tagSizeBytes: Int, val variant: AesCtrHmacAeadVariant)
