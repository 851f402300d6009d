// Stand-in for the Realm database (io.realm): Realm's Android library needs native code built for
// Android devices only. This one keeps each Realm file as a JSON object of tables
// ({"table": [rows]}), written through on every change; only the members the project calls are here.
package io.realm

import android.content.Context
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** An open handle on one Realm file; all handles on the same file share one store. */
class Realm private constructor(private val store: Store) : Closeable {

    /** Bumped after every write to this Realm file. */
    val changes: StateFlow<Int> get() = store.changes

    var isClosed: Boolean = false
        private set

    fun <T> findAll(table: String, serializer: KSerializer<T>): List<T> {
        check(!isClosed) { "This Realm instance has already been closed." }
        val rows = store.read(table) ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(serializer), rows)
    }

    fun <T> replaceAll(table: String, serializer: KSerializer<T>, items: List<T>) {
        check(!isClosed) { "This Realm instance has already been closed." }
        store.write(table, json.encodeToJsonElement(ListSerializer(serializer), items))
    }

    override fun close() {
        isClosed = true
    }

    private class Store(private val file: File) {
        private var tables: MutableMap<String, JsonElement> = load()
        val changes = MutableStateFlow(0)
        private var stamp = stampOf(file)

        /** False once the file was replaced or removed by something other than this store. */
        fun isCurrent(): Boolean = stamp == stampOf(file)

        private fun load(): MutableMap<String, JsonElement> {
            if (!file.exists() || file.length() == 0L) return mutableMapOf()
            val text = try {
                file.readText()
            } catch (e: Exception) {
                throw IllegalStateException("Cannot read Realm file ${file.path}", e)
            }
            val root = try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                throw IllegalStateException("Not a Realm file: ${file.path}", e)
            }
            return root.toMutableMap()
        }

        @Synchronized
        fun read(table: String): JsonElement? = tables[table]

        @Synchronized
        fun write(table: String, rows: JsonElement) {
            tables[table] = rows
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(JsonObject.serializer(), JsonObject(tables)))
            stamp = stampOf(file)
            changes.value++
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        private val stores = mutableMapOf<String, Store>()
        private var defaultConfiguration: RealmConfiguration? = null
        private var appContext: Context? = null

        @JvmStatic
        fun init(context: Context) {
            appContext = context.applicationContext ?: context
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = defaultConfiguration
                ?: appContext?.let { RealmConfiguration.Builder(it).build() }
                ?: throw IllegalStateException("Call Realm.init(Context) before using Realm.")
            return getInstance(configuration)
        }

        /** Opens the file of [configuration]; a file that holds no Realm data throws. */
        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = synchronized(stores) {
            val path = configuration.file.canonicalPath
            // A file replaced or deleted since it was last opened is read again.
            val known = stores[path]?.takeIf { it.isCurrent() }
            Realm(known ?: Store(File(path)).also { stores[path] = it })
        }

        private fun stampOf(file: File): Pair<Long, Long> =
            if (file.exists()) file.lastModified() to file.length() else -1L to -1L
    }
}
