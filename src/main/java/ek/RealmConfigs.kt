package ek

import android.content.Context
import io.realm.RealmConfiguration

/** The app's Realm settings; a backup is opened with the same builder and its own file name. */
object RealmConfigs {
    fun configBuilder(context: Context): RealmConfiguration.Builder =
        RealmConfiguration.Builder(context).name("default.realm")

    fun create(context: Context): RealmConfiguration = configBuilder(context).build()
}
