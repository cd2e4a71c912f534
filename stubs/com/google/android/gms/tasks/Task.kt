// Stand-in for Google Play services' Task, for the Firebase stand-in in stubs/: a task that is
// already complete with its result, and the success listener that the app adds to it.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
