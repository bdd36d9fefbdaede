// Stand-in for the Flutter embedding's DartExecutor: no Dart VM runs here. Whoever plays the Dart side
// registers a Kotlin function under an entrypoint's function name; executeDartEntrypoint calls it.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    class DartEntrypoint(
        pathToBundle: String,
        dartEntrypointLibrary: String,
        val dartEntrypointFunctionName: String
    )

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
        entrypoints[dartEntrypoint.dartEntrypointFunctionName]?.invoke(this, dartEntrypointArgs)
    }

    companion object {
        private val entrypoints = HashMap<String, (DartExecutor, List<String>?) -> Unit>()

        /** Plays the Dart function of that name: it sets handlers on channels of the executor it gets. */
        fun registerEntrypoint(functionName: String, function: (DartExecutor, List<String>?) -> Unit) {
            entrypoints[functionName] = function
        }
    }
}
