/*
 * invoke ignores the response text and just runs callback.
 */
package app.web

class CallbackInvoker(val callback: () -> Unit, val kind: Int) : (String) -> Unit {
    override fun invoke(response: String) {
        callback()
    }
}
