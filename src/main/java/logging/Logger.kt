package logging

import android.util.Log

/** Reports a failure to the Android log and returns. */
object Logger {
    private const val TAG = "Logger"

    fun fail(message: String) {
        Log.e(TAG, message)
    }

    fun failArgument(message: String) = fail(message)

    fun failWithDetail(message: String, detail: Any?) {
        // Joined by string concatenation, so a null detail shows as "null".
        Log.e(TAG, message + detail)
    }
}
