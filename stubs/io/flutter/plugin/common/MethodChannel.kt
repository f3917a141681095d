// Stand-in for the Flutter engine: named channels between the Dart side and the app's handlers.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(name: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** The Dart side's part: sends [call] on the channel [name]; a channel with no handler is not implemented. */
    fun send(name: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[name]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** [notImplemented] replies "not implemented", [error] an error, [success] success with a value. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
