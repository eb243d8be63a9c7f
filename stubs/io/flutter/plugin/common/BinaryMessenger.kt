// Stand-in for Flutter's BinaryMessenger (no registry here serves Flutter's embedding). There is no
// codec and no Dart VM: a call sent on a channel name goes, as a MethodCall, to the handler set for
// that name, and its reply comes back through the Result.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** The Dart side's part. A channel with no handler replies not implemented, as a missing plugin does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        // Calls the handler directly and synchronously, with no encoding of the call or reply,
        // unlike Flutter's codec-based messaging.
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
