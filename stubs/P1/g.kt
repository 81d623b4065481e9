// Stand-in for Firebase's default app.
package P1

class g private constructor() {
    companion object {
        private val app = g()

        fun b() = app
    }
}
