/*
 * Writes one restored contact into the device's contacts provider. It queues a raw-contact insert,
 * then a name row, one row per non-null phone number and one per email, and applies them together
 * so the data rows can point at the new raw contact. Nothing here suspends: applyBatch blocks the
 * calling thread, so the caller's dispatcher decides where the wait happens.
 */
package app.googledrive.restore

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.provider.ContactsContract
import android.util.Log

/**
 * Builds one raw contact with its name, phone numbers and emails as a single batch; returns whether
 * the batch was applied, so the caller knows of a contact that was not restored.
 */
internal suspend fun insertContact(fragment: GoogleRestoreFragment, name: String?, phoneNumbers: MutableList<String?>?, emails: MutableList<Any>?): Boolean  {
    try {
        // Example: a name, two numbers and one email give 1 + 1 + 2 + 1 = 5 operations.
        val ops: ArrayList<ContentProviderOperation> = java.util.ArrayList()
        // Null account type and name keep the contact on the device, outside any synced account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_type", null).withValue("account_name", null).build())
        // Back reference 0 ties each data row to the raw contact made by the first operation, so
        // that insert must stay first; a contact with no name is restored without one.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name?.replace("\n", "")).build())
        // A null list adds no phone rows, the same as an empty one.
        if (phoneNumbers != null)  {
            // A null entry holds no number and is skipped.
            for (num in phoneNumbers.filterNotNull())  {
                Log.d(fragment.getApiName(), ("Phone Number:" + num.replace("\n", "")))
                // Every number is stored as a home number.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, num.replace("\n", "")).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME).build())
            }
        }
        if (emails != null)  {
            for (email in emails)  {
                Log.d(fragment.getApiName(), ("Email:" + email.toString().replace("\n", "")))
                // Emails are stored from toString() and always typed as work addresses.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.DATA, email.toString().replace("\n", "")).withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build())
            }
        }
        Log.d(fragment.getApiName(), ("Name:" + name))
        // requireActivity() throws when the fragment is not attached; the catch below turns that
        // into false as well.
        val contentResolver: ContentResolver = fragment.requireActivity().getContentResolver()
        // All rows are applied in one batch; an error here is printed and reported to the caller.
        contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        return true
    } catch (ex: Exception) {
        ex.printStackTrace()
        // Any exception, whether from building, logging or applying the rows, returns false after
        // its stack trace is printed.
        return false
    }
}
