// Stand-in for Realm's RealmConfiguration (io.realm): Realm's Android library needs native code
// built for Android devices only. Only the members the project calls are here.
package io.realm

import android.content.Context
import java.io.File

/** Where a [Realm] file lives: a directory and a file name. */
class RealmConfiguration private constructor(val file: File) {

    class Builder(context: Context) {
        private var directory: File = context.filesDir
        private var name: String = "default.realm"

        fun directory(directory: File): Builder = apply { this.directory = directory }

        fun name(name: String): Builder = apply { this.name = name }

        fun build(): RealmConfiguration = RealmConfiguration(File(directory, name))
    }
}
