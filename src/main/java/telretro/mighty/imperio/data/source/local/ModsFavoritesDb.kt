/*
 * Opens one SQLite database per process holding a table of favourite mod names. Callers reach it
 * only through getTheInstance, which creates it on first use.
 */
package telretro.mighty.imperio.data.source.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's one database of favourite mods. */
class ModsFavoritesDb private constructor(context: Context) :
    SQLiteOpenHelper(context, "mods_favorites.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Because name is the primary key, each mod name can be stored only once.
        db.execSQL("CREATE TABLE mods_favorites (name TEXT PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        @Volatile
        private var theInstance: ModsFavoritesDb? = null

        fun getTheInstance(context: Context): ModsFavoritesDb =
            theInstance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each building an
                // instance, and the application context keeps no activity alive.
                theInstance ?: ModsFavoritesDb(context.applicationContext).also { theInstance = it }
            }
    }
}
