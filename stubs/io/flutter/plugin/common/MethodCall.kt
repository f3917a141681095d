// Stand-in for the Flutter engine: a method call from the Dart side.
package io.flutter.plugin.common

/** [method] is the method name, [arguments] the arguments. */
class MethodCall(val method: String, val arguments: Any?)
