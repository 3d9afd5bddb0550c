// Stand-in for the phone's SMS store (authority "sms"), which exists only on a phone: the same
// columns and URIs on an in-memory SQLite table. Register it with Robolectric.setupContentProvider.
package phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.Telephony

class SmsStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER," +
                        " address TEXT, date INTEGER, body TEXT, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /** content://sms[/inbox|/sent|/outbox][/id] or content://sms/conversations/threadId. */
    private fun where(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>> {
        val clauses = ArrayList<String>()
        val args = ArrayList<String>()
        var segments = uri.pathSegments
        if (segments.firstOrNull() == "conversations") {
            clauses.add("thread_id=?")
            args.add(segments[1])
            segments = emptyList()
        }
        BOXES[segments.firstOrNull()]?.let {
            clauses.add("type=?")
            args.add(it.toString())
            segments = segments.drop(1)
        }
        segments.firstOrNull()?.let {
            clauses.add("_id=?")
            args.add(it)
        }
        if (selection != null) {
            clauses.add("($selection)")
            selectionArgs?.let { args.addAll(it) }
        }
        return Pair(if (clauses.isEmpty()) null else clauses.joinToString(" AND "), args.toTypedArray())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (clause, args) = where(uri, selection, selectionArgs)
        val builder = SQLiteQueryBuilder()
        builder.tables = "sms"
        return builder.query(db, projection, clause, args, null, null, sortOrder)
    }

    /** As on a phone, the box gives the type and the address gives the thread. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        BOXES[uri.pathSegments.firstOrNull()]?.let { row.put("type", it) }
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis())
        if (!row.containsKey("thread_id")) {
            // An existing thread is reused only for an identical address string, otherwise the
            // highest thread id plus one is used; a phone instead asks its threads table, which
            // also matches differently formatted numbers.
            db.rawQuery("SELECT COALESCE((SELECT thread_id FROM sms WHERE address=? LIMIT 1), (SELECT COALESCE(MAX(thread_id), 0) + 1 FROM sms))",
                    arrayOf(row.getAsString("address"))).use {
                it.moveToFirst()
                row.put("thread_id", it.getLong(0))
            }
        }
        return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.update("sms", values, clause, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (clause, args) = where(uri, selection, selectionArgs)
        return db.delete("sms", clause, args)
    }

    /**
     * Every URI gives a null type here, whereas the phone's SMS provider names a MIME type.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        private val BOXES = mapOf("inbox" to Telephony.Sms.MESSAGE_TYPE_INBOX, "sent" to Telephony.Sms.MESSAGE_TYPE_SENT,
                "outbox" to Telephony.Sms.MESSAGE_TYPE_OUTBOX)
    }
}
