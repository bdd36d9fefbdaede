// Stand-in for the Flutter embedding's FlutterLoader: no Flutter assets or Dart VM load here; it only
// keeps whether initialization was started.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    private var started = false

    fun initialized(): Boolean = started

    fun startInitialization(applicationContext: Context) {
        started = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
    }

    fun findAppBundlePath(): String = "flutter_assets"
}
