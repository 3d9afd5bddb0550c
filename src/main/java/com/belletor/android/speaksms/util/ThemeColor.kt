/*
 * Theme colour choices; fromOrdinal maps a stored ordinal back to a value, so -1 or 7 give
 * UNDEFINED.
 */
package com.belletor.android.speaksms.util

enum class ThemeColor {
    BLUE,
    GREEN,
    ORANGE,
    CONVERSE,
    UNDEFINED;

    companion object {

        fun fromOrdinal(ordinal: Int): ThemeColor {
            return try {
                values()[ordinal]
            } catch (aioobe: ArrayIndexOutOfBoundsException) {
                //In case it's undefined we default..
                UNDEFINED
            }
        }
    }
}
