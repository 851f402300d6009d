package widgetstate

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.glance.state.GlanceStateDefinition
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A widget state kept as JSON in a DataStore file per widget (`datastore/<prefix><fileKey>`);
 * [default] until the first write, and again when the stored text no longer decodes.
 */
open class JsonStateDefinition<T>(
    private val prefix: String,
    private val serializer: KSerializer<T>,
    private val default: T
) : GlanceStateDefinition<T> {

    override fun getLocation(context: Context, fileKey: String): File =
        File(context.applicationContext.filesDir, "datastore/$prefix$fileKey")

    // Glance keeps the store it gets here, one per widget.
    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<T> =
        DataStoreFactory.create(JsonSerializer()) { getLocation(context, fileKey) }

    private inner class JsonSerializer : Serializer<T> {
        override val defaultValue: T get() = default

        override suspend fun readFrom(input: InputStream): T =
            runCatching { json.decodeFromString(serializer, input.readBytes().decodeToString()) }
                .getOrDefault(default)

        override suspend fun writeTo(t: T, output: OutputStream) =
            output.write(json.encodeToString(serializer, t).encodeToByteArray())
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
