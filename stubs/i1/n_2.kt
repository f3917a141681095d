// Stand-in for the Flutter engine: its method-call handler type under the name this code uses.
package i1

interface n_2 {
    fun onMethodCall(call: m_2, result: o_2)
}
