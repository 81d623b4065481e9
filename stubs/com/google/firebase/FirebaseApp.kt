// Stand-in for Firebase's default app.
package com.google.firebase

class FirebaseApp private constructor() {
    companion object {
        private val app = FirebaseApp()

        fun getInstance() = app
    }
}
