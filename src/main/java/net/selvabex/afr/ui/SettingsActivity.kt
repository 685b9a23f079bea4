/*
 * Settings screen that marks its drawer item as checked, opens a privacy policy page in a browser,
 * shows device and build details, and reacts to preference changes. The details block reads the
 * version code through the API-33 PackageInfoFlags call or the older int-flag call. It fills text
 * views for SDK level, version code and device model, and fills the installation ID once its
 * asynchronous task succeeds; the copy button puts the same four lines on the clipboard. Any
 * exception in that block is reported to Crashlytics instead of ending onCreate. The activity
 * listens to the default shared preferences from onCreate to onDestroy, and for the keys it
 * handles it applies the change and logs an analytics event.
 */
package net.selvabex.afr.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import app.lineup.PreferencesStore
import app.playback2.MediaControllerActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import push.PushSdk
import com.jaredrummler.android.device.DeviceName
import net.selvabex.afr.R

class SettingsActivity : MediaControllerActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initializeToolbar(false)
        this.title = "Settings"
        // Must be set before onResume and onSharedPreferenceChanged run, since both of them log
        // through it.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The layout may have no navigation drawer, and the null check covers that case.
        val view = findViewById<NavigationView>(R.id.nav_view)
        if (view != null) {
            val menu: Menu = view.menu
            menu.findItem(R.id.nav_settings).isChecked = true
        }

        // Preference changes made on this screen arrive in onSharedPreferenceChanged below, until
        // onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)

        val privacyPolicyButton = findViewById<Button>(R.id.privacyPolicyButton)
        privacyPolicyButton.setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.station.example/resources/app-privacy-policy/"))
            startActivity(browserIntent)
        }

        try {
            val context = this
            // On API 33 and above the flags-object overload and longVersionCode are used; below
            // that, the int versionCode is widened to Long so both branches yield the same type
            // for the text and the clipboard.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L)).longVersionCode
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
            }
            // DeviceName is initialised before getDeviceName is called for the model text and the
            // copy button.
            DeviceName.init(context)

            val androidVersionTextView = findViewById<TextView>(R.id.androidVersionText)
            val androidVersionText = getResources().getString(R.string.android_version, Build.VERSION.SDK_INT)
            androidVersionTextView.text = androidVersionText

            val versionCodeTextView = findViewById<TextView>(R.id.versionCodeText)
            val versionCodeText = getResources().getString(R.string.version_code, versionCode)
            versionCodeTextView.text = versionCodeText

            val deviceModelTextView = findViewById<TextView>(R.id.deviceModelText)
            val deviceModelText = getResources().getString(R.string.device_model, DeviceName.getDeviceName())
            deviceModelTextView.text = deviceModelText

            // Captured by both lambdas, it stays empty until the installation-ID task succeeds, so
            // a copy made before then has an empty token line; if the task fails, the token text
            // view is left unchanged.
            var tokenResult = ""
            FirebaseInstallations.getInstance().id.addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    tokenResult = task.result

                    val tokenResultTextView = findViewById<TextView>(R.id.tokenText)
                    val tokenResultNullable = task.result
                    val tokenText = getResources().getString(R.string.token, tokenResultNullable)
                    tokenResultTextView.text = tokenText
                }
            })

            val infoCopyButton = findViewById<Button>(R.id.infoCopyButton)
            infoCopyButton.setOnClickListener {
                val clipboard: ClipboardManager =
                    getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // The text is built at click time, so the token line uses tokenResult as it stands
                // when the button is pressed.
                val clip: ClipData = ClipData.newPlainText("Station App Info",
                    infoCopyButton.resources.getString(R.string.android_version, Build.VERSION.SDK_INT) + "\n" +
                    infoCopyButton.resources.getString(R.string.version_code, versionCode) + "\n" +
                    infoCopyButton.resources.getString(R.string.token, tokenResult) + "\n" +
                    infoCopyButton.resources.getString(R.string.device_model, DeviceName.getDeviceName())
                )
                clipboard.setPrimaryClip(clip)

                // Only show a toast for Android versions below 13
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
                    Toast.makeText(infoCopyButton.context, "Copied", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Only the info section is abandoned; the privacy button and the preference listener
            // set up above stay active.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun onResume() {
        super.onResume()
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Settings")
        // Logged on every resume, including the one after recreate() from a theme change.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate; a recreated activity registers its own new
        // instance.
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Keys not listed here, and day/night values other than "0" to "2", log nothing;
     * enable_downloads records only that the switch changed, not its new value.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val analyticsInfo = Bundle()
        when (key) {
            "enable_downloads" -> {
                analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_ID, "Setting Change")
                analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, "Setting: Enable Downloads | Value: Clicked")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsInfo)
            }
            "pref_key_day_night" -> {
                // The stored value is a string, and a missing value counts as "0"; for example,
                // choosing Night stores "2", which saves mode 2, forces MODE_NIGHT_YES and
                // recreates the activity so the new theme applies.
                when (sharedPreferences?.getString(key, "0")) {
                    "0" -> {
                        PreferencesStore.setDayNightMode(this, 0) // System Default
                        // On API 29 and above the system setting is followed; below that,
                        // MODE_NIGHT_AUTO_BATTERY is used for the system-default choice.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                        }
                        // recreate() schedules the restart, so the analytics lines below still run
                        // on this instance.
                        recreate()
                        analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_ID, "Setting Change")
                        analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, "Setting: Day/Night Mode | Value: Auto")
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsInfo)
                    }
                    "1" -> {
                        PreferencesStore.setDayNightMode(this, 1) // Day Mode
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                        recreate()
                        analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_ID, "Setting Change")
                        analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, "Setting: Day/Night Mode | Value: Day")
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsInfo)
                    }
                    "2" -> {
                        PreferencesStore.setDayNightMode(this, 2) // Night Mode
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        recreate()
                        analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_ID, "Setting Change")
                        analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, "Setting: Day/Night Mode | Value: Night")
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsInfo)
                    }
                }
            }
            "pref_key_push_notifications" -> {
                // A missing value is read as true, so push defaults to opted in; whichever branch
                // runs, its event is logged once after the if.
                if (sharedPreferences?.getBoolean(key, true) == true) {
                    PushSdk.user.pushSubscription.optIn()
                    analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_ID, "Setting Change")
                    analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, "Setting: Push Notifications | Value: On")
                } else {
                    PushSdk.user.pushSubscription.optOut()
                    analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_ID, "Setting Change")
                    analyticsInfo.putString(FirebaseAnalytics.Param.ITEM_NAME, "Setting: Push Notifications | Value: Off")
                }
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsInfo)
            }
        }
    }
}
