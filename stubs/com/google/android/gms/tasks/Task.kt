// Stand-in for Play services' Task and its source: a result that completes once and tells its listeners.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class TaskCompletionSource<T> {
    val task = Task<T>()
}

class Task<T> {
    private val listeners = ArrayList<OnCompleteListener<T>>()
    private var isComplete = false
    private var value: T? = null

    var exception: Exception? = null
        private set

    val isSuccessful: Boolean
        get() = isComplete && exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = value as T

    fun complete(result: T?, error: Exception? = null) {
        val waiting = synchronized(this) {
            value = result
            exception = error
            isComplete = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { it.onComplete(this) }
    }

    /**
     * Listeners run here on the thread that completes the task or adds them, where Play services
     * runs them on the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        synchronized(this) {
            if (!isComplete) {
                listeners += listener
                return this
            }
        }
        listener.onComplete(this)
        return this
    }
}
