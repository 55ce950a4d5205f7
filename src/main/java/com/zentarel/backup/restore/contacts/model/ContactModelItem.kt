/*
 * Immutable record of one contact's name, phone numbers and untyped email entries.
 */
package com.zentarel.backup.restore.contacts.model

import androidx.annotation.Keep

@Keep
data class ContactModelItem(
    val EMAIL_LIST: List<Any>,
    val NAME: String,
    val PHONE_NUMBERS: List<String>
)
