/*
 * Sets up app-wide state at startup: onCreate picks the night-mode policy from the stored
 * day/night setting, registers the audio notification channel, and initializes the push SDK. On
 * Android 13 and later, a push preference stored as false triggers one opt-in, and the key is then
 * removed.
 */
package net.selvabex.afr

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import app.lineup.PreferencesStore
import push.PushSdk

class AFRApplication : Application() {
    /**
     * Builds the low-importance channel whose id "AFR_Audio_Channel" is the one MediaService's
     * foreground notifications set.
     */
    private fun createAudioNotificationChannel() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannel =
            NotificationChannel(
                "AFR_Audio_Channel",
                "AFR Notification Channel",
                NotificationManager.IMPORTANCE_LOW
            )
        notificationChannel.setDescription("Notification used by AFR")
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.enableVibration(true)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    override fun onCreate() {
        super.onCreate()
        // A stored 1 forces light mode and 2 forces dark mode; any other value falls through to
        // the platform default.
        if (PreferencesStore.getDayNightMode(this) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (PreferencesStore.getDayNightMode(this) == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            // Android 10 and later follow the system theme; older versions switch to dark only
            // under battery saver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
            }
        }
        // Channels exist only from Android O, so older versions skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createAudioNotificationChannel()
        }

        PushSdk.initializeWithAppId(this, "YOUR_PUSH_APP_ID")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            // A missing key reads as true, so only an explicitly stored false reaches the opt-in.
            val pushNotificationsOn = preferences.getBoolean("pref_key_push_notifications", true)
            if (!pushNotificationsOn) {
                // Opt back in to push notifications and drop the flag so this only happens once
                PushSdk.user.pushSubscription.optIn()
                preferences.edit().remove("pref_key_push_notifications").apply()
            }
        }
    }
}
