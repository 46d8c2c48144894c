/*
 * Chooses between microphone and phone-playback audio input from a stored preference and drives
 * that input from the activity. start either hands stored screen-capture consent to a foreground
 * service for playback or creates a microphone AudioCapture. stop tears both paths down, and
 * describe builds the status label from whichever source is selected. requestProjection opens the
 * system consent screen. start consumes whatever consent Intent sits in projectionConsent and
 * clears it, so each consent is used once.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.widget.Toast;

import com.example.projectm.visualizer.MainActivity;
import com.example.projectm.visualizer.PhonePlaybackService;

public final class AudioInputController
{
    /**
     * Microphone capture; null until start creates it and null again after stop.
     */
    public AudioCapture capture;
    public Intent projectionConsent;
    public boolean started;
    /**
     * Set before the consent screen is launched, so a second launch is not attempted while one
     * request is outstanding.
     */
    public boolean requestingProjection;
    /**
     * Used for the microphone label only while no capture exists, for example "Permission needed"
     * or "Unavailable".
     */
    public String status = "Tap to start";
    public final MainActivity activity;
    public final SharedPreferences preferences;

    public AudioInputController(MainActivity activity, SharedPreferences preferences)
    {
        this.activity = activity;
        this.preferences = preferences;
    }

    public String describe()
    {
        // In playback mode the label comes from the service's capture. It falls back to "Tap to
        // start" when the service or its capture is absent, giving for example "Phone playback ·
        // Tap to start".
        if (usesPlayback())
        {
            PhonePlaybackService service = PhonePlaybackService.instance;
            AudioCapture playback;
            String text;
            if (service != null && (playback = service.capture) != null)
                text = playback.status;
            else
                text = "Tap to start";
            return "Phone playback \u00b7 ".concat(text);
        }
        AudioCapture current = this.capture;
        // Once a capture exists, its own status replaces the stored one in the label.
        return "Microphone \u00b7 ".concat(current == null ? status : current.status);
    }

    public boolean usesPlayback()
    {
        // Any stored value other than "playback", including the default, selects the microphone.
        return "playback".equals(preferences.getString("phone_audio_input", "microphone"));
    }

    public void requestProjection()
    {
        MainActivity activity = this.activity;
        // Consent is requested only after start, only while no request is pending, and only on
        // Android 10 (Q) and later.
        if (started && !requestingProjection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            try
            {
                requestingProjection = true;
                // Request code 2 identifies this result when it comes back to the activity.
                activity.startActivityForResult(
                        ((MediaProjectionManager) PermissionHelper.getProjectionManager(activity))
                                .createScreenCaptureIntent(), 2);
            }
            catch (RuntimeException e)
            {
                // Clearing the flag lets a later call try again.
                requestingProjection = false;
                Toast.makeText(activity, "Phone playback capture is unavailable",
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    public void start()
    {
        // Marked started even when the permission check below fails, so requestProjection can
        // still go ahead.
        started = true;
        MainActivity activity = this.activity;
        // Record permission is checked at runtime from Android 6 (M). Because this check comes
        // first, the playback path also needs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApiCompat.checkRecordPermission(activity) != PackageManager.PERMISSION_GRANTED)
        {
            status = "Permission needed";
            return;
        }
        if (usesPlayback())
        {
            Intent consent = projectionConsent;
            if (consent != null)
            {
                // Cleared before the service is started, so the same consent is never handed over
                // twice, even if starting fails.
                projectionConsent = null;
                try
                {
                    NotificationHelper.startService(activity,
                            new Intent(activity, PhonePlaybackService.class)
                                    .putExtra("projection_consent", consent));
                }
                catch (RuntimeException e)
                {
                    Toast.makeText(activity, "Phone playback capture could not start",
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (capture == null)
        {
            // A device without a microphone gets an "Unavailable" status instead of a capture
            // attempt.
            if (!activity.getPackageManager().hasSystemFeature("android.hardware.microphone"))
            {
                status = "Unavailable";
                return;
            }
            capture = new AudioCapture(new PackProbe(7), null);
        }
    }

    public void stop()
    {
        Context context = this.activity;
        AudioCapture current = this.capture;
        if (current != null)
        {
            // Clearing running and stopping the recorder happen under the capture's own lock, so
            // any code synchronizing on it sees both together.
            synchronized (current)
            {
                current.running = false;
                AudioRecord record = current.record;
                if (record != null)
                {
                    try
                    {
                        record.stop();
                    }
                    catch (RuntimeException e)
                    {
                        // Failures while stopping the recorder are ignored.
                    }
                }
            }
            this.capture = null;
        }
        // The playback service is stopped whichever input is selected; started is not reset here.
        context.stopService(new Intent(context, PhonePlaybackService.class));
        projectionConsent = null;
        status = "Tap to start";
    }
}
