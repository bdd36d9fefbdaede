// Stand-in for the Flutter embedding's MethodChannel: a call goes, on the calling thread, to the
// handler set under the same name on the same executor, instead of across to a Dart isolate.
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartExecutor

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: DartExecutor, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.handlers[name]?.onMethodCall(MethodCall(method, arguments), callback) ?: callback.notImplemented()
    }
}
