package ek

import io.realm.Realm
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer

/** The rows of one Realm table, addressed by the id [idOf] reads from a row. */
class EntityDao<T>(
    private val realm: Realm,
    private val table: String,
    private val serializer: KSerializer<T>,
    private val idOf: (T) -> String
) {
    /** Bumped after every write to the Realm file. */
    val changes: StateFlow<Int> get() = realm.changes

    fun all(): List<T> = realm.findAll(table, serializer)

    fun get(id: String): T? = all().firstOrNull { idOf(it) == id }

    /** Replaces the row with the same id, or appends [item]. */
    fun upsert(item: T) {
        val rows = all().toMutableList()
        val index = rows.indexOfFirst { idOf(it) == idOf(item) }
        if (index < 0) rows.add(item) else rows[index] = item
        replaceAll(rows)
    }

    fun delete(id: String) = replaceAll(all().filterNot { idOf(it) == id })

    fun replaceAll(items: List<T>) = realm.replaceAll(table, serializer, items)

    fun clear() = replaceAll(emptyList())
}
