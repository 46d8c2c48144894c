/*
 * Drives MainActivity under Robolectric through both phone audio inputs: microphone capture chosen
 * in a dialog, and playback capture run by PhonePlaybackService. setUp marks the microphone
 * feature present, stores "playback" as the input choice and gives every ShadowAudioRecord a
 * synthetic tone, so the level meter and status line have samples to react to. The sourceEnded
 * flag lets a test make that source fail. Permission and consent screens are answered by hand in
 * the host's order of pause, result and resume. tearDown destroys the activity, clears the source
 * and the service's static instance, and resets the shared statics.
 */
package com.example.projectm.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config makes every test in the class use PolicyShadow in place of the stock AudioManager
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioInputTest.PolicyShadow.class)
public class AudioInputTest {
    /** The host has no audio server to register a playback capture policy with; this accepts it. */
    @Implements(AudioManager.class)
    public static class PolicyShadow extends ShadowAudioManager {
        /**
         * Marks the policy as registered and returns 0, AudioManager's success code, so playback
         * capture setup goes on as if an audio server had accepted the policy.
         */
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("test");
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    /**
     * Volatile so that a value set on the test thread reaches the source's reads, which run on
     * whichever thread reads the recorder.
     */
    private volatile boolean sourceEnded;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The stored "playback" choice is why the dialog test finds item 1 checked before it picks
        // item 0, the microphone.
        app.getSharedPreferences("settings", 0).edit().putString("phone_audio_input", "playback").commit();
        // A 440 Hz tone at a third of full scale, read at about the pace of a real recorder.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lives across reads, so the sine wave carries on between buffers
            // without a jump.
            int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(10); } catch (InterruptedException ignored) { }
                // Once sourceEnded is set, every read returns ERROR; the last case of the service
                // test relies on this to end the capture from the recorder's side.
                if (sourceEnded) return AudioManager.ERROR;
                // 11000 of a 32767 peak is about a third of full scale; at 44100 samples a second,
                // one 440 Hz cycle spans about 100 samples.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (11000 * Math.sin(2 * Math.PI * 440 * t++ / 44100));
                return size;
            }
        });
        // Started last so the activity sees the stored input choice and the tone source from its
        // creation.
        controller = AppDriver.start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        // Cleared by hand so a service left running by one test is not seen as running by the
        // next.
        PhonePlaybackService.instance = null;
        AppDriver.reset();
    }

    /** The host's answer to the microphone permission screen: pause, result, resume. */
    private void answerPermission(MainActivity activity, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the permission screen; the consent screen later uses 2.
        assertEquals(1, request.requestCode);
        controller.pause();
        // The grant is given before the result arrives, so the activity finds the permission
        // already held when it handles the answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        controller.resume();
    }

    @Test
    public void microphoneChosenInDialogShowsLevelOnMeter() throws Exception {
        MainActivity activity = controller.get();
        // No capture exists right after start, before any permission is granted.
        assertNull(activity.audioSource.capture);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppDriver.tap(activity, 1, "More");
        AppDriver.tap(activity, 5, "Audio input");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("microphone", activity.prefs.getString("phone_audio_input", ""));
        AppDriver.tap(activity, 5, "Back");
        AppDriver.tap(activity, 1, "Audio level");
        // Capture runs off the main thread, so the test waits; a level above 0.1 follows from a
        // tone at a third of full scale.
        AppDriver.waitFor(() -> "Listening".contentEquals(activity.levelStatus.getText())
                && activity.statusText.getText().toString().contains("Microphone · Listening"));
        assertTrue(activity.levelMeter.level > 0.1f);
    }

    @Test
    public void playbackServiceRunsWithConsentAndEachEndTearsItDown() throws Exception {
        MainActivity activity = controller.get();
        // Asked once at creation; denied, resuming asks nothing until the status line is tapped.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // Null means resuming after the denial asked nothing again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.statusText.performClick();
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // The grant goes on to the consent screen, which pauses the activity in turn.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        // The consent screen covers the activity, so it is paused before the result arrives.
        controller.pause();
        // The system's answer to the consent screen: a projection binder in the result.
        List<String> calls = new ArrayList<>();
        IMediaProjectionCallback[] system = new IMediaProjectionCallback[1];
        // A dynamic proxy logs each method called on the projection, keeps the callback passed to
        // start so the test can later end the projection as the system would, and answers true to
        // boolean queries such as canProjectAudio.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("start")) system[0] = (IMediaProjectionCallback) args[0];
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // The binder's queryLocalInterface returns the proxy, so code reading the projection from
        // this intent gets it without any IPC.
        Intent consent = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        });
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent);
        Intent start = shadowOf(app).getNextStartedService();
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The service must receive the very consent intent, under the "projection_consent" extra.
        assertSame(consent, start.getParcelableExtra("projection_consent"));

        // Each start command gets its own start id (1 to 4 across the test), mirroring the system.
        ServiceController<PhonePlaybackService> service = Robolectric.buildService(PhonePlaybackService.class, start).create().startCommand(0, 1);
        PhonePlaybackService running = service.get();
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());
        assertSame(running, PhonePlaybackService.instance);
        assertTrue(calls.contains("canProjectAudio"));
        AppDriver.waitFor(() -> activity.statusText.getText().toString().contains("Phone playback · Listening"));

        // The notification's Stop action.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(running).isStoppedBySelf());
        service.destroy(); // as the system does after stopSelf
        assertNull(PhonePlaybackService.instance);
        assertTrue(shadowOf(running).isForegroundStopped());
        assertNull(running.capture);
        assertTrue(calls.contains("stop"));
        AppDriver.waitFor(() -> activity.statusText.getText().toString().contains("Phone playback · Tap to start"));

        // The projection ended by the system.
        service = Robolectric.buildService(PhonePlaybackService.class, start).create().startCommand(0, 3);
        assertSame(service.get(), PhonePlaybackService.instance);
        // Ends the projection through the callback kept at start; idling lets the resulting work
        // on the main looper run.
        system[0].onStop();
        AppDriver.idle(100);
        assertNull(PhonePlaybackService.instance);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The capture ended by its recorder.
        service = Robolectric.buildService(PhonePlaybackService.class, start).create().startCommand(0, 4);
        PhonePlaybackService third = service.get();
        // From here every recorder read fails, and the service must stop itself without any other
        // prompt.
        sourceEnded = true;
        AppDriver.waitFor(() -> PhonePlaybackService.instance == null && shadowOf(third).isStoppedBySelf());
    }
}
