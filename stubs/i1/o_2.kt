// Stand-in for the Flutter engine: its method-call reply type under the name this code uses.
package i1

/** [a] replies "not implemented", [b] an error, [c] success with a value. */
interface o_2 {
    fun a()
    fun b(code: String, message: String?, details: Any?)
    fun c(value: Any?)
}
