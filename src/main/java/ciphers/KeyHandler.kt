/*
 * Contract for a key holder that encrypts, decrypts and deletes its key.
 */
package ciphers

import android.content.Context

interface KeyHandler {
    fun encrypt(input: ByteArray): ByteArray
    fun decrypt(input: ByteArray): ByteArray
    fun deleteKey(context: Context)
}
