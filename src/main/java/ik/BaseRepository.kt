package ik

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import ek.EntityDao
import kotlinx.coroutines.flow.map

/** Shared reads and writes of one table; LiveData reads run again after every write. */
abstract class BaseRepository<T>(protected val context: Context, internal val dao: EntityDao<T>) {

    /** Where a read comes from; this app keeps its data on the device only. */
    enum class DataSource { LOCAL }

    open suspend fun readAll(): List<T> = dao.all()

    open suspend fun replaceAll(items: List<T>) = dao.replaceAll(items)

    fun delete(id: String): Boolean = (dao.get(id) != null).also { if (it) dao.delete(id) }

    protected fun <R> live(read: () -> R): LiveData<R> = dao.changes.map { read() }.asLiveData()

    /** Writes [item] over its stored row; false when there is none. */
    protected fun updateExisting(id: String, item: T): Boolean =
        (dao.get(id) != null).also { if (it) dao.upsert(item) }
}
