/*
 * Room row holding a user's uid, display name and email, keyed by uid.
 */
package model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "firebaseUser")
data class FirebaseUser(@PrimaryKey val uid: String, val displayName: String?, val email: String?)
