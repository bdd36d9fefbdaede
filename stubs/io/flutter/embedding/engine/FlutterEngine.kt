// Stand-in for the Flutter embedding's FlutterEngine: no engine runs here; it holds the executor whose
// channels the Dart side (see DartExecutor) answers.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context, dartVmArgs: Array<String>?, automaticallyRegisterPlugins: Boolean) {
    val dartExecutor = DartExecutor()

    fun destroy() {
        dartExecutor.handlers.clear()
    }
}
