// Stand-ins for the Flutter engine: its bridge FlutterJNI, whose log lines go to the Android log, and an engine object a_2.
package io.flutter.embedding.engine

import android.util.Log
import logging.Logger

object FlutterJNI {
    fun log(message: String) {
        Log.i("FlutterJNI", message)
    }
}

/** Stand-in for an engine object. */
class a_2 {
    companion object {
        fun failWithDetail(prefix: String, value: Any?) = Logger.failWithDetail(prefix, value)
    }
}
