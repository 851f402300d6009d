/*
 * Passes FirebaseUserDao through, showing stored users as a flow and saving lists.
 */
package repository

import dao.FirebaseUserDao
import kotlinx.coroutines.flow.Flow
import model.FirebaseUser

class UserRepository(private val dao: FirebaseUserDao) {
    val users: Flow<List<FirebaseUser>> = dao.getAllFlow()

    suspend fun save(list: List<FirebaseUser>) = dao.insertItems(list)
}
