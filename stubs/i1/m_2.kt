// Stand-in for the Flutter engine: its method-call type under the name this code uses.
package i1

/** A method call from the Dart side: [a] is the method name, [b] the arguments. */
class m_2(val a: String, val b: Any?)
