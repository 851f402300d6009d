/*
 * Room row for one purchase record; primaryKey 0 lets Room assign the next id on insert.
 */
package model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "in_app")
data class InAppPurchase(
    @PrimaryKey(autoGenerate = true) val primaryKey: Int = 0,
    val isAlreadyOwned: Boolean,
    val isLocalPurchase: Boolean,
    val product: String?,
    val purchaseToken: String?,
    val isRegisterable: Boolean,
    val isAcknowledged: Boolean,
)
