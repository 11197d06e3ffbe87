/*
 * Turns incoming push messages that carry a notification payload into system notifications and
 * keeps the messaging token in shared preferences. The service observes the process lifecycle, so
 * ON_START and ON_STOP keep isAppInForeground current. generateNotification combines that flag
 * with the stored "isConnected" value to pick the activity a tap opens, and forwards the
 * "android_activity" and "cle" data entries as extras. Token reads and writes go through the
 * companion's sharedPref and do nothing while it is still null.
 */
package com.example.gimini.firebase

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.gimini.R
import com.example.gimini.StartActivity
import com.example.gimini.mixte.accueil.controllers.AccueilActivity
import com.example.gimini.utility.IntentName
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random

class MyFirebaseMessagingService() : FirebaseMessagingService(), LifecycleObserver {
    private var isAppInForeground = false


    companion object {
        /**
         * Some other code must assign this before the token is used; until then the getter returns
         * null and the setter writes nothing, because both use safe calls.
         */
        var sharedPref: SharedPreferences? = null
        var shouldShowNotification: Boolean? = true

        var token: String?
            get()
            {
                // Once sharedPref is set, an absent key gives an empty string rather than null.
                return sharedPref?.getString("PREFERENCE_TOKEN_FIREBASE", "")
            }
            set(value)
            {
                sharedPref?.edit()?.putString("PREFERENCE_TOKEN_FIREBASE",value)?.apply()
            }
    }

    @SuppressLint("LongLogTag")
    val TAG = MyFirebaseMessagingService::class.java.name


    override fun onCreate() {
        super.onCreate()
        // Adding an observer to an already started lifecycle replays the missed events, so
        // ON_START reaches the flag even when the app was visible before the service was created.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the observer on destroy stops the process lifecycle from calling into a
        // destroyed service.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForegroundStart() {
        isAppInForeground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onForegroundStop() {
        isAppInForeground = false
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // The token is persisted through the companion setter and is lost if sharedPref is still
        // null.
        token = newToken
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages with only a data payload match no branch, so no notification is shown for them.
        when {
            remoteMessage.notification != null -> {
                // A missing title or body becomes an empty string.
                generateNotification(remoteMessage.notification!!.title ?: "",remoteMessage.notification!!.body ?: "",remoteMessage.data)
            }
        }
    }

    fun generateNotification(title:String , message: String , data: Map<String, String>)
    {
        val android_activity = data["android_activity"]
        val cle = data["cle"]
        Log.i(TAG,"isAppInForeground => $isAppInForeground")
        Log.i(TAG,"android => $android_activity et cle => $cle")
        shouldShowNotification = true



        var intent : Intent?
        val prefs = getSharedPreferences("sharedPreferenceGimini", MODE_PRIVATE)
        // This reads a separate preferences file from sharedPref, and a missing flag counts as not
        // connected.
        val isconnected = prefs.getBoolean("isConnected",false)
        // Both conditions are needed: with the app visible but "isConnected" false or absent, the
        // tap opens StartActivity.
        if (isAppInForeground && isconnected)
        {
            intent =  Intent(this, AccueilActivity::class.java)
        }
        else{
            intent = Intent(this, StartActivity::class.java)
        }
        // With these flags, an instance of the target that is already in the task is brought
        // forward and gets the intent through onNewIntent instead of a new copy being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra(IntentName.NOTIFICATION_ANDROID_ACTIVITY, android_activity)
        intent.putExtra(IntentName.NOTIFICATION_CLE, cle)

        // A random id keeps each message as its own notification instead of replacing the previous
        // one; as the request code, it also keeps each one's PendingIntent and extras apart.
        val notificationID = Random.nextInt()
        // FLAG_ONE_SHOT lets the intent be sent only once, and FLAG_IMMUTABLE keeps the extras
        // fixed; Android 12 and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.logo)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Calling createNotificationChannel again on
        // each message keeps the existing channel with this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID , CHANNEL_NAME  , NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(notificationID, notification)
    }
}
