// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which needs Google's
// services: nobody can sign in here, so currentUser stays null unless a test puts a user in.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String)
