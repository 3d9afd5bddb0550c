package com.belletor.android.speaksms.util

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import androidx.core.content.ContextCompat

import timber.log.Timber

import java.io.ByteArrayInputStream

private const val MAX_PHOTO_SIZE = 162
private const val SCALED_PHOTO_SIZE = 48

/**
 * Returns true if any of the required permissions has not been granted
 */
fun isMissingPermissions(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
}

/**
 * Given a phone number, check if the contact exists
 * @param address The phone number to look up in contacts
 * @return String id, may be null
 */
fun findContactId(context: Context, address: String): String? {

    var contactId: String? = null

    if (TextUtils.isEmpty(address)) {
        return null // Early exit
    }

    try {
        val lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))

        val idCursor = context.contentResolver.query(
            lookupUri,
            arrayOf(BaseColumns._ID),
            null,
            null,
            null
        ) ?: return null

        if (idCursor.moveToFirst()) {
            contactId = idCursor.getLong(0).toString()
        }
        idCursor.close()
    } catch (ex: IllegalStateException) {
        Timber.w("Could not find contact ID: %s", ex.localizedMessage)
    }

    return contactId
}

/**
 * Given a phone number and contact ID, return the contact name
 * @param address The phone number to look up
 * @param contactId String id, may be empty
 * @return String contact name, may be null
 */
fun getContactName(context: Context, contactId: String, address: String): String? {

    if (TextUtils.isEmpty(contactId)) {
        return if (!TextUtils.isEmpty(address)) {
            PhoneNumberUtils.formatNumber(address)
        } else null
    }
    //TODO why doesn't it use contactId parameter?
    val cursor = context.contentResolver.query(
        Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(address)
        ),
        arrayOf(ContactsContract.Data.DISPLAY_NAME),
        null,
        null,
        null
    )

    cursor?.use {
        if (it.moveToFirst()) {
            return it.getString(0)
        }
    }

    // If the contact ID isn't in the address book, use what we have
    return PhoneNumberUtils.formatNumber(address)
}

fun loadContactPhoto(context: Context, contactId: String, options: BitmapFactory.Options): Bitmap? {

    val baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId.toLong())
    val uri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)

    val photoData = context.contentResolver.query(
            uri, arrayOf(ContactsContract.CommonDataKinds.Photo.PHOTO), null, null, null)?.use {
        return@use if (it.moveToFirst()) it.getBlob(0) else null
    }

    val photoDataStream = photoData?.let { ByteArrayInputStream(photoData) }

    val sourceRect = Rect()
    sourceRect.setEmpty()

    if (photoDataStream != null)
        return BitmapFactory.decodeStream(photoDataStream, sourceRect, options)

    return null
}

/**
 * Gets and scales the photo specific for contact id.
 */
fun getScaledContactPhoto(context: Context, contactId: String?): Bitmap? {

    if (contactId == null || contactId.isEmpty()) return null
    if ("0" == contactId) return null // Invalid contact id, won't find the photo

    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    loadContactPhoto(context, contactId, options)
    val bh = options.outHeight
    val bw = options.outWidth
    if (bh > MAX_PHOTO_SIZE || bw > MAX_PHOTO_SIZE || bw == 0 || bh == 0)
        return null

    options.inJustDecodeBounds = false

    // Only need to subsample if the photo is bigger than the target size
    if (bh > SCALED_PHOTO_SIZE || bw > SCALED_PHOTO_SIZE) {
        if (bh < bw)
            options.inSampleSize = Math.round((bh / SCALED_PHOTO_SIZE).toFloat())
        else
            options.inSampleSize = Math.round((bw / SCALED_PHOTO_SIZE).toFloat())
    }

    var photo: Bitmap? = null

    try {
        //Load the contact photo
        photo = loadContactPhoto(context, contactId, options)
    } catch (oom: OutOfMemoryError) {
        Timber.w("-- getScaledContactPhoto -- Out of memory when loading contact photo")
    }

    if (photo == null) return null

    var cwidth = SCALED_PHOTO_SIZE
    var cheight = SCALED_PHOTO_SIZE

    if (!(bh == SCALED_PHOTO_SIZE && bw == SCALED_PHOTO_SIZE)) {

        if (bh > bw) {
            cwidth = Math.round((bw * SCALED_PHOTO_SIZE / bh).toFloat())
        } else if (bh < bw) {
            cheight = Math.round((bh * SCALED_PHOTO_SIZE / bw).toFloat())
        }
    }

    // Scale down to the ideal contact photo size and return the photo
    return Bitmap.createScaledBitmap(photo, cwidth, cheight, true)
}
