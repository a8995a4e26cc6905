/*
 * Stand-in for SQLCipher for Android (stubs/sqlcipher), whose native library exists only for
 * Android ABIs. It offers just the members the app calls and hands each on to
 * android.database.sqlite (on the host, Robolectric's real SQLite), so transactions nest as they
 * do on Android. The database file is NOT encrypted: the `PRAGMA key` that the hook sends through
 * SQLiteConnection.executeRaw is accepted and ignored.
 */
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.os.CancellationSignal
import java.io.File
import net.zetetic.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase as PlatformDatabase

class SQLiteDatabase private constructor(private val platform: PlatformDatabase) {
    interface CursorFactory

    var version: Int
        get() = platform.version
        set(value) {
            platform.version = value
        }

    fun execSQL(sql: String, bindArgs: Array<Any?>) = platform.execSQL(sql, bindArgs)

    fun rawQuery(sql: String, selectionArgs: Array<String>): Cursor = platform.rawQuery(sql, selectionArgs)

    fun beginTransaction() = platform.beginTransaction()

    fun setTransactionSuccessful() = platform.setTransactionSuccessful()

    fun endTransaction() = platform.endTransaction()

    fun close() = platform.close()

    companion object {
        /** The hook runs around keying as in SQLCipher; factory and error handler are not used. */
        @JvmStatic
        fun openOrCreateDatabase(
            file: File,
            password: ByteArray?,
            factory: CursorFactory?,
            errorHandler: DatabaseErrorHandler?,
            hook: SQLiteDatabaseHook,
        ): SQLiteDatabase {
            val platform = PlatformDatabase.openOrCreateDatabase(file, null)
            val connection = SQLiteConnection(platform)
            hook.preKey(connection)
            hook.postKey(connection)
            return SQLiteDatabase(platform)
        }
    }
}

interface SQLiteDatabaseHook {
    fun preKey(connection: SQLiteConnection)
    fun postKey(connection: SQLiteConnection)
}

class SQLiteConnection internal constructor(private val platform: PlatformDatabase) {
    /** Key pragmas are ignored (nothing here encrypts); any other statement runs as given. */
    fun executeRaw(sql: String, bindArgs: Array<Any?>?, cancellationSignal: CancellationSignal?) {
        if (sql.trimStart().startsWith("PRAGMA key", ignoreCase = true)) return
        platform.execSQL(sql, bindArgs ?: emptyArray())
    }
}
