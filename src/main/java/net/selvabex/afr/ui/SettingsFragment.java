/*
 * Builds the settings screen from R.xml.preferences and then trims or wires entries according to
 * the Android version and the app's current permission state. The downloads and push-notification
 * entries each either get a click listener that opens a system settings page or are removed from
 * the screen. The checkbox form of push notifications is kept only below API 33. The day/night
 * list is set to the mode stored in PreferencesStore. None of this runs without a context.
 */
package net.selvabex.afr.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import androidx.core.content.ContextCompat;
import app.lineup.PreferencesStore;
import kotlin.jvm.internal.Intrinsics;
import net.selvabex.afr.R;

/**
 * Holds no state; all work happens in onCreatePreferences and the two click handlers.
 */
public final class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        // findPreference returns null for a key missing from the XML, so each entry is
        // null-checked before use.
        final Preference downloadsPreference = findPreference("enable_downloads");
        final Preference pushNotificationsPreference = findPreference("enable_push_notifications");
        final CheckBoxPreference pushNotificationCheckbox = findPreference("pref_key_push_notifications");
        final PreferenceScreen preferenceScreen = findPreference("preference_screen");
        if (getContext() != null) {
            if (downloadsPreference != null) {
                // Below API 29, the downloads entry stays only while the storage permission check
                // returns something other than PERMISSION_GRANTED. A click then opens this app's system details
                // page. In every other case the entry is removed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    downloadsPreference.setOnPreferenceClickListener(preference -> openAppDetailsSettings(preference));
                } else if (preferenceScreen != null) {
                    preferenceScreen.removePreference(downloadsPreference);
                }
            }
            // Both entries must exist; if either is missing, neither is changed.
            if (pushNotificationsPreference != null && pushNotificationCheckbox != null) {
                // Below API 33 only the checkbox stays and the settings-link entry is dropped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (preferenceScreen != null) {
                        preferenceScreen.removePreference(pushNotificationsPreference);
                    }
                } else {
                    if (preferenceScreen != null) {
                        preferenceScreen.removePreference(pushNotificationCheckbox);
                    }
                    // From API 33 the link entry stays only while the app's notifications are off;
                    // a tap then opens the app's notification settings. Otherwise it is removed.
                    if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
                        pushNotificationsPreference.setOnPreferenceClickListener(preference -> openNotificationSettings(preference));
                    } else if (preferenceScreen != null) {
                        preferenceScreen.removePreference(pushNotificationsPreference);
                    }
                }
            }
            ListPreference dayNightPreference = findPreference("pref_key_day_night");
            if (dayNightPreference != null) {
                PreferencesStore preferencesStore = PreferencesStore.INSTANCE;
                FragmentActivity requireActivity = requireActivity();
                Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity(...)");
                // ListPreference stores its value as a string, so the stored mode is converted
                // with String.valueOf before it is shown as the selected choice.
                dayNightPreference.setValue(String.valueOf(preferencesStore.getDayNightMode(requireActivity)));
            }
        }
    }

    /**
     * Returns true so the preference framework treats the click as handled. The "package" URI
     * built from this app's name opens this app's details page.
     */
    private boolean openAppDetailsSettings(Preference it) {
        Intrinsics.checkNotNullParameter(it, "it");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
        requireActivity().startActivity(intent);
        return true;
    }

    private boolean openNotificationSettings(Preference it) {
        Intrinsics.checkNotNullParameter(it, "it");
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // EXTRA_APP_PACKAGE selects which app's notification settings page opens; here it is this
        // app's own package.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        requireActivity().startActivity(intent);
        return true;
    }
}
