package com.belletor.android.speaksms.data

import android.view.View

/**
 * The row a quick action popup was opened for.
 */
class QuickActionData(val position: Int, val rowView: View)
