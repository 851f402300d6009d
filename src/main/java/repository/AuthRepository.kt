package repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The signed-in user, as Firebase Authentication knew it when this repository was made. */
class AuthRepository(auth: FirebaseAuth) {
    val currentUser: StateFlow<FirebaseUser?> = MutableStateFlow(auth.currentUser)
}
