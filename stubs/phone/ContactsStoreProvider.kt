// Stand-in for the phone's contacts (authority "com.android.contacts"), which exist only on a
// phone: an in-memory SQLite table answering a phone-number lookup and a contact's photo.
// Register it with Robolectric.setupContentProvider; insert rows with number, display_name and data15.
package phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract

class ContactsStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, display_name TEXT, data15 BLOB)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    /** phone_lookup/number, or contacts/id/photo. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val segments = uri.pathSegments
        return when {
            // The lookup compares numbers exactly as text, unlike the phone's contacts provider,
            // which also matches other formats of one number.
            segments.firstOrNull() == "phone_lookup" ->
                db.query("contacts", projection, "number=?", arrayOf(uri.lastPathSegment), null, null, sortOrder)
            segments.lastOrNull() == ContactsContract.Contacts.Photo.CONTENT_DIRECTORY ->
                db.query("contacts", projection, "_id=?", arrayOf(segments[1]), null, null, sortOrder)
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insert("contacts", null, values))

    /**
     * Updates and deletes change nothing and return 0 here, unlike on a phone.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
