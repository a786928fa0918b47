/*
 * Storage settings and preference operations that report through a callback: deleteAll clears the
 * record's preferences and signals success or error, and completeMigration sets the migration
 * flag.
 */
package securestorage

import serialization.KeyRecord

interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onError(exception: Exception)
}

class StorageConfig(private val preferencesName: String, val resetOnError: Boolean = false) {
    fun sharedPreferencesName() = preferencesName
}

class StorageOptions(val settings: StorageConfig) {
    fun deleteAll(record: KeyRecord, callback: ResultCallback) {
        try {
            record.preferences.edit().clear().apply()
        } catch (e: Exception) {
            // Returning here means a failed clear never also reports success.
            callback.onError(e)
            return
        }
        callback.onSuccess(null)
    }

    companion object {
        fun completeMigration(record: KeyRecord) {
            record.preferences.edit().putBoolean("migrationComplete", true).apply()
        }
    }
}
