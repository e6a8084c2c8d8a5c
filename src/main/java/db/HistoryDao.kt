/*
 * Maps HistoryItems to rows of the history table through an SQLiteOpenHelper. save writes an item
 * and copies the row id back into it. All reads share one query ordered by timestamp, then id,
 * both descending, and turn each cursor row into an item. getHistory and getStarred wrap that
 * query in Flowable.fromCallable, so it runs once per subscription, on the subscribing thread.
 */
package db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.reactivex.Flowable
import model.HistoryItem

/**
 * The conversation history table: lists come newest first.
 */
class HistoryDao(private val helper: SQLiteOpenHelper) {

    /** Inserts a new item and gives it its id, or replaces the stored item with the same id. */
    fun save(item: HistoryItem) {
        val values = ContentValues().apply {
            // An unsaved item (id 0) leaves the column out so AUTOINCREMENT picks the id; a
            // positive id makes CONFLICT_REPLACE overwrite the row with that key.
            if (item.id > 0) put("id", item.id)
            put("text", item.text)
            put("source_text", item.sourceText)
            put("source_language", item.sourceLanguage)
            put("target_language", item.targetLanguage)
            // Booleans go in as 1 or 0; toItem reads them back with == 1.
            put("starred", item.starred)
            put("timestamp", item.timestamp)
            put("has_audio", item.hasAudio)
        }
        item.id = helper.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE).toInt()
    }

    /**
     * The id goes in as a string bind argument; no match gives null.
     */
    fun findHistory(id: String): HistoryItem? = query("id = ?", arrayOf(id)).firstOrNull()

    fun getHistory(): Flowable<List<HistoryItem>> = Flowable.fromCallable { query(null, null) }

    /**
     * Starred rows are those saved with true, stored as 1.
     */
    fun getStarred(): Flowable<List<HistoryItem>> = Flowable.fromCallable { query("starred = ?", arrayOf("1")) }

    private fun query(selection: String?, args: Array<String>?): List<HistoryItem> =
        helper.readableDatabase.query(TABLE, null, selection, args, null, null, "timestamp DESC, id DESC").use { cursor ->
            List(cursor.count) { cursor.moveToPosition(it); cursor.toItem() }
        }

    private fun Cursor.toItem() = HistoryItem(
        id = getInt(getColumnIndexOrThrow("id")),
        text = getString(getColumnIndexOrThrow("text")),
        sourceText = getString(getColumnIndexOrThrow("source_text")),
        sourceLanguage = getString(getColumnIndexOrThrow("source_language")),
        targetLanguage = getString(getColumnIndexOrThrow("target_language")),
        starred = getInt(getColumnIndexOrThrow("starred")) == 1,
        timestamp = getLong(getColumnIndexOrThrow("timestamp")),
        hasAudio = getInt(getColumnIndexOrThrow("has_audio")) == 1
    )

    companion object {
        const val TABLE = "history"
    }
}
