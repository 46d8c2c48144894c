/*
 * Handles a click in one of three dialogs, chosen by kind. Kind 0 opens a notification access
 * settings screen, and kind 1 records that track access was explained. Any other kind applies an
 * audio input choice for an AudioInputController. The target is cast to MainActivity for kinds 0
 * and 1 and to AudioInputController otherwise, so a mismatched pair throws ClassCastException.
 */
package app.media;

import android.Manifest;
import android.content.DialogInterface;

import com.example.projectm.visualizer.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: MainActivity activity = ((MainActivity) target);
        SettingsActionListener settings = new SettingsActionListener(activity, 17);
        // Screens are tried from most to least specific, and || stops at the first one that opens;
        // the detail screen is tried only on Android 11 (R) or later.
        boolean opened = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && settings.openNotificationSettings("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS") ||
                settings.openNotificationSettings("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS") ||
                settings.openNotificationSettings("android.settings.APPLICATION_SETTINGS") ||
                settings.openNotificationSettings("android.settings.SETTINGS");
        // When every screen fails to open, a toast gives the manual path instead.
        if (!opened) android.widget.Toast.makeText(activity,
                "Open Settings \u203a Device Preferences \u203a Apps \u203a Special app access \u203a Notification access",
                        android.widget.Toast.LENGTH_LONG).show();
                break;
            case 1: ((MainActivity) target).prefs.edit().putBoolean("track_access_explained", true).apply();
                break;
            default: AudioInputController controller = (AudioInputController) target;
        MainActivity hostActivity = controller.activity;
        dialog.dismiss();
        // which is the chosen row: 1 is phone playback, and 0 or any other value means the
        // microphone.
        boolean wantsPlayback = which == 1;
        if (wantsPlayback && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            android.widget.Toast.makeText(hostActivity, "Phone playback capture needs Android 10 or later",
                    android.widget.Toast.LENGTH_LONG).show();
        } else {
            // Capture is stopped and the choice saved before anything restarts, so the preference
            // is updated even when a permission request comes first; in that case neither start
            // nor requestProjection is called here.
            controller.stop();
            controller.preferences.edit().putString("phone_audio_input", wantsPlayback ? "playback" : "microphone").apply();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                    ApiCompat.checkRecordPermission(hostActivity) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                SystemServices.requestPermissions(hostActivity, new String[]{Manifest.permission.RECORD_AUDIO});
            else if (wantsPlayback) controller.requestProjection();
            else controller.start();
        }
                break;
        }
    }
}
