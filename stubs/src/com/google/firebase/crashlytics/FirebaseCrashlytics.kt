// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): Firebase needs Google's
// services and a project config. This one writes what it is given to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "Recorded exception", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
