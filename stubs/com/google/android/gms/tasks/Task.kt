// Stand-in for Google Play services' Task (see location/Geofence.kt for why): the geofencing stand-in
// finishes its work before it hands the task out, so a listener runs at once.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply {
        // Runs the listener before returning, where Play services posts it to the main thread.
        if (exception == null) listener.onSuccess(result as T)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        exception?.let { listener.onFailure(it) }
    }

    companion object {
        fun <T> forResult(result: T) = Task(result, null)

        fun <T> forException(exception: Exception) = Task<T>(null, exception)
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
