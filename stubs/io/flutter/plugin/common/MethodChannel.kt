// Stand-in for the Flutter engine: named channels between the Dart side and the app's handlers.
package io.flutter.plugin.common

import i1.m_2
import i1.n_2
import i1.o_2

class BinaryMessenger {
    private val handlers = HashMap<String, n_2>()

    internal fun setHandler(name: String, handler: n_2?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** The Dart side's part: sends [call] on the channel [name]; a channel with no handler is not implemented. */
    fun send(name: String, call: m_2, reply: o_2) {
        handlers[name]?.onMethodCall(call, reply) ?: reply.a()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: n_2?) = messenger.setHandler(name, handler)
}
