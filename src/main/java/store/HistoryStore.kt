/*
 * Holds the one HistoryDao for the process: init must run before database(), which otherwise
 * throws because the lateinit field is unset. init builds an SQLiteOpenHelper for history.db at
 * version 1 that creates the history table on first open. The file itself opens on the first read
 * or write.
 */
package store

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import db.HistoryDao

/**
 * Opens the app's history database at start and hands out its dao.
 */
object HistoryStore {
    private lateinit var dao: HistoryDao

    fun init(app: Application) {
        // Calling init again replaces the dao with one on a new helper.
        dao = HistoryDao(object : SQLiteOpenHelper(app, "history.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // Columns match HistoryDao's names, and every one is NOT NULL.
                db.execSQL(
                    "CREATE TABLE ${HistoryDao.TABLE} (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL, " +
                        "source_text TEXT NOT NULL, source_language TEXT NOT NULL, target_language TEXT NOT NULL, " +
                        "starred INTEGER NOT NULL, timestamp INTEGER NOT NULL, has_audio INTEGER NOT NULL)"
                )
            }

            // Not called while the version stays 1.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        })
    }

    fun database(): HistoryDao = dao
}
