/*
 * Builds and posts status-bar notifications for an Android app. Every method fetches the system
 * NotificationManager, registers channel "0" with high importance on Android O and later, builds a
 * NotificationCompat with the logo bitmap as large icon, and posts it. The two progress methods
 * post under the fixed id 1 and store the manager in the shared field that cancelAll reads.
 * showNotification instead uses a local manager and a caller-chosen id, so calling it does not
 * make cancelAll usable.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.core.app.NotificationCompat
import app.network.NetworkStatus
import com.zentarel.backup.restore.R
import com.zentarel.backup.restore.base.activity.MainActivity

class NotificationHelper(private val context: Context,private val toast:NetworkStatus) {

    /**
     * Only the progress methods set this, so calling cancelAll before either has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationManager: NotificationManager

    fun showProgress(context: Context, title: String, per: String, bigText: String,progress:String) {
        // Stores the manager in the shared field so that cancelAll can reach it later; a progress
        // call must come before any cancelAll call.
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val CHANNEL_ID = "0"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "noti"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        val drawable = context.resources.getDrawable(R.drawable.logo)
        // The cast throws ClassCastException if the logo resource does not resolve to a
        // BitmapDrawable.
        val bitmap = (drawable as BitmapDrawable).bitmap
        // The title shows the percentage, so per "40" gives "40%". progress is parsed with toInt,
        // so "40" fills 40 of the maximum 100, and a non-numeric string throws
        // NumberFormatException. bigText is not used.
        builder.setAutoCancel(true)
                .setContentText(title)
                .setContentTitle(per + "%")
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(bitmap)
                .setOngoing(true)
                .setSilent(true)
                .setProgress(100, progress.toInt(), false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        // Because the id is fixed, each call replaces the same notification instead of adding
        // another.
        notificationManager.notify(1, builder.build())


    }

    /**
     * Differs from showProgress only by leaving out setSilent, so each update may play the
     * channel's sound or vibration.
     */
    fun showProgressSimple(context: Context, title: String, per: String, bigText: String,progress:String) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val CHANNEL_ID = "0"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "noti"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            notificationManager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        val drawable = context.resources.getDrawable(R.drawable.logo)
        val bitmap = (drawable as BitmapDrawable).bitmap
        builder.setAutoCancel(true)
                .setContentText(title)
                .setContentTitle(per + "%")
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(bitmap)
                .setOngoing(true)
                .setProgress(100, progress.toInt(), false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        notificationManager.notify(1, builder.build())
    }
    /**
     * NotificationManager.cancelAll removes every notification this app has posted, including
     * those from showNotification.
     */
    fun cancelAll() {
        notificationManager.cancelAll()
    }
    fun showNotification(title: String, text: String, bigText: String, notifId: String) {

        // notifId must be numeric. A later call with the same value, for example "7", replaces the
        // earlier notification, and a non-numeric value throws NumberFormatException.
        val notificationId = notifId.toInt()

        val pi: PendingIntent
        val intent = Intent(context, MainActivity::class.java)
        // A tap opens MainActivity in a fresh task and clears the old one. FLAG_IMMUTABLE stops
        // the receiver from altering the intent, and Android 12 and later require the mutability
        // to be stated.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("show_relaunch", false)
        pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val notmanager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val CHANNEL_ID = "0"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "noti"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            notmanager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        val drawable = context.resources.getDrawable(R.drawable.logo)
        val bitmap = (drawable as BitmapDrawable).bitmap
        // The literal "InProgress" in bigText makes the notification ongoing, so the user cannot
        // swipe it away; any other text makes it dismissable. The two branches differ only in
        // setOngoing.
        if (bigText == "InProgress") {
            builder.setSmallIcon(R.drawable.ic_notifications)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                    .setLargeIcon(bitmap)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setChannelId(CHANNEL_ID)
                    .setContentIntent(pi)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setOngoing(true)




        } else {
            builder.setSmallIcon(R.drawable.ic_notifications)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                    .setLargeIcon(bitmap)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setChannelId(CHANNEL_ID)
                    .setContentIntent(pi)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setOngoing(false)
        }

        // Overrides the PRIORITY_DEFAULT set above. On O and later the channel's importance
        // decides how the notification is shown, and the builder's priority is used only on
        // earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        notmanager.notify(notificationId, builder.build())
    }


}
