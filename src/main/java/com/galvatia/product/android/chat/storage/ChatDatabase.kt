package com.galvatia.product.android.chat.storage

import android.database.Cursor
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import java.io.Closeable
import java.io.File

/**
 * Wraps one open SQLiteDatabase. The constructor is private, so instances come only from open,
 * after keying, configuration and migration have succeeded.
 */
class ChatDatabase private constructor(
    private val database: SQLiteDatabase,
) : Closeable {

    /**
     * Runs a statement that returns no rows. Each element of args binds, in order, to a ?
     * placeholder in sql, and SQLite errors reach the caller unwrapped.
     */
    fun exec(sql: String, args: Array<Any?> = emptyArray()) {
        database.execSQL(sql, args)
    }

    /**
     * Returns a Cursor positioned before the first row, with arguments bound as strings to ?
     * placeholders. The caller owns the cursor and must close it, as the helpers here do with use.
     */
    fun query(sql: String, args: Array<String> = emptyArray()): Cursor =
        database.rawQuery(sql, args)

    /**
     * Runs block inside a transaction and returns its result. The transaction is marked successful
     * only after block returns, so endTransaction in finally commits on a normal return and rolls
     * back when block throws, and the exception then propagates. Every schema step below relies on
     * this, so its statements, including any version write, land together or not at all.
     */
    fun <T> transaction(block: () -> T): T {
        database.beginTransaction()
        return try {
            block().also {
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * count(*) always yields exactly one row, so the zero fallback applies only if the cursor
     * comes back empty.
     */
    fun messageCount(): Int =
        query("SELECT count(*) FROM messages").use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    override fun close() {
        database.close()
    }

    companion object {
        /**
         * migrate brings the schema up to this version, and upgradeRoutingV6 records it. A stored
         * version above it is refused, never downgraded.
         */
        const val SCHEMA_VERSION = 6

        /**
         * Opens or creates the encrypted database at file, using key as the raw cipher key, then
         * configures and migrates it. Every failure surfaces as ChatDatabaseException.
         */
        fun open(file: File, key: ByteArray): ChatDatabase {
            // A key of any other length is rejected before the native library is loaded or any
            // directory is created.
            if (key.size != 32) throw ChatDatabaseException("chat database key must be 32 bytes")
            // Runs before the first SQLCipher call below.
            SQLCipherNative.ensureLoaded()
            // Creates missing parent directories so the open can create the file. The result is
            // not checked, so a failure shows up later as an open error.
            file.parentFile?.mkdirs()
            // Encodes each byte as two lowercase hex digits. Masking with 0xff turns negative
            // bytes positive, e.g. byte -1 becomes 255 and then ff, so 32 bytes always give 64
            // characters.
            val keyHex = key.joinToString(separator = "") {
                "%02x".format(it.toInt() and 0xff)
            }
            // Supplies the raw hex key to SQLCipher before the database is read.
            val hook = object : SQLiteDatabaseHook {
                override fun preKey(connection: SQLiteConnection) {
                    // The x'…' form hands SQLCipher the hex as the raw key bytes, so no passphrase
                    // derivation runs. It must happen before any page is read.
                    connection.executeRaw("PRAGMA key = \"x'$keyHex'\";", null, null)
                }

                // Nothing is needed after keying; configure does the remaining setup.
                override fun postKey(connection: SQLiteConnection) = Unit
            }
            val database = try {
                // The password argument is null, so the key comes only from the hook. Any
                // exception from opening is wrapped with its cause.
                SQLiteDatabase.openOrCreateDatabase(file, null as ByteArray?, null, null as DatabaseErrorHandler?, hook)
            } catch (error: Exception) {
                throw ChatDatabaseException("could not open the chat database", error)
            }
            val wrapped = ChatDatabase(database)
            return try {
                // configure must run before migrate, because its first read is what proves the
                // key. It also enables foreign keys and WAL before any schema change.
                configure(wrapped)
                migrate(wrapped)
                wrapped
            } catch (error: Exception) {
                // Closes the handle that would otherwise stay open. runCatching keeps a failing
                // close from replacing the original error.
                runCatching { database.close() }
                // A ChatDatabaseException, such as a too-new schema version, is rethrown as is.
                // Anything else, including a wrong-key failure from configure, is wrapped.
                throw if (error is ChatDatabaseException) error
                else ChatDatabaseException("could not initialize the chat database", error)
            }
        }

        private fun configure(db: ChatDatabase) {
            db.query("SELECT count(*) FROM sqlite_master").use { it.moveToFirst() }
            db.query("PRAGMA foreign_keys=ON").use { it.moveToFirst() }
            db.query("PRAGMA busy_timeout=5000").use { it.moveToFirst() }
            db.query("PRAGMA synchronous=NORMAL").use { it.moveToFirst() }
            db.query("PRAGMA journal_mode=WAL").use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0)
            }
        }

        /**
         * Brings the schema from the stored version up to SCHEMA_VERSION. Each case runs every
         * remaining step in order. For example, a stored 3 runs upgradeRunsV4, upgradeMediaV5 and
         * upgradeRoutingV6 and ends at 6, while a new file reads 0 and runs all six steps.
         */
        private fun migrate(db: ChatDatabase) {
            // Reads the version kept in the database header; a newly created file reports 0.
            val version = db.database.version
            if (version > SCHEMA_VERSION) {
                throw ChatDatabaseException(
                    "chat database schema $version is newer than this app"
                )
            }
            // Only upgradeRunsV4, upgradeMediaV5 and upgradeRoutingV6 write the version. A stored
            // 0, 1 or 2 therefore stays as it is until upgradeRunsV4 commits and it becomes 4.
            when (version) {
                0 -> {
                    createSchemaV1(db)
                    createMemoriesTable(db)
                    createSyncSchema(db)
                    upgradeRunsV4(db)
                    upgradeMediaV5(db)
                    upgradeRoutingV6(db)
                }
                1 -> {
                    createMemoriesTable(db)
                    createSyncSchema(db)
                    upgradeRunsV4(db)
                    upgradeMediaV5(db)
                    upgradeRoutingV6(db)
                }
                2 -> {
                    createSyncSchema(db)
                    upgradeRunsV4(db)
                    upgradeMediaV5(db)
                    upgradeRoutingV6(db)
                }
                3 -> {
                    upgradeRunsV4(db)
                    upgradeMediaV5(db)
                    upgradeRoutingV6(db)
                }
                4 -> {
                    upgradeMediaV5(db)
                    upgradeRoutingV6(db)
                }
                5 -> upgradeRoutingV6(db)
                // Already current, so nothing runs.
                SCHEMA_VERSION -> Unit
                else -> throw ChatDatabaseException("missing chat database migration from $version")
            }
        }

        /**
         * Adds to run_records each listed column it lacks, backfills created_at, and records
         * version 4, all in one transaction. Checking the existing columns first means a table
         * that already has some of them gains only the rest.
         */
        private fun upgradeRunsV4(db: ChatDatabase) {
            db.transaction {
                val columns = db.query("PRAGMA table_info(run_records)").use { cursor ->
                    buildSet {
                        while (cursor.moveToNext()) add(cursor.getString(1))
                    }
                }
                listOf(
                    "stream_url" to "TEXT",
                    "last_event_seq" to "INTEGER NOT NULL DEFAULT 0",
                    "partial_text" to "TEXT NOT NULL DEFAULT ''",
                    "assistant_message_id" to "TEXT",
                    "failure_code" to "TEXT",
                    "created_at" to "TEXT NOT NULL DEFAULT ''",
                ).forEach { (name, definition) ->
                    if (name !in columns) {
                        // ALTER TABLE cannot take bound parameters, so the statement is built from
                        // the fixed name and definition pairs above.
                        db.exec("ALTER TABLE run_records ADD COLUMN $name $definition")
                    }
                }
                // Rows that received the '' default when created_at was added take their
                // updated_at value instead. Rows that already have a non-empty created_at are left
                // untouched.
                db.exec(
                    "UPDATE run_records SET created_at = updated_at WHERE created_at = ''"
                )
                // Set inside the transaction, so the column changes and the new version commit or
                // roll back together.
                db.database.version = 4
            }
        }

        /**
         * Creates routing_plans and vector_documents and records version 6 in one transaction.
         * routing_plans holds at most one row per character and branch. vector_documents holds one
         * per character, branch, kind and source_id, with the vector stored as a BLOB next to its
         * dimension.
         */
        private fun upgradeRoutingV6(db: ChatDatabase) {
            db.transaction {
                db.exec(
                    "CREATE TABLE IF NOT EXISTS routing_plans (" +
                        "character_id TEXT NOT NULL," +
                        "branch_id TEXT NOT NULL," +
                        "needs_lore INTEGER NOT NULL DEFAULT 0," +
                        "refined_query TEXT NOT NULL DEFAULT ''," +
                        "route_reason TEXT NOT NULL DEFAULT ''," +
                        "updated_at TEXT NOT NULL," +
                        "PRIMARY KEY (character_id, branch_id)" +
                        ")"
                )
                db.exec(
                    "CREATE TABLE IF NOT EXISTS vector_documents (" +
                        "character_id TEXT NOT NULL," +
                        "branch_id TEXT NOT NULL," +
                        "kind TEXT NOT NULL," +
                        "source_id TEXT NOT NULL," +
                        "content TEXT NOT NULL DEFAULT ''," +
                        "vector BLOB NOT NULL," +
                        "dimension INTEGER NOT NULL," +
                        "updated_at TEXT NOT NULL," +
                        "PRIMARY KEY (character_id, branch_id, kind, source_id)" +
                        ")"
                )
                db.database.version = 6
            }
        }

        /**
         * Adds data, width and height to media_assets when missing, then records version 5 in the
         * same transaction. Each column is checked separately, and existing rows get NULL in the
         * new columns.
         */
        private fun upgradeMediaV5(db: ChatDatabase) {
            db.transaction {
                val columns = db.query("PRAGMA table_info(media_assets)").use { cursor ->
                    buildSet {
                        while (cursor.moveToNext()) add(cursor.getString(1))
                    }
                }
                if ("data" !in columns) db.exec("ALTER TABLE media_assets ADD COLUMN data BLOB")
                if ("width" !in columns) db.exec("ALTER TABLE media_assets ADD COLUMN width INTEGER")
                if ("height" !in columns) db.exec("ALTER TABLE media_assets ADD COLUMN height INTEGER")
                db.database.version = 5
            }
        }

        /**
         * Creates the base tables and the messages index in one transaction without writing a
         * version; it is reached only from a stored version of 0. Cascading keys tie skill_files,
         * branches, messages and branch_state to characters, and messages and branch_state also to
         * branches. With foreign_keys on, deleting a character or branch removes those rows, while
         * run_records, retry_attempts and media_assets have no foreign keys.
         */
        private fun createSchemaV1(db: ChatDatabase) {
            db.transaction {
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS characters (
                        id TEXT PRIMARY KEY NOT NULL,
                        display_name TEXT NOT NULL,
                        settings_json TEXT NOT NULL DEFAULT '{}',
                        created_at TEXT NOT NULL
                    )
                    """.trimIndent()
                )
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS skill_files (
                        character_id TEXT NOT NULL,
                        path TEXT NOT NULL,
                        content TEXT NOT NULL,
                        PRIMARY KEY (character_id, path),
                        FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS branches (
                        id TEXT PRIMARY KEY NOT NULL,
                        character_id TEXT NOT NULL,
                        branch_num INTEGER NOT NULL,
                        title TEXT NOT NULL,
                        parent_branch_id TEXT,
                        forked_from_message_id TEXT,
                        cleared_message_count INTEGER NOT NULL DEFAULT 0,
                        active INTEGER NOT NULL DEFAULT 0,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL,
                        UNIQUE (character_id, branch_num),
                        FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // AUTOINCREMENT never reuses a local_id, so it gives insertion order within a
                // branch. message_id is unique only within one character and branch.
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS messages (
                        local_id INTEGER PRIMARY KEY AUTOINCREMENT,
                        character_id TEXT NOT NULL,
                        branch_id TEXT NOT NULL,
                        message_id TEXT NOT NULL,
                        turn_id TEXT NOT NULL,
                        role TEXT NOT NULL,
                        content TEXT NOT NULL,
                        display_content TEXT,
                        timestamp TEXT NOT NULL,
                        origin TEXT NOT NULL,
                        channel TEXT NOT NULL,
                        images_json TEXT,
                        UNIQUE (character_id, branch_id, message_id),
                        FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE,
                        FOREIGN KEY (branch_id) REFERENCES branches(id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Serves lookups by character and branch ordered by local_id.
                db.exec(
                    "CREATE INDEX IF NOT EXISTS idx_messages_branch_order ON messages(character_id, branch_id, local_id)"
                )
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS branch_state (
                        character_id TEXT NOT NULL,
                        branch_id TEXT NOT NULL,
                        user_profile_json TEXT NOT NULL DEFAULT '{}',
                        relationship_json TEXT NOT NULL DEFAULT '{}',
                        custom_notes_json TEXT NOT NULL DEFAULT '[]',
                        emotion_json TEXT NOT NULL DEFAULT '{}',
                        d7_revision INTEGER NOT NULL DEFAULT 0,
                        committed_delta_ids_json TEXT NOT NULL DEFAULT '[]',
                        updated_at TEXT NOT NULL,
                        PRIMARY KEY (character_id, branch_id),
                        FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE,
                        FOREIGN KEY (branch_id) REFERENCES branches(id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS run_records (
                        run_id TEXT PRIMARY KEY NOT NULL,
                        character_id TEXT NOT NULL,
                        branch_id TEXT NOT NULL,
                        client_message_id TEXT NOT NULL,
                        attempt_id INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        state_status TEXT,
                        updated_at TEXT NOT NULL
                    )
                    """.trimIndent()
                )
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS retry_attempts (
                        character_id TEXT NOT NULL,
                        branch_id TEXT NOT NULL,
                        message_id TEXT NOT NULL,
                        attempt_id INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        updated_at TEXT NOT NULL,
                        PRIMARY KEY (character_id, branch_id, message_id)
                    )
                    """.trimIndent()
                )
                // Keyed by sha256, so the table holds one row per distinct hash value.
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS media_assets (
                        sha256 TEXT PRIMARY KEY NOT NULL,
                        mime TEXT NOT NULL,
                        bytes INTEGER NOT NULL,
                        path TEXT NOT NULL,
                        created_at TEXT NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Creates memories and its ordering index in one transaction without writing a version; it
         * is reached from stored versions 0 and 1. Only character_id has a foreign key, so
         * deleting a character removes its memories while deleting a branch leaves them.
         */
        private fun createMemoriesTable(db: ChatDatabase) {
            db.transaction {
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS memories (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        character_id TEXT NOT NULL,
                        branch_id TEXT NOT NULL,
                        kind TEXT NOT NULL,
                        content TEXT NOT NULL,
                        emotion TEXT,
                        importance INTEGER,
                        tags_json TEXT NOT NULL DEFAULT '[]',
                        memory_timestamp TEXT,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (character_id) REFERENCES characters(id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.exec(
                    "CREATE INDEX IF NOT EXISTS idx_memories_branch_order ON memories(character_id, branch_id, id)"
                )
            }
        }

        // Adds the sync tables and the sync columns on characters and messages.
        private fun createSyncSchema(db: ChatDatabase) {
            // Reached from stored versions 0, 1 and 2. It writes no version, so the stored value
            // stays below 4 until upgradeRunsV4 commits, and a rerun skips the columns it added.
            db.transaction {
                // local_seq gives queued operations a strictly increasing order, and the UNIQUE
                // op_id allows one entry per operation id.
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS sync_outbox (
                        local_seq INTEGER PRIMARY KEY AUTOINCREMENT,
                        op_id TEXT NOT NULL UNIQUE,
                        kind TEXT NOT NULL,
                        character_id TEXT NOT NULL,
                        payload_json TEXT NOT NULL,
                        created_at TEXT NOT NULL
                    )
                    """.trimIndent()
                )
                db.exec(
                    "CREATE INDEX IF NOT EXISTS idx_sync_outbox_character ON sync_outbox(character_id)"
                )
                db.exec(
                    """
                    CREATE TABLE IF NOT EXISTS sync_applied_ops (
                        op_id TEXT PRIMARY KEY NOT NULL,
                        seq INTEGER,
                        applied_at TEXT NOT NULL
                    )
                    """.trimIndent()
                )
                db.exec(
                    "CREATE TABLE IF NOT EXISTS sync_tombstones (character_id TEXT PRIMARY KEY NOT NULL, revision INTEGER NOT NULL, deleted_at TEXT NOT NULL)"
                )
                db.exec(
                    "CREATE TABLE IF NOT EXISTS sync_state (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)"
                )
                // A column this step added before an interrupted upgrade is not added again.
                val columns = listOf("characters", "messages").flatMap { table ->
                    db.query("SELECT name FROM pragma_table_info(?)", arrayOf(table)).use { cursor ->
                        buildList { while (cursor.moveToNext()) add("$table.${cursor.getString(0)}") }
                    }
                }
                // Existing characters start at revision 1 through the column default.
                if ("characters.revision" !in columns) db.exec("ALTER TABLE characters ADD COLUMN revision INTEGER NOT NULL DEFAULT 1")
                if ("characters.updated_at" !in columns) db.exec("ALTER TABLE characters ADD COLUMN updated_at TEXT")
                // Gives existing characters an updated_at equal to their created_at, since the new
                // column starts as NULL.
                db.exec("UPDATE characters SET updated_at = created_at WHERE updated_at IS NULL")
                // Existing messages get 0 from the column default.
                if ("messages.sync_exported" !in columns) db.exec("ALTER TABLE messages ADD COLUMN sync_exported INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
